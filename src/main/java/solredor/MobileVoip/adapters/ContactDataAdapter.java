package solredor.MobileVoip.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.PhoneDataControl.EContactView;

import java.util.ArrayList;
import java.util.List;

import shared.Data.ContactData;

/**
 * Rows of the contact list and of the dialer's suggestions, in the row layout given to the
 * constructor: the name, the contact's picture when allowed and, for dialer rows, the number
 * (predictive results) or the number and time of a last call. Views missing from the row layout
 * are skipped.
 */
public class ContactDataAdapter extends BaseAdapter {

	private EContactView mContactView;
	private MobileVoipApplication mApplication;
	private int mTextViewResourceId;
	private List<ContactData> mItems;
	private boolean mPredictive;

	public ContactDataAdapter(EContactView contactView, MobileVoipApplication application, int textViewResourceId,
			List<ContactData> items, boolean bPredictive) {
		mContactView = contactView;
		mApplication = application;
		mTextViewResourceId = textViewResourceId;
		mItems = (items != null) ? items : new ArrayList<ContactData>();
		mPredictive = bPredictive;
	}

	/**
	 * The contact view (filter) the contacts were loaded for.
	 */
	public EContactView GetContactView() {
		return mContactView;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ContactData getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated in the list's context, so the rows get the activity's theme.
			convertView = LayoutInflater.from(parent.getContext()).inflate(mTextViewResourceId, parent, false);
		}

		ContactData contact = mItems.get(position);
		if (contact == null) {
			return convertView;
		}

		TextView tvName = (TextView) convertView.findViewById(R.id.contacts_row_textview_name);
		TextView tvNumber = (TextView) convertView.findViewById(R.id.contacts_row_textview_number);
		TextView tvTime = (TextView) convertView.findViewById(R.id.contacts_row_textview_time);
		ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.contacts_row_imageview_avatar);

		if (tvName != null) {
			tvName.setText(contact.getName());
		}

		// Predictive results show the first number; last calls show the number called
		if (tvNumber != null) {
			ArrayList<String> numbers = contact.getPhoneNumbers();
			if ((mPredictive || contact.isLastCallPredictive()) && numbers.size() > 0) {
				tvNumber.setText(numbers.get(0));
				tvNumber.setVisibility(View.VISIBLE);
			} else {
				tvNumber.setVisibility(View.GONE);
			}
		}

		if (tvTime != null) {
			if (!mPredictive && contact.isLastCallPredictive() && contact.getTime() != null) {
				tvTime.setText(contact.getTime());
				tvTime.setVisibility(View.VISIBLE);
			} else {
				tvTime.setVisibility(View.GONE);
			}
		}

		if (ivAvatar != null) {
			if (contact.hasPicture() && mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars)) {
				ivAvatar.setImageBitmap(contact.getPicture());
			} else {
				ivAvatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
			}
		}

		return convertView;
	}
}
