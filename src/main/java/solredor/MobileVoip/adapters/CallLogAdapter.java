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
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.PhoneDataControl;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the call history: one per run of consecutive calls with the same number. A row shows
 * the name (with the number of calls when more than one), the number when it differs from the
 * name, the time of the latest call, the direction of the latest call and, when allowed, the
 * contact's picture.
 */
public class CallLogAdapter extends ArrayAdapter<PhoneDataControl.HistorySequenceCallElement> {

	private ArrayList<PhoneDataControl.HistorySequenceCallElement> mItems;
	private int mTextViewResourceId;
	private MobileVoipApplication mApplication;

	public CallLogAdapter(MobileVoipApplication application, int textViewResourceId,
			ArrayList<PhoneDataControl.HistorySequenceCallElement> items, BaseFragment parent) {
		super(application, textViewResourceId, items);
		mItems = items;
		mApplication = application;
		mTextViewResourceId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated in the list's context, so the rows get the activity's theme.
			convertView = LayoutInflater.from(parent.getContext()).inflate(mTextViewResourceId, parent, false);
		}

		PhoneDataControl.HistorySequenceCallElement element = mItems.get(position);
		if (element == null) {
			return convertView;
		}

		TextView tvContact = (TextView) convertView.findViewById(R.id.history_calls_row_textview_contact);
		TextView tvNumber = (TextView) convertView.findViewById(R.id.history_calls_row_textview_number);
		TextView tvDate = (TextView) convertView.findViewById(R.id.history_calls_row_textview_date);
		ImageView ivCallType = (ImageView) convertView.findViewById(R.id.history_calls_row_imageview_calltype);
		ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.history_calls_row_imageview_avatar);

		if (element.mCount > 1) {
			tvContact.setText(String.format(Locale.US, "%s (%d)", element.mName, element.mCount));
		} else {
			tvContact.setText(element.mName);
		}

		// The number is left out when the name is the number itself
		if (element.mNumber != null && !element.mNumber.isEmpty() && !element.mNumber.equals(element.mName)) {
			tvNumber.setText(element.mNumber);
			tvNumber.setVisibility(View.VISIBLE);
		} else {
			tvNumber.setText("");
			tvNumber.setVisibility(View.GONE);
		}

		// mMaxDate is the latest call of the run; today's calls show the time only.
		if (element.mMaxDate != null) {
			tvDate.setText(DateUtils.formatSameDayTime(element.mMaxDate.getTimeInMillis(), System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT));
		} else {
			tvDate.setText("");
		}

		// Key 1 holds the type of the latest call of the run
		if (ivCallType != null) {
			switch (element.mType.get(1)) {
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
		}

		if (ivAvatar != null) {
			if (element.mAvatar != null && mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars)) {
				ivAvatar.setImageBitmap(element.mAvatar);
				ivAvatar.setVisibility(View.VISIBLE);
			} else {
				ivAvatar.setImageDrawable(null);
				ivAvatar.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}
}
