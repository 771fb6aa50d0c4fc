package com.obravik.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obravik.R;
import com.obravik.model.TeeTime;
import com.obravik.utils.DateUtils;
import com.obravik.utils.Tools;

import java.util.ArrayList;
import java.util.Locale;

/***************************************************************************
 * Class representing the tee times of one day: time, price and the party sizes open
 * **************************************************************************/

public class TeeTimeListAdapter extends BaseAdapter {

	private ArrayList<TeeTime> times = null;
	private Context mContext;

	public TeeTimeListAdapter(Context pContext, ArrayList<TeeTime> times) {
		this.times = times;
		this.mContext = pContext;
	}

	public int getCount() {
		return times.size();
	}

	public TeeTime getItem(int position) {
		return this.times.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {
		final TeeTime teeTime = times.get(position);
		final View v = View.inflate(mContext, R.layout.teetime_row, null);

		final TextView teetimeDate = (TextView) v.findViewById(R.id.teetimeDate);
		final TextView cost = (TextView) v.findViewById(R.id.cost);
		final TextView playerNumber = (TextView) v.findViewById(R.id.playerNumber);

		teetimeDate.setText(DateUtils.dateToStringFormatted(teeTime.date, "hh:mm a"));
		cost.setText(String.format(Locale.US, "$%.2f", teeTime.price));
		// Each label starts with its party size, e.g. "2 Players".
		StringBuilder sizes = new StringBuilder("Players:");
		for (CharSequence label : Tools.getPlayersList(teeTime)) {
			sizes.append(' ').append(label.charAt(0));
		}
		playerNumber.setText(sizes);
		return v;
	}
}
