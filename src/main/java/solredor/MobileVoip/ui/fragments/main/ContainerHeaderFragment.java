/*
 * Builds the contacts header bar, which holds a search field and three buttons: search, add
 * contact and filter. Text typed into the search field is kept in a static field, and a broadcast
 * is sent whenever the text really changes. The refreshPage method runs from onCreateView and from
 * onResume. It passes an intent of visibility flags to showActionBarButtons, which sets the
 * buttons and restores any saved search text. The filter button clears the search and opens a
 * ContactFilterSelector action sheet placed next to the button. onPause hides that sheet.
 */
package solredor.MobileVoip.ui.fragments.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactFilterSelector;

public class ContainerHeaderFragment extends BaseFragment {

	private ImageButton				 btnSearch, btnAddContact, btnFilterContact;
	private ContactFilterSelector	 mFilterSelector;

	private EditText				 etSearchInput;

	/**
	 * Static, so every instance shares it and it outlives the view. afterTextChanged writes it,
	 * and showActionBarButtons reads it to refill a newly created search field.
	 */
	private static String			 mSearchText;

	public static final ContainerHeaderFragment newInstance() {
		Log.d("CONTAINER", "ContainerHeaderFragment > newInstance");
		return new ContainerHeaderFragment();
	}

	public ContainerHeaderFragment() {
		super();
		Log.d("CONTAINER", "Constructor Container Footer Fragment");
	}

	/**
	 * Static, so the layout id can be read without an instance.
	 */
	public static int getLayoutIds() {
		return R.layout.fragment_container_header;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(getLayoutIds(), container, false);

		btnSearch = (ImageButton) rootView.findViewById(R.id.imagebuttonsearch);
		btnSearch.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
		etSearchInput = (EditText) rootView.findViewById(R.id.edittextsearchinput);

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Search Contact");

				// The field stays hidden until this button is pressed. requestFocus fires the
				// focus listener below, which shows the soft keyboard.
				etSearchInput.setVisibility(View.VISIBLE);
				etSearchInput.requestFocus();

				mTracker.sendEvent(
					getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SearchContact),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
			}
		});

		etSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus is lost, the field is hidden only if it is empty, so a typed query
				// stays on screen. The keyboard is hidden in both cases.
				if (!hasFocus) {
					// code to execute when EditText loses focus
					etSearchInput.clearFocus();
					if (etSearchInput.getText() == null || etSearchInput.getText().length() == 0) {
						etSearchInput.setVisibility(View.GONE);
					}
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etSearchInput.getWindowToken(), 0);
				}
				else {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etSearchInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		etSearchInput.addTextChangedListener(new TextWatcher() {
			// Belongs to this one watcher. beforeTextChanged records the text here so that
			// afterTextChanged can compare the old text with the new.
			String	sOldText	= "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d("CONTAINER", "[" + getClass().getName() + "] > onTextChanged() -> "
					+ "s: '" + s + "' "
					+ "before: " + before + ", "
					+ "count: " + count);
			}

			// call back before content change
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				sOldText = s.toString();
				Log.d("CONTAINER", "[" + getClass().getName() + "] > beforeTextChanged() -> "
					+ "s: '" + s + "' "
					+ "count: " + count + ", "
					+ "after: " + after);
			}

			// call back after content change
			@Override
			public void afterTextChanged(Editable s) {
				Log.d("CONTAINER", "[" + getClass().getName() + "] > afterTextChanged() -> "
					+ "old: '" + sOldText + "', "
					+ "new: '" + s.toString() + "'");
				// This is stored on every change, even when no broadcast follows.
				mSearchText = s.toString();

				// Broadcasts only when the text really differs. For example, replacing "ab" with
				// "ab" gives compareTo 0 and sends nothing, but going from "" to "ab" sends
				// SearchText "ab".
				if (sOldText.compareTo(s.toString()) != 0) {
					Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED");
					iIntent.putExtra("UpdateContacts", true);
					iIntent.putExtra("SearchText", s.toString());
					getBaseActivity().sendBroadcast(iIntent);
				}
			}
		});

		btnAddContact = (ImageButton) rootView.findViewById(R.id.imagebuttoncontactadd);
		btnAddContact.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));
		btnAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Create a contact
				Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Add Contact");
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				// Checks first that some activity can take the insert intent. The catch block
				// still covers startActivity throwing ActivityNotFoundException; both paths show
				// the same toast, long on this path and short on the other.
				if (BaseActivity.isIntentAvailable(getBaseActivity(), addContactIntent)) {
					try {
						mTracker.sendEvent(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_AddContact),
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

						getBaseActivity().startActivity(addContactIntent);
					}
					catch (ActivityNotFoundException e) {
						// Failed to launch the new contact wizard
						getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed),
							Toast.LENGTH_LONG, 0);
					}
				}
				else {
					getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.AppUserControl_OpenCreateNewContactWizardFailed), Toast.LENGTH_SHORT,
						0);
				}
			}
		});

		// A new selector is created each time the view is created. onPause later hides it.
		mFilterSelector = ContactFilterSelector.newInstance(getBaseActivity());

		btnFilterContact = (ImageButton) rootView.findViewById(R.id.imagebuttoncontactfilter);
		btnFilterContact.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

		btnFilterContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Filter Contact");

				// Clearing the text fires afterTextChanged. That stores "" and broadcasts if a
				// query was present, so opening the filter drops any active search.
				etSearchInput.setText("");
				etSearchInput.setVisibility(View.GONE);

				int iPos[] = new int[2];
				// The screen y minus the status bar height places the sheet relative to the
				// content area. For example, a button at screen (900, 200) that is 100 wide, with
				// a 60 px status bar, gives top 140 and right edge x 1000.
				int iTop = getStatusBarHeight();

				v.getLocationOnScreen(iPos);
				mTracker.sendEvent(
					getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Contacts),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ContactsFilter),
					getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);

				// show the filter options button view
				mFilterSelector.showActionSheet(iPos[1] - iTop, iPos[0] + v.getWidth(),
					v.getHeight(), getNavigationBarHeight());
			}
		});

		// Shows the buttons and restores the saved search as soon as the view exists. onResume
		// repeats this.
		refreshPage(true);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > ");
		refreshPage(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onPause() > ");
		// Closes the action sheet so it does not stay open while the fragment is paused.
		mFilterSelector.hideActionSheet();
	}

	@Override
	public void refreshPage(boolean bVisible) {
		// A false value returns at once, skipping even the superclass refresh.
		if (!bVisible) return;
		super.refreshPage(bVisible);
		// The intent serves only as a bag of boolean flags. All three flags are true here, so
		// every button is shown.
		Intent iData = new Intent();
		// set show buttons
		iData.putExtra("ShowActionBarButtons", true);
		iData.putExtra("SearchButtonVisible", true);
		iData.putExtra("AddContactButtonVisible", true);
		iData.putExtra("FilterContactButtonVisible", true);
		showActionBarButtons(iData);
	}

	private void showActionBarButtons(Intent iData) {
		if (iData == null) {
			Log.e("MobileVOIP", "Missing intent for showing ActionBar Buttons");
			return;
		}
		// A missing extra defaults to false, which hides the matching button.
		Boolean bSearch = iData.getBooleanExtra("SearchButtonVisible", false);
		Boolean bAddContact = iData.getBooleanExtra("AddContactButtonVisible", false);
		Boolean bFilterContact = iData.getBooleanExtra("FilterContactButtonVisible", false);

		// The field is hidden first and shown again below only when saved text exists.
		etSearchInput.setVisibility(View.GONE);

		Log.d("CONTAINER", "[" + getClass().getName() + "] > showActionBarButtons() > "
			+ "search: " + Boolean.toString(bSearch) + ", "
			+ "add contact: " + Boolean.toString(bAddContact) + ", "
			+ "filter contact: " + Boolean.toString(bFilterContact));

		if (bSearch) {
			btnSearch.setVisibility(View.VISIBLE);
			String sLastSearchText = mSearchText;
			Log.w("SEARCH", "SearchText: " + sLastSearchText);
			// Putting back saved text fires the TextWatcher. If the new field was empty, the
			// restored query is broadcast again.
			if (sLastSearchText != null && sLastSearchText.length() != 0) {
				etSearchInput.setText(sLastSearchText);
				etSearchInput.setVisibility(View.VISIBLE);
			}
			else {
				etSearchInput.setVisibility(View.GONE);
			}
		}
		else {
			// While search is hidden, an empty query is passed to the app's
			// mPhoneDataControl.SetSearchQuery.
			getApp().mPhoneDataControl.SetSearchQuery("");
			btnSearch.setVisibility(View.GONE);
		}

		if (bAddContact) {
			btnAddContact.setVisibility(View.VISIBLE);
		}
		else {
			btnAddContact.setVisibility(View.GONE);
		}

		if (bFilterContact) {
			btnFilterContact.setVisibility(View.VISIBLE);
		}
		else {
			btnFilterContact.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the field exists and holds at least one character. Before
	 * onCreateView it returns false.
	 */
	public boolean searchFieldUsed() {
		// check if the editText for the search is used...
		boolean bUsed = false;
		if (etSearchInput != null) {
			Editable myEditText = etSearchInput.getText();
			if (myEditText != null) {
				String PlainText = myEditText.toString();
				bUsed = !PlainText.isEmpty();
			}
		}
		return bUsed;
	}
}
