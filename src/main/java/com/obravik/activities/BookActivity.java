package com.obravik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.model.TeeTime;
import com.obravik.model.User;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.DateUtils;
import com.obravik.utils.PrefUtils;
import com.obravik.utils.Tools;
import com.obravik.utils.drupal.DrupalUtility;

import java.util.Locale;

/**
 * Books the tee time passed under "teeTimeParam" as the signed-in user. The booking runs on a
 * background thread through run() and reports to the handler.
 */
public class BookActivity extends Activity implements Runnable {

	private TeeTime teeTime;
	private User user;
	private Spinner playerSelector;
	private EditText creditCardView;
	private int players;
	private String confirmationId;
	private ProgressDialog pd;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			if (msg.what == 0) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BookActivity.this);
				dialogBuilder.setTitle("Tee Time Booked");
				dialogBuilder.setMessage("Confirmation number: " + confirmationId);
				dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 33 makes the tee times screen reload its times.
						setResult(33, new Intent());
						finish();
					}
				});
				dialogBuilder.show();
			} else {
				showMessage("Booking Failed", "Could not book this tee time.");
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.setDefaultLanguage(getResources());
		setContentView(R.layout.book);
		teeTime = (TeeTime) getIntent().getSerializableExtra("teeTimeParam");
		user = PrefUtils.retrieveUser(getSharedPreferences("OBRAVIK", MODE_PRIVATE));

		((TextView) findViewById(R.id.bookCourseName)).setText(teeTime.courseName);
		((TextView) findViewById(R.id.bookDate)).setText(DateUtils.dateToStringFormatted(teeTime.date, "M/dd/yyyy"));
		((TextView) findViewById(R.id.bookTime)).setText(DateUtils.dateToStringFormatted(teeTime.date, "hh:mm a"));
		((TextView) findViewById(R.id.bookPrice)).setText(String.format(Locale.US, "$%.2f", teeTime.price));
		((TextView) findViewById(R.id.bookUserName)).setText(user.username);
		creditCardView = (EditText) findViewById(R.id.bookCreditCard);
		playerSelector = (Spinner) findViewById(R.id.playerSelector);
		ArrayAdapter<CharSequence> playersAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, Tools.getPlayersList(teeTime));
		playersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		playerSelector.setAdapter(playersAdapter);

		AnalyticsHelper.trackPageView("BookPage", this);
	}

	public void book(View v) {
		if (!Tools.validateCardNumber(creditCardView.getText().toString())) {
			showMessage("Error", "Please enter a valid card number");
			return;
		}
		// Each label starts with its party size, e.g. "2 Players".
		players = playerSelector.getSelectedItem().toString().charAt(0) - '0';
		pd = ProgressDialog.show(this, "", "Booking...", true, false);
		new Thread(this).start();
	}

	public void run() {
		try {
			confirmationId = DrupalUtility.bookTeeTime(user, teeTime, players);
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			handler.sendEmptyMessage(1);
		}
	}

	private void showMessage(String title, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton("OK", null);
		dialogBuilder.show();
	}

	@Override
	protected void onDestroy() {
		AnalyticsHelper.stopTracker();
		super.onDestroy();
	}
}
