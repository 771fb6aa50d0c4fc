/*
 * Builds one list row per booked tee time, showing the course name, the booking date formatted
 * through DateUtils, and the number of players. Each row's cancel button carries the booking's
 * confirmation id as a tag, so whatever handles its clicks can tell which booking it belongs to;
 * this adapter sets no click listener itself.
 */
package com.obravik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.model.BookedTeeTime;
import com.obravik.utils.DateUtils;

import java.util.ArrayList;

/***************************************************************************
 * Class representing TeeTime customized list
 * **************************************************************************/

public class MyTeeTimeListAdapter extends BaseAdapter  {

	/**
	 * Held by reference, not copied; getCount and getItem read it directly.
	 */
	private ArrayList<BookedTeeTime> times = null;
	private Context mContext;
	
	public MyTeeTimeListAdapter(Context pContext, ArrayList<BookedTeeTime> times) {
        this.times = times;
        this.mContext = pContext;
	}

	public int getCount() {
		return times.size();
	}

	public BookedTeeTime getItem(int position) {
		return this.times.get(position);
	}

	/**
	 * Every item reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

    public View getView(int position,  View convertView, final ViewGroup parent) {
    	
    	final BookedTeeTime bookedTeeTime = times.get(position);
    	
    	// A new row is inflated on each call, and convertView is not used.
    	final View v = View.inflate(mContext, 
    							    R.layout.my_tee_time_row, 
    							    null);
    	
    	final TextView myCourseName = (TextView)v.findViewById(R.id.myCourseName);
    	final TextView myCourseDate = (TextView)v.findViewById(R.id.myCourseDate);
    	final Button button = (Button)v.findViewById(R.id.cancelButton);
    	final TextView myPlayerNumber = (TextView)v.findViewById(R.id.myPlayerNumber);
    	
    	myCourseName.setText(bookedTeeTime.courseName);
    	myCourseDate.setText(DateUtils.dateToStringFormatted(bookedTeeTime.date, "M/dd/yyyy hh:mm a"));
    	// String.valueOf is needed because setText with an int would be read as a string resource
    	// id.
    	myPlayerNumber.setText(String.valueOf(bookedTeeTime.players));
    	button.setTag(R.id.confirmation_id,bookedTeeTime.confirmationId);
 
    	return v;
    }
    

}
