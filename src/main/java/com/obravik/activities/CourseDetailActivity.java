/*
 * Shows one course's details. onCreate reads the course id from the launching intent and loads the
 * Course through a DatabaseAdapter that is opened and closed around that single lookup. It then
 * fills the name, address, phone, HTML description, large image and distance views. The loaded
 * course is kept in a field that later tap handlers use to open the map screen or, after
 * confirmation, dial the course. GPS is started in onStart and stopped in onStop, and analytics
 * tracking stops in onDestroy.
 */
package com.obravik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.adapters.DatabaseAdapter;
import com.obravik.model.Course;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.GPSHelper;
import com.obravik.utils.Tools;

public class CourseDetailActivity extends Activity {
    
    private TextView courseNameView;
    private TextView addressOneView;
    private TextView addressTwoView;
    private TextView phoneView;
    private TextView courseDistanceView;
    private ImageView courseBigImageView;
    private WebView courseDescriptionView;
	/**
	 * Set once in onCreate and read later by tapIt and the dial listener, so those handlers act on
	 * the course shown on screen.
	 */
	private Course course;
	private DatabaseAdapter adapter;

	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    
	    Tools.setDefaultLanguage(getResources());
	    setContentView(R.layout.course_detail);
	    
        courseNameView = (TextView) findViewById(R.id.courseDetailName);
        addressOneView = (TextView) findViewById(R.id.addressOne);
        addressTwoView = (TextView) findViewById(R.id.addressTwo);
        phoneView = (TextView) findViewById(R.id.phone);
        courseDistanceView = (TextView) findViewById(R.id.courseDetailDistance);
        courseBigImageView = (ImageView) findViewById(R.id.courseBigImage);
        courseDescriptionView = (WebView) findViewById(R.id.courseDescription);
        
        // The launcher must put a long under "courseIdKey"; if the intent carries no extras,
        // getExtras() returns null and onCreate throws here.
        long courseId =  getIntent().getExtras().getLong("courseIdKey");
        
        adapter = new DatabaseAdapter(this);
        adapter.open();
 		course = adapter.findCourseById(courseId);
		adapter.close();
        
        courseNameView.setText(course.name);
        addressOneView.setText(course.address);
        // Joins city, state and zip into one "city, state zip" line; tapIt's fallback map query
        // reuses this exact text.
        addressTwoView.setText(course.city + ", " + course.stateInCountry + " " + course.zip);
        phoneView.setText(course.phone);

        Log.i("info",course.longDescription);
        Log.i("id",String.valueOf(course.courseId));
        
		// Each U+FFFD replacement character in the stored description becomes a straight double
		// quote before the HTML reaches the WebView.
		String desc = course.longDescription.replace("\ufffd", "\"");
			      
        courseDescriptionView.loadData(desc, "text/html", "utf-8");
        
        // The image is looked up on the device by the course's stored image name; this screen uses
        // the full-size name, while the times screen adds the "thmb_" prefix.
        Bitmap bitmap = Tools.getImageFromPhone(this, course.imageName);
        courseBigImageView.setImageBitmap(bitmap);
        
        
        double distance = Tools.getGPSDistance(course);
        // A distance of exactly 0.0 is shown as "not available"; any other value is printed as-is
        // with " Miles", so 3.25 becomes "3.25 Miles".
        if (distance == 0.00) {
        	courseDistanceView.setText("not available");
        } else {
        	courseDistanceView.setText(String.valueOf(distance) + " Miles");	
        }
        

        // analytics
        AnalyticsHelper.trackPageView("CourseDetailPage",this);
    }  
    
    /**
     * Opens CourseMapActivity with the coordinates and name under the keys that activity reads. If
     * starting it throws, a generic ACTION_VIEW map search is launched instead, built from the
     * street address and the second address line shown on screen.
     */
    public void tapIt(View v) {
    	try {
	    	Intent i = new Intent(this, CourseMapActivity.class);
	    	i.putExtra("latitudePAram",course.latitude);
	    	i.putExtra("longitudParam",course.longitude);
	    	i.putExtra("courseNameParam",course.name);
	    	startActivityForResult(i, 0);
    	} catch (Exception e) {
    		// get location by string
    		String mapURL =  String.format("http://maps.google.com/maps?q=%s,%s",course.address,addressTwoView.getText().toString());
    	    Intent myIntent = new Intent(Intent.ACTION_VIEW);
    	    myIntent.setData(Uri.parse(mapURL));
        	startActivityForResult(myIntent, 0);
    	}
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
	    // Item ids 0, 1 and 2 open the course list, guide and account screens; every id, handled
	    // or not, is also passed on to the default handling.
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
	
	/**
	 * Asks for confirmation first: only the Dial button builds a tel: URI from course.phone and
	 * starts ACTION_CALL, while Cancel just closes the dialog.
	 */
	public void callCourse(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Confirm");
        dialogBuilder.setMessage("Call course?");
        dialogBuilder.setPositiveButton("Dial", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	        	  Uri uri = Uri.fromParts("tel",course.phone,null);
	        	  Intent callIntent = new Intent(Intent.ACTION_CALL,uri); 
	        	  callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	  startActivityForResult(callIntent,0);
	          }
	      });
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.show();        
	}
	
    @Override
    protected void onStop() {
        GPSHelper.stopGPS(this);
        super.onStop();
    }
    
    @Override
    protected void onStart() {
        // GPS is initialised and started on each onStart and stopped in onStop, so it runs only
        // while the screen is visible.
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
