/*
 * Shows a single course on a map. The caller passes latitude, longitude and name as intent extras.
 * onCreate turns the coordinates into a GeoPoint, pins it with a one-item overlay titled with the
 * course name, then zooms in and pans to it. GPS runs between onStart and onStop, and analytics
 * tracking stops in onDestroy.
 */
package com.obravik.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obravik.R;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.GPSHelper;
import com.obravik.utils.MyItemizedOverlay;
import com.obravik.utils.Tools;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class CourseMapActivity extends MapActivity {

    private MapController mapController;
    private MapView mapView;
    private GeoPoint coursePoint;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.maps);
        mapView = (MapView) findViewById(R.id.mapview);
        mapController = mapView.getController();

        mapView.setBuiltInZoomControls(true);

        // These keys must match the ones put by the detail and times screens; a missing double
        // extra reads as 0.0, which would place the pin at 0,0.
        double latitude = getIntent().getExtras().getDouble("latitudePAram");
        double longitude = getIntent().getExtras().getDouble("longitudParam");
        String courseName = getIntent().getExtras().getString("courseNameParam");

        // GeoPoint takes microdegrees
        coursePoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));       
        // Adding to the MapView's own overlay list is what makes the pin draw. The point above was
        // cast to whole microdegrees, truncating toward zero, so 40.7128 gives 40712800.
        List<Overlay> mapOverlays = mapView.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.pushpin);
        MyItemizedOverlay itemizedoverlay = new MyItemizedOverlay(drawable);
        
        OverlayItem overlayitem = new OverlayItem(coursePoint, courseName, courseName);
        itemizedoverlay.addOverlay(overlayitem);
        mapOverlays.add(itemizedoverlay);
        // The zoom level is fixed at 17; animateTo then centres on the pin, and invalidate forces
        // a redraw that includes the new overlay.
        mapController.setZoom(17);
        mapController.animateTo(coursePoint);
        mapView.invalidate();
        AnalyticsHelper.trackPageView("CourseMapPage",this);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	Tools.createMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Same mapping as the other course screens: ids 0, 1 and 2 open the course list, guide and
	    // account screens, and all ids then reach the default handling.
	    if ( item.getItemId() == 0) {
	    	Intent i = new Intent(this, CourseActivity.class);
	    	startActivityForResult(i, 0);
	    } else if (item.getItemId() == 1) {
	    	Intent i = new Intent(this, GuideActivity.class);
	    	startActivityForResult(i, 0);	    	
	    } else if (item.getItemId() == 2) {
	    	Intent i = new Intent(this, AccountActivity.class);
	    	startActivityForResult(i, 0);	    	
	    } 
	    return super.onOptionsItemSelected(item);
	}    
    
    @Override
    protected void onStop() {
        GPSHelper.stopGPS(this);
        super.onStop();
    }
    
    @Override
    protected void onStart() {
        GPSHelper.initGPS(this);
		GPSHelper.startGPS(this);
        super.onStart();
    }	
    
    @Override
    protected void onDestroy() {
    	AnalyticsHelper.stopTracker();
    	super.onDestroy();
    }    
    
}
