package com.obravik.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.model.FAQ;
import com.obravik.model.Guide;
import com.obravik.utils.AnalyticsHelper;
import com.obravik.utils.Tools;
import com.obravik.utils.json.JSONUtils;

/**
 * Shows the questions and answers of the bundled guide.json, each under its guide's name.
 */
public class GuideActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tools.setDefaultLanguage(getResources());
		setContentView(R.layout.guide);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainlayout);

		for (Guide guide : JSONUtils.getGuides(this)) {
			boolean first = true;
			for (FAQ faq : guide.faqs) {
				View row = View.inflate(this, R.layout.faq_row, null);
				TextView faqName = (TextView) row.findViewById(R.id.faqName);
				faqName.setText(guide.name);
				// The guide's name heads its first question only.
				faqName.setVisibility(first ? View.VISIBLE : View.GONE);
				((TextView) row.findViewById(R.id.faqQuestion)).setText(faq.question);
				((TextView) row.findViewById(R.id.faqAnswer)).setText(faq.answer);
				mainLayout.addView(row);
				first = false;
			}
		}

		AnalyticsHelper.trackPageView("GuidePage", this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Tools.createMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			Intent i = new Intent(this, CourseActivity.class);
			startActivityForResult(i, 0);
		} else if (item.getItemId() == 2) {
			Intent i = new Intent(this, AccountActivity.class);
			startActivityForResult(i, 0);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		AnalyticsHelper.stopTracker();
		super.onDestroy();
	}
}
