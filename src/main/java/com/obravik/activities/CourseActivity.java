package com.obravik.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.obravik.R;
import com.obravik.adapters.CourseListAdapter;
import com.obravik.adapters.DatabaseAdapter;
import com.obravik.model.Course;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.GPSHelper;
import com.obravik.utils.Tools;
import com.obravik.utils.drupal.DrupalUtility;

import java.util.ArrayList;

/**
 * Lists the courses of the local database, all of them or the favourites only, narrowed by the
 * search text. On opening, run() brings the courses and their pictures in step with the site on a
 * background thread, and the handler then reloads the list.
 */
public class CourseActivity extends ListActivity implements Runnable {

	private DatabaseAdapter adapter;
	private EditText searchView;
	private ToggleButton allButton;
	private ToggleButton favouriteButton;
	private boolean favourites;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			loadCourses();
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.setDefaultLanguage(getResources());
		setContentView(R.layout.courses);
		adapter = new DatabaseAdapter(this);

		searchView = (EditText) findViewById(R.id.searchCourses);
		allButton = (ToggleButton) findViewById(R.id.toggleButtonAll);
		favouriteButton = (ToggleButton) findViewById(R.id.toggleButtonFavourite);
		searchView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				loadCourses();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		Tools.removeLegacyImagesFolder();
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			new Thread(this).start();
		}
		AnalyticsHelper.trackPageView("CoursesPage", this);
	}

	/**
	 * Reloads the list, so that favourites changed on another screen show.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadCourses();
	}

	private void loadCourses() {
		String searchText = searchView.getText().toString();
		ArrayList<Course> courses;
		adapter.open();
		if (favourites) {
			courses = searchText.length() == 0 ? adapter.fetchFavouriteCourses() : adapter.filterFavouriteCourses(searchText);
		} else {
			courses = searchText.length() == 0 ? adapter.fetchAllCourses() : adapter.filterCourses(searchText);
		}
		adapter.close();
		allButton.setChecked(!favourites);
		favouriteButton.setChecked(favourites);
		setListAdapter(new CourseListAdapter(this, courses));
	}

	/**
	 * Runs on the background thread with a database adapter of its own. When the site fails the
	 * database keeps what it has.
	 */
	public void run() {
		try {
			ArrayList<Course> courses = DrupalUtility.getCourses();
			DatabaseAdapter db = new DatabaseAdapter(this);
			db.open();
			try {
				db.updateAllCourses(courses);
				for (Course dbCourse : db.fetchAllCourses()) {
					boolean listed = false;
					for (Course course : courses) {
						listed |= course.courseId == dbCourse.courseId;
					}
					if (!listed) db.deleteCourse(dbCourse);
				}
			} finally {
				db.close();
			}
			for (Course course : courses) {
				String folder = course.imageUrl.substring(0, course.imageUrl.lastIndexOf('/') + 1);
				saveImage(course.imageName, course.imageUrl);
				saveImage("thmb_" + course.imageName, folder + "thmb_" + course.imageName);
			}
		} catch (Exception e) {
			Log.w("CourseActivity", "Courses not refreshed: " + e);
		}
		handler.sendEmptyMessage(0);
	}

	private void saveImage(String imageName, String imageUrl) throws Exception {
		if (!Tools.checkIfImageExists(this, imageName)) {
			Tools.saveImageInPhone(this, Tools.getImageFromWeb(imageUrl), imageName);
		}
	}

	public void showAllCourses(View v) {
		favourites = false;
		loadCourses();
	}

	public void showFavouriteCourses(View v) {
		favourites = true;
		loadCourses();
	}

	/**
	 * The star of a row carries its course id under R.id.course_id.
	 */
	public void toggleFavourite(View v) {
		Long courseId = (Long) v.getTag(R.id.course_id);
		adapter.open();
		Course course = adapter.findCourseById(courseId);
		adapter.updateCourseToFavourite(courseId, !course.isFavourite);
		adapter.close();
		loadCourses();
	}

	public void showMyTeeTimes(View v) {
		Intent i = new Intent(this, MyTeeTimesActivity.class);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Course course = (Course) l.getAdapter().getItem(position);
		Intent i = new Intent(this, CourseTimesActivity.class);
		i.putExtra("courseIdKey", course.courseId);
		startActivityForResult(i, 0);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Tools.createMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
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
