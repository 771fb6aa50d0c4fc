/*
 * Lists bookable tee times for one course, one day at a time. onCreate loads the course from the
 * local database, fills the header views and calls loadView. loadView checks connectivity, shows a
 * cancellable progress dialog and starts run on a background thread. run fetches every day at once
 * into timesByDay, then picks the day at actualPos, filtered by Tools.getTimesBiggerThanToday and
 * sorted, and signals the handler, which refreshes the list on the UI thread. The prev and next
 * buttons move actualPos and the shown date together, and tapping a time opens BookActivity only
 * for a logged-in user.
 */
package com.obravik.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.adapters.DatabaseAdapter;
import com.obravik.adapters.TeeTimeListAdapter;
import com.obravik.model.Course;
import com.obravik.model.TeeTime;
import com.obravik.model.User;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.DateUtils;
import com.obravik.utils.GPSHelper;
import com.obravik.utils.PrefUtils;
import com.obravik.utils.Tools;
import com.obravik.utils.drupal.DrupalUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class CourseTimesActivity extends ListActivity implements Runnable {
    
    private TextView courseNameView;
    private TextView addressOneView;
    private TextView addressTwoView;
    private TextView phoneView;
    private ImageView courseThumbnailImageView;
    private TextView timesMainDate;
    private DatabaseAdapter adapter;
	private Course course;
	/**
	 * Index into timesByDay of the day on screen; onCreate sets it to 0 and pairs that first
	 * fetched day with today's date.
	 */
	private int actualPos;
	private ImageButton prevPage;
	private ImageButton nextPage;
	/**
	 * Date shown in the header; each prev or next step moves it by one calendar day, in step with
	 * actualPos.
	 */
	private Date date;
	private Calendar calendar;
	private ArrayList<TeeTime> times;
    private ProgressDialog pd;	
    private ConnectivityManager connectivityManager;
    private SharedPreferences prefs;
    private User user;
    /**
     * Every fetched day, written by run on the background thread and read on the UI thread once
     * the handler fires; it stays null until a fetch succeeds.
     */
    private ArrayList<ArrayList<TeeTime>> timesByDay;
    private Button loginButton;
    private TextView emptyTextExtra;
    private TextView emptyTeeText;
    /**
     * Time of the last prev/next tap in milliseconds, used to drop taps that come too soon after
     * the previous one.
     */
    long lastTapTime = 0;	
	
    /**
     * Created on the main thread, so the messages posted from run are handled there. A what of 0
     * means times is ready and the list is refreshed. A what of 1 means the fetch threw, so the
     * paging buttons are hidden and an error is shown. Either way the dialog is dismissed, which
     * relies on loadView creating pd before it starts the thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
	        	case 0: {
	        		updateList();
	        		break;
	        	}
	        	case 1: {
	        		nextPage.setVisibility(View.INVISIBLE);
	            	prevPage.setVisibility(View.INVISIBLE);        		
	        		showMessage("Error","Could not load tee times.");
	        		break;
	        	}

        	}
        	pd.dismiss();
            super.handleMessage(msg);
        }
    };    
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    
	    Tools.setDefaultLanguage(getResources());
	    setContentView(R.layout.course_times);
	    // The private preferences file that loadView reads the stored user from on every load.
	    prefs = getSharedPreferences("OBRAVIK", MODE_PRIVATE);
	    
        courseNameView = (TextView) findViewById(R.id.timesCourseDetailName);
        addressOneView = (TextView) findViewById(R.id.timesAddressOne);
        addressTwoView = (TextView) findViewById(R.id.timesAddressTwo);
        timesMainDate = (TextView) findViewById(R.id.timesMainDate);
        phoneView = (TextView) findViewById(R.id.timesPhone);
        courseThumbnailImageView = (ImageView) findViewById(R.id.courseThumbnailImage);
        prevPage = (ImageButton) findViewById(R.id.prevPage);
        nextPage = (ImageButton) findViewById(R.id.nextPage);
        long courseId =  getIntent().getExtras().getLong("courseIdKey");
        adapter = new DatabaseAdapter(this);
        calendar = Calendar.getInstance();
        adapter.open();
 		course = adapter.findCourseById(courseId);
		adapter.close();
		actualPos = 0;
		prevPage.setVisibility(View.INVISIBLE);
		nextPage.setVisibility(View.INVISIBLE);
		date = new Date();
		timesMainDate.setText(DateUtils.dateToDay(date));
        courseNameView.setText(course.name);
        addressOneView.setText(course.address);
        addressTwoView.setText(course.city + ", " + Tools.shortenState(course.stateInCountry) + " " + course.zip);
        phoneView.setText(course.phone);
        Bitmap bitmap = Tools.getImageFromPhone(this, "thmb_" + course.imageName);
        courseThumbnailImageView.setImageBitmap(bitmap);
        
        // The list's empty view supplies the main empty text and a login button; the extra empty
        // text is looked up on the activity itself.
        LinearLayout emptyLayout = (LinearLayout)getListView().getEmptyView();
        emptyTeeText = (TextView) emptyLayout.findViewById(R.id.emptyText);
        emptyTextExtra = (TextView) findViewById(R.id.emptyTextExtra);
        loginButton = (Button) emptyLayout.findViewById(R.id.loginButton);

        connectivityManager = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
        
        loadView();
        
        AnalyticsHelper.trackPageView("TeeTimesPage",this);
    }  
    
    private void loadView() {
		// The user is re-read on every load, so a reload after returning from another screen sees
		// the current login state.
		user = PrefUtils.retrieveUser(prefs);

		emptyTeeText.setText("No Tee Times");
		loginButton.setVisibility(View.GONE);		
		nextPage.setVisibility(View.GONE);
		emptyTextExtra.setVisibility(View.GONE);
    	
        // With no active network, or one that is not connected, the fetch is skipped and only a
        // message is shown, so the list keeps whatever it had.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
           
        boolean hasConnection = false;
        
        if(info != null && info.isConnected()) {
        	hasConnection = true;
        }

        if (!hasConnection) {
        	showMessage("Connection failed","The internet could not be reached. Please enable your carrier network or WiFi in Settings.");
        } else {
        	// Cancelling this progress dialog finishes the whole activity.
        	pd = ProgressDialog.show(this, "", "Loading Tee Times...", true, true,
        			new DialogInterface.OnCancelListener() {

        				public void onCancel(DialogInterface dialog) {
        					finish();
        				}

        			});

			// run executes off the main thread and reaches the views only by posting to handler.
			Thread thread = new Thread(this);
            thread.start();
        }
    }
    
    public void nextTeeTimes(View v) {
    	long time = System.currentTimeMillis();
    	// ignore taps within a second of the previous one
		if (time - lastTapTime > 1000) {
	        // Advances the shown date by one calendar day from the current one, and actualPos
	        // moves to the next fetched day.
	        calendar.setTime(date);
	        calendar.add(Calendar.DATE,1);
	    	date = calendar.getTime();
	    	timesMainDate.setText(DateUtils.dateToDay(date));
	    	actualPos++;
	    	// The stored day is filtered again on each step rather than cached, so times already
	    	// past are dropped at the moment of paging.
	    	times = Tools.getTimesBiggerThanToday(timesByDay.get(actualPos));
	    	// updateList also sets the next button from actualPos, so the checks below must run
	    	// after it.
	    	updateList();
	    	// With 3 fetched days, moving to index 2 hides next, and any index above 0 shows prev.
	    	if (actualPos == timesByDay.size() -1) {
	    		nextPage.setVisibility(View.INVISIBLE);
	    	}
	    	if (actualPos > 0) {
	        	prevPage.setVisibility(View.VISIBLE);    		
	    	}
		}
		// Updated even when a tap is ignored. With taps at 0, 600 and 1200 ms, only the first
		// runs, because each later tap comes within 1000 ms of the one before it.
		lastTapTime = time;    	
    }
    
    /**
     * Mirror of nextTeeTimes with the same one-second tap filter: it steps the date and actualPos
     * back by one, hides prev at index 0 and shows next while a later day remains.
     */
    public void prevTeeTimes(View v) {
    	long time = System.currentTimeMillis();
		if (time - lastTapTime > 1000) {
	        calendar.setTime(date);
	        calendar.add(Calendar.DATE,-1);
	    	date = calendar.getTime();
	    	timesMainDate.setText(DateUtils.dateToDay(date));
	    	actualPos--;
	    	times = Tools.getTimesBiggerThanToday(timesByDay.get(actualPos));
	    	updateList();
	    	if (actualPos == 0) {
	    		prevPage.setVisibility(View.INVISIBLE);
	    	}
	    	if (actualPos < timesByDay.size() - 1) {
	        	nextPage.setVisibility(View.VISIBLE);    		
	    	}
		}
		lastTapTime = time;    	
    }    
    
    private void updateList() {
    	// An empty day shows the extra empty-state text and resets the main empty text; a
    	// non-empty day hides the extra text.
    	if (times.isEmpty()) {
			emptyTextExtra.setVisibility(View.VISIBLE);
			emptyTeeText.setText("No Tee Times");
		} else {
			emptyTextExtra.setVisibility(View.GONE);
		}
		// The next button shows only while a later day exists, also after a reload on the last day.
		if (actualPos >= timesByDay.size() - 1) {
			// With 3 days the button is gone at index 2. With no days, size() - 1 is -1, so the
			// button is also gone at index 0.
			nextPage.setVisibility(View.GONE);
		} else {
			nextPage.setVisibility(View.VISIBLE);
		}
		// A new adapter is built from times on every refresh, so the list always mirrors the
		// current field.
		setListAdapter(new TeeTimeListAdapter(this, times));  	
    }
 
    /**
     * Runs on the thread started by loadView. Any exception, including one from the network fetch,
     * leads to message 1 instead of 0.
     */
    public void run() {
	    try {
	    	timesByDay = DrupalUtility.getTeeTimes(course.courseId);
	    		    	
	    	// No fetched days gives an empty list. Otherwise the day at actualPos is used, and
	    	// since loadView does not reset actualPos, a reload keeps the day the user had paged
	    	// to.
	    	if (timesByDay.isEmpty()) {
	    		times = new ArrayList<TeeTime>();
	    	}
	    	else {
		    	times = Tools.getTimesBiggerThanToday(timesByDay.get(actualPos));
	    	}
	    	// Sorted by TeeTime's natural ordering before the UI thread sees the list.
	    	Collections.sort(times);
    		handler.sendEmptyMessage(0);    
		} catch(Exception e) {
			handler.sendEmptyMessage(1);
		}    	
    }
    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	   
	    	// The back key prints the current times to standard output before the default handling
	    	// runs.
	    	System.out.println(times);
	    }				
	    return super.onKeyDown(keyCode, event);
	}	    
    
	private void showMessage(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("OK", null);
        dialogBuilder.show();
	}	
    
    public void showCourseDetail(View v) {
    	Intent i = new Intent(this, CourseDetailActivity.class);
    	// Same key and type that CourseDetailActivity reads with getLong.
    	i.putExtra("courseIdKey", course.courseId);
    	startActivityForResult(i, 0);
    }
    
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
	
	public void locateCourse(View v) {
    	Intent i = new Intent(this, CourseMapActivity.class);
    	// Coordinates and name go under the exact keys CourseMapActivity reads.
    	i.putExtra("latitudePAram",course.latitude);
    	i.putExtra("longitudParam",course.longitude);
    	i.putExtra("courseNameParam",course.name);    	
    	startActivityForResult(i, 0);
	}	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	Tools.createMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
	public void login(View v) {
    	Intent i = new Intent(this, AccountActivity.class);
    	startActivityForResult(i, 0);							
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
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
    protected void onListItemClick(ListView l, View v, int position, long id) {

    	// Booking needs a stored user marked as logged in; otherwise the login prompt is shown and
    	// the tap goes no further.
    	if (user == null || !user.loggedIn) {
    		showLoginMessage();    		
    		return;
    	}    
    	
    	// get selected items
		TeeTime time = (TeeTime) l.getAdapter().getItem(position);
    	Intent i = new Intent(this, BookActivity.class);
    	i.putExtra("teeTimeParam",time);
    	startActivityForResult(i, 0);
		super.onListItemClick(l, v, position, id);
    }  
    
	private void showLoginMessage() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Access not allowed");
        dialogBuilder.setMessage("Please login to book times.");
        dialogBuilder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	        	  	// go to account page
	        	  	Intent i = new Intent(CourseTimesActivity.this, AccountActivity.class);
	            	startActivityForResult(i, 0);
	          }
	      });
        dialogBuilder.setNegativeButton("Cancel", null);
        dialogBuilder.show();		
	}
    
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A result code of 33 from any screen launched here reloads the user and the tee times;
    	// any other result changes nothing.
    	if (resultCode == 33) {
    		loadView();
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }	
    
    @Override
    protected void onStop() {
        GPSHelper.stopGPS(this);
        super.onStop();
    }
    
    @Override
    protected void onStart() {
        // As on the other course screens, GPS is started on each onStart and stopped in onStop.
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
