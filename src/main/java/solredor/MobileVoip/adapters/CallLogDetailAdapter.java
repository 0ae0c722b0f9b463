/*
 * Fills one row per call from the list given to the constructor. getView reuses the recycled row
 * or inflates a new one from mContext, then sets the direction icon, the date, the duration and,
 * optionally, the number. A null entry returns the row as it is.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.MobileVoip.R;

import java.text.DateFormat;
import java.util.ArrayList;

import shared.MobileVoip.CallLogResolver;

/**
 * Rows of the calls with one contact: direction, date and time, and duration of each call. With
 * bShowNumber the row also shows the number called, for contacts with several numbers.
 */
public class CallLogDetailAdapter extends ArrayAdapter<CallLogResolver.Call> {

	private ArrayList<CallLogResolver.Call> mItems;
	private int mTextViewResourceId;
	/**
	 * Set from bShowNumber; the number row is shown only when this is true and the call has a
	 * number.
	 */
	private boolean mShowNumber;
	Context mContext;

	public CallLogDetailAdapter(Context context, int textViewResourceId,
			ArrayList<CallLogResolver.Call> items, boolean bShowNumber) {
		super(context, textViewResourceId, items);
		mItems = items;
		mContext = context;
		mTextViewResourceId = textViewResourceId;
		mShowNumber = bShowNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated from the constructor's context, not from the parent's, so the row takes
			// that context's theme.
			convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceId, parent, false);
		}

		CallLogResolver.Call call = mItems.get(position);
		if (call == null) {
			return convertView;
		}

		ImageView ivCallType = (ImageView) convertView.findViewById(R.id.history_calldetails_row_imageview_calltype);
		TextView tvDate = (TextView) convertView.findViewById(R.id.history_calldetails_row_textview_date);
		TextView tvDuration = (TextView) convertView.findViewById(R.id.history_calldetails_row_textview_duration);
		TextView tvNumber = (TextView) convertView.findViewById(R.id.history_calldetails_row_textview_number);

		// Rejected calls share the missed icon. Any type other than outgoing, missed or rejected
		// falls back to the incoming icon.
		switch (call.Type) {
			case CallLog.Calls.OUTGOING_TYPE:
				ivCallType.setImageResource(android.R.drawable.sym_call_outgoing);
				break;
			case CallLog.Calls.MISSED_TYPE:
			case CallLog.Calls.REJECTED_TYPE:
				ivCallType.setImageResource(android.R.drawable.sym_call_missed);
				break;
			default:
				ivCallType.setImageResource(android.R.drawable.sym_call_incoming);
				break;
		}

		if (call.Date != null) {
			// Short date and time in the default locale's format. A null Date clears the text, so
			// a recycled row keeps no old date.
			tvDate.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(call.Date.getTime()));
		} else {
			tvDate.setText("");
		}

		// The call log keeps the duration in seconds, e.g. 75 shows as "01:15".
		tvDuration.setText(DateUtils.formatElapsedTime(call.Duration));

		// The number view is optional, so layouts without it still work.
		if (tvNumber != null) {
			if (mShowNumber && call.PhoneNumber != null) {
				tvNumber.setText(call.PhoneNumber);
				tvNumber.setVisibility(View.VISIBLE);
			} else {
				// Hidden with GONE, so it takes no space in the row.
				tvNumber.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
}
