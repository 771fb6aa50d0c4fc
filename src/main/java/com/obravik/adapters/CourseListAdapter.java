/*
 * Builds one list row per Course, showing its name, its city with a shortened state, its distance
 * from the user's last known position, a thumbnail and a favourite star. getView reads the user's
 * coordinates from the shared Session fields. It asks the AsyncImageLoader for the thumbnail,
 * which either returns a bitmap at once or fills the row's image view later through a callback.
 * The course list passed in is the same one given to the ArrayAdapter superclass, and getCount and
 * getItem read it directly.
 */
package com.obravik.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.model.Course;
import com.obravik.utils.AsyncImageLoader;
import com.obravik.utils.Session;
import com.obravik.utils.Tools;

import java.util.ArrayList;

public class CourseListAdapter extends ArrayAdapter<Course> {

	/**
	 * Same list reference handed to super, so getCount and getItem see any change made to it.
	 */
	private ArrayList<Course> courses = null;
	private Context mContext;
	
	/**
	 * One loader per adapter, shared by every row it builds.
	 */
	private AsyncImageLoader asyncImageLoader;
	
	public CourseListAdapter(Context pContext, 
            				 ArrayList<Course> pObjects) {

        super(pContext, android.R.layout.simple_list_item_1, pObjects);
        this.courses = pObjects;
        this.mContext = pContext;
        asyncImageLoader = new AsyncImageLoader();
	}

	public int getCount() {
		return courses.size();
	}

	public Course getItem(int position) {
		return this.courses.get(position);
	}

	/**
	 * Every row reports id 0, so rows are told apart only by position.
	 */
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public View getView(int position, 
                        View convertView, 
                        final ViewGroup parent) {
    	final Course course = courses.get(position);
    	// A new row view is inflated on every call and convertView is not reused, so nothing from
    	// an earlier course can carry over.
    	final View v = View.inflate(mContext, 
    							    R.layout.course_row, 
    							    null);
    	final TextView courseName = (TextView)v.findViewById(R.id.courseName);
    	final ImageView courseImage = (ImageView)v.findViewById(R.id.courseImage);
    	final ImageView courseStar = (ImageView)v.findViewById(R.id.star);
    	final TextView courseAddress = (TextView)v.findViewById(R.id.courseAddress);
    	final TextView courseDistance = (TextView)v.findViewById(R.id.courseDistance);
    	
    	courseName.setText(course.name);
    	courseAddress.setText(course.city+", "+Tools.shortenState(course.stateInCountry));
    	
    	float[] distanceInMeters = new float[1];
    	try{
	    	// A latitude of exactly 0 is taken to mean no known position, and the row shows "not
	    	// available" instead of a distance.
	    	if (Session.userLatitude!=0){
				// distanceBetween writes the distance in meters into element 0 of the one-element
				// array.
				Location.distanceBetween(Session.userLatitude, 
										 Session.userLongitude, 
										 course.latitude, 
										 course.longitude, 
										 distanceInMeters);
				double distance = Tools.metersToMiles(distanceInMeters[0]);
				courseDistance.setText(distance+" Miles");
	    	}else{
	    		courseDistance.setText("not available");
	    	}
    	}catch(Exception e){
    		// Any failure while measuring or formatting shows the same text as a missing position.
    		courseDistance.setText("not available");
    	}
    	
		// The thumbnail name is the image name with a "thmb_" prefix, so imageName "a.png" is
		// looked up as "thmb_a.png".
		Bitmap bm = asyncImageLoader.loadDrawable(mContext,
				 								  "thmb_"+course.imageName,
				 								  new AsyncImageLoader.ImageCallback(){
		        									  public void imageLoaded(Bitmap imageDrawable, 
		        											  				  String imageUrl) {
		        										  // A null result is ignored, leaving the placeholder
		        										  // or the earlier image in place.
		        										  if (imageDrawable!=null){
		        											  courseImage.setImageBitmap(imageDrawable);
		        										  }
		        									  }
		        								  }); 
		// A null return means no bitmap is ready yet, so the loading placeholder shows until the
		// callback delivers one.
		if (bm==null){
	        courseImage.setImageResource(R.drawable.thmb_loading);
		}else{
			courseImage.setImageBitmap(bm);
		}
		
        // Non-favourites keep whatever star image the row layout defines.
        if(course.isFavourite){
			courseStar.setImageResource(R.drawable.fav_icon);
		}
        
        // Tags the star with the course id so code holding only the star view can tell which
        // course it belongs to.
        courseStar.setTag(R.id.course_id, course.courseId);
    	
        return v;
    }
    
}
