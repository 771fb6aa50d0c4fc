/*
 * Screen for signing in to and out of a remote server: it shows the login state and offers sign-up
 * and menu navigation. The login and logout buttons check connectivity and inputs, set the login
 * flag, show a progress dialog and start a thread on this activity's own run method. That thread
 * calls DrupalUtility and PrefUtils, then posts message 0 on success or 1 on any exception to
 * handlerLogin. The handler updates the view, reports the outcome and dismisses the dialog, so
 * login and pd must be set before the thread starts and are read again when its message arrives.
 */
package com.obravik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.adapters.DatabaseAdapter;
import com.obravik.model.User;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.GPSHelper;
import com.obravik.utils.PrefUtils;
import com.obravik.utils.Session;
import com.obravik.utils.Tools;
import com.obravik.utils.drupal.DrupalUtility;

public class AccountActivity extends Activity implements Runnable {

	private DatabaseAdapter adapter;

    private SharedPreferences prefs;
	private TextView loggedStateView;
	private EditText usernameView;
	private EditText passwordView;
	private ImageButton loginButton;
	private ImageButton logoutButton;
	private ImageButton signupButton;
	/**
	 * True for a sign-in request and false for a sign-out; run picks its branch from it and the
	 * handler picks its messages from it.
	 */
	private boolean login;
	/**
	 * Created in triggerThread and dismissed by handlerLogin once the worker reports back.
	 */
	private ProgressDialog pd;
    private ConnectivityManager connectivityManager;

	/**
	 * Created during construction on the UI thread, so its messages are handled there and may
	 * touch views; what 0 means the worker finished and 1 means it threw.
	 */
	private final Handler handlerLogin = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (login) {
						updateLoggedInView();
						showSimpleMessage("Login Successful");
					} else
						updateLoggedOutView();
					break;
				case 1:
					if (login)
						showMessage("Login Failed", "Could not login to server.");
					else
						showMessage("Logout Failed", "Could not logout from server.");
					break;
			}/* end switch */
			// Runs for both codes, so the dialog closes whether the request succeeded or failed.
			pd.dismiss();
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
        Tools.setDefaultLanguage(getResources());
		setContentView(R.layout.account);

		//create prefs
		prefs = this.getSharedPreferences("OBRAVIK", MODE_PRIVATE);

		//setup view elements
		usernameView = (EditText) findViewById(R.id.usernameText);
		passwordView = (EditText) findViewById(R.id.passwordText);
		loggedStateView = (TextView) findViewById(R.id.loggedState);

		adapter = new DatabaseAdapter(this);

		signupButton = (ImageButton) findViewById(R.id.signupButton);
		loginButton = (ImageButton) findViewById(R.id.loginButton);
		logoutButton = (ImageButton) findViewById(R.id.logoutButton);

		// Prefills saved credentials; the result is null when nothing is stored, leaving the
		// fields empty.
		User user =  PrefUtils.retrieveUser(prefs);
		if (user != null) {
			usernameView.setText(user.username);
			passwordView.setText(user.password);			
		}

		// Only a stored user with loggedIn set switches the layout; otherwise the layout's initial
		// button state stays as it is.
		if (user != null && user.loggedIn) {
			updateLoggedInView();
		}

		TextView versionView = (TextView) findViewById(R.id.version_name);
        versionView.setText("v" + Tools.getVersionName(this.getPackageManager()));

        // A separate adapter from the field, used only to call createDataBase here and then closed
        // straight away.
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
        databaseAdapter.createDataBase();
        databaseAdapter.close();
        
        AnalyticsHelper.trackPageView("AccountPage", this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

	public void login(View v) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        boolean hasConnection = activeNetwork != null && activeNetwork.isConnected();
        
        if(!hasConnection) {
            showMessage("Connection failed", "The internet could not be reached. Please enable your carrier network or WiFi in Settings.");
        } else if ("".equals(usernameView.getText().toString())) {
            showMessage("Error", "Please enter a username");
        } else if ("".equals(passwordView.getText().toString())) {
            showMessage("Error", "Please enter a password");
        } else {
            login = true;
            triggerThread("Logging In...");
        }
	}

	public void logout(View v) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean hasConnection = activeNetwork != null && activeNetwork.isConnected();
        
        if(!hasConnection) {
            showMessage("Connection failed", "The internet could not be reached. Please enable your carrier network or WiFi in Settings.");
        } else {
            login = false;
            triggerThread("Logging Out...");
        }
	}

	private void triggerThread(String title) {
		// The last argument makes the dialog cancelable, but cancelling it does not stop the
		// worker thread.
		pd = ProgressDialog.show(this, "", title, true, true);
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		// Any exception, including a failed sign-in or a null user from signinWithUsername
		// reaching u.username, ends in the catch and posts code 1.
		try {

			if (login) {
				User u = DrupalUtility.signinWithUsername(usernameView.getText().toString(), 
																						passwordView.getText().toString());
				// The saved credentials are the typed values, which the next onCreate reads back
				// to prefill the fields.
				u.username = usernameView.getText().toString();
				u.password = passwordView.getText().toString();
				u.loggedIn = true;
				PrefUtils.saveUser(prefs, u);
			} else {
				// Local favourite courses are removed before the server logout; if
				// DrupalUtility.logout then throws, they stay removed while the saved user
				// remains.
				adapter.open();
				adapter.cleanFavouriteCourses();
				adapter.close();
				DrupalUtility.logout();
				PrefUtils.cleanUser(prefs);
			}
			handlerLogin.sendEmptyMessage(0);
		} catch(Exception e) {
			handlerLogin.sendEmptyMessage(1);
		}
	}

	private void updateLoggedInView() {
		loggedStateView.setText("Logged In");
		signupButton.setEnabled(false);
		loginButton.setVisibility(View.GONE);
		logoutButton.setVisibility(View.VISIBLE);
	}

	private void updateLoggedOutView() {
		loggedStateView.setText("Not Logged In");
		signupButton.setEnabled(true);
		loginButton.setVisibility(View.VISIBLE);
		logoutButton.setVisibility(View.GONE);
	}

	public void signup(View v) {
		Intent intent = new Intent(this, SignupActivity.class);
		startActivityForResult(intent, 0);
	}

	private void showSimpleMessage(String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(message);
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int id) {					
				// The first successful login of a session opens CourseActivity and clears the
				// flag; any later one returns result 33 and finishes.
				if (Session.firstTimeAccount) {
					Intent mainIntent = new Intent(AccountActivity.this, CourseActivity.class);
					startActivityForResult(mainIntent, 0);
					Session.firstTimeAccount = false;
				} else {
					Intent i = new Intent();
					setResult(33, i);
					finish();
				}
			}
		});					
		dialogBuilder.show();
	}

	private void showMessage(String title, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);		
		dialogBuilder.setPositiveButton("OK", null);
		dialogBuilder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 match the ids tested in onOptionsItemSelected, where id 2 (this
		// screen) has no action.
		menu.add(0, 0, 0, "Tee Times").setIcon(R.drawable.course_icon );
		menu.add(0, 1, 1, "Guide").setIcon(R.drawable.guide_icon);
		menu.add(0, 2, 2, "Account").setIcon(R.drawable.account_icon_selected);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 0) {
			Intent i = new Intent(this, CourseActivity.class);
			startActivityForResult(i, 0);
		} else if (item.getItemId() == 1) {
			Intent i = new Intent(this, GuideActivity.class);
			startActivityForResult(i, 0);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with result 33, the same code as a repeat login; super still runs
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			setResult(33, i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		// GPS is stopped here and restarted in onStart, so updates are requested only while the
		// screen is visible.
		GPSHelper.stopGPS(this);
		super.onStop();
	}

	@Override
	protected void onStart() {
		GPSHelper.setLastKnownLocation(this);
		GPSHelper.initGPS(this);
		GPSHelper.checkLocation(this);
		super.onStart();
	}
    
	@Override
	protected void onDestroy() {
		// Stops the tracker started through trackPageView in onCreate.
		AnalyticsHelper.stopTracker();
		super.onDestroy();
	}
}
