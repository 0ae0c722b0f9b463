/*
 * Shows a list of contact phone numbers, each row with a label, the number, an optional radio
 * image and an optional highlight. The constructor sorts the caller's list in place, so the caller
 * sees the new order too. When the parent is a ContactDetailsDetailFragment, that fragment's
 * selected number position decides which row shows the checked radio image. A second, separate
 * index set through setSelectedItem decides which row gets the dropdown background.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.ContactPhone;
import solredor.MobileVoip.R;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;

public class ContactPhoneAdapter extends ArrayAdapter<ContactPhone>  {

	/**
	 * Same list object handed to the base adapter, so positions in getView match the base
	 * adapter's positions after sorting.
	 */
	private ArrayList<ContactPhone> mItems;
	private int mTextViewResourceId;
	Context mContext;
	private BaseFragment mParent;
	/**
	 * -1 means no row is highlighted; a new value only shows when rows are next drawn.
	 */
	private int mSelectedItem;

	public ContactPhoneAdapter(Context context, int textViewResourceId,
			ArrayList<ContactPhone> items, BaseFragment parent) {
		super(context, textViewResourceId, items);
		mItems = items;
		mContext = context;
		Collections.sort(items);
		this.mTextViewResourceId = textViewResourceId;
		this.mParent = parent;

		// Clamps the fragment's stored position only when the list is shorter than it, e.g. 2
		// numbers and a stored position of 5 resets it to 0.
		if(parent.getClass().getName() == ContactDetailsDetailFragment.class.getName())
		{
			// check if the selected number position is still a valid one
			ContactDetailsDetailFragment frag = ((ContactDetailsDetailFragment)this.mParent);
			if(items.size() < frag.getSelectedNumberPosition())
			{
				frag.setSelectedNumberPosition(0);
			}
		}

		mSelectedItem = -1;
	}

	public void setSelectedItem(int iPosition)
	{
		mSelectedItem = iPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ContactPhone contactdetail;

		// A recycled row is reused as is; every field it shows is set again below.
		if (convertView == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(this.mTextViewResourceId, parent,
					false);
		}

		contactdetail = mItems.get(position);
		if (contactdetail != null) {

			TextView tvPhone = (TextView) convertView
					.findViewById(R.id.phone_row_text);
			TextView tvPhoneLabel = (TextView) convertView
					.findViewById(R.id.phone_row_text_label);
			// The radio image id is looked up by name through the parent's resources instead of
			// through R.id.
			ImageView IvSelector = (ImageView) convertView.findViewById((mParent.getBaseResources().getIdentifier("phone_row_image", "id", mContext.getPackageName())));
			if (tvPhone != null) {
				tvPhoneLabel.setText(contactdetail.mPhoneLabel);
				tvPhone.setText(contactdetail.mPhoneNumber);

				// Only a detail fragment parent drives the radio image; other parents leave it
				// untouched.
				if(mParent.getClass().getName() == ContactDetailsDetailFragment.class.getName()) {
					if (((ContactDetailsDetailFragment) mParent).getSelectedNumberPosition() == position) {
						if (IvSelector != null)
							IvSelector.setBackgroundResource(R.drawable.btn_radio_checked_24dp);
					} else if (IvSelector != null) {
						// Clearing the background stops a recycled row from keeping the checked
						// image of another position.
						IvSelector.setBackgroundResource(0);
					}

				}
			}

			final ImageView ivShowOptions = (ImageView) convertView
					.findViewById(R.id.listview_row_contactdetails_detail_show_options);
			if (ivShowOptions != null) {
				ivShowOptions.setColorFilter(ContextCompat.getColor(mContext, R.color.ContentImage));
			}

			if(mSelectedItem != -1 && mSelectedItem == position)
			{
				convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.DropdownlistBackground));
			}
			else {
				// Resetting to transparent removes a highlight left on a recycled row.
				convertView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
			}
		}

		return convertView;
	}
}
