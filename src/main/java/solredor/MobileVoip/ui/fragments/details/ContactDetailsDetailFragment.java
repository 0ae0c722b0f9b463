/*
 * Shows one contact or one call-history entry as a name, avatar or large photo, a list of phone
 * numbers and the past calls to those numbers, and lets a logged-on user tap a number, pick a call
 * type and place a call. onCreate reads the detail type and lookup keys from saved state or
 * arguments and resolves the contact through getContactInformation, which fills the parallel
 * mNumbers/mLabels arrays and pictures. onCreateView turns those arrays into mPhoneNumbers, and
 * onResume runs fillView to load history and bind both adapters, then posts a pass that sizes the
 * two lists. A tap stores the chosen number, and a broadcast from the bottom call-type selector
 * hands the type to selectCallType, which checks runtime permissions before CallControl starts the
 * call.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.CManagedContactQuery;
import solredor.MobileVoip.NonWidgets.CallTypeFabButtons;
import solredor.MobileVoip.NonWidgets.ContactPhone;
import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.CallLogDetailAdapter;
import solredor.MobileVoip.adapters.ContactPhoneAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class ContactDetailsDetailFragment extends BaseDetailFragment {

	private TextView mTextViewFullName;
	private ImageView mImageViewAvatar;
	private ImageView mLargePhoto;
	private ListView mListViewPhones;
	private ListView mListViewCalls;
	private CallTypeFabButtons mCallTypeFabButtons;

	/**
	 * Static, so the value is shared by every instance of this fragment; onCreateView resets it to
	 * 0 whenever the contact has numbers.
	 */
	private static int selectedNumberPosition = 0;
	private String mFullName;
	private Bitmap mPhoto;
	private Bitmap mPicture;
	private String mSingleNumber;
	private String mContactId;
	private String[] mNumbers;
	private String[] mLabels;
	/**
	 * Built in onCreateView from mNumbers and mLabels; fillView hands this same list instance to
	 * the phone adapter.
	 */
	private ArrayList<ContactPhone> mPhoneNumbers = new ArrayList<>();
	private ArrayList<CallLogResolver.Call> mPhoneHistory = new ArrayList<>();
	private ContactData.EContactType mContactType = ContactData.EContactType.Unknown;
	private ContactDetailType mContactDetailType = ContactDetailType.Unknown;

	private ContactPhoneAdapter mPhoneAdapter;
	private CallLogDetailAdapter mCallLogAdapter;
	/**
	 * Stays -1 until selectCallType stores a call-type view id; startCall only acts once it is
	 * above 0.
	 */
	private int mLastSelectedType = -1;
	/**
	 * Adapter row to highlight; -1 means no row is highlighted.
	 */
	private int mLastSelectedPosition = -1;
	private ContactPhone mLastSelectedPhoneNumber;

	/**
	 * Read from the dimension resource in onCreateView and used by the sizing pass posted from
	 * onResume.
	 */
	private int mRowHeight = 0;
	private RelativeLayout mRelativeLayout;

	public ContactDetailsDetailFragment() {
		mTitle = "Contact Details";
	}

	public static int getLayoutIds() {
		return R.layout.detail_fragment_contactdetails;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no saved state the arguments are parsed instead, and onPause writes state back into
		// the arguments, so both paths read the same keys.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			mContactDetailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));

			// Phone contacts are looked up by ContactId, VoIP contacts by name, and history
			// entries by name plus number with an Unknown contact type, which
			// getContactInformation resolves step by step.
			switch (mContactDetailType) {
			case Contact:
				mContactType = ContactData.EContactType.parse(savedInstanceState.getInt("ContactType", 0));
				switch (mContactType) {
					case Phone:
						mContactId = savedInstanceState.getString("ContactId");
						mFullName = null;
						break;
					case Voip:
						mContactId = null;
						mFullName = savedInstanceState.getString("ContactName");
						break;
					default:
						break;
				}
				break;
			case History:
				mContactType = ContactData.EContactType.Unknown;
				mFullName = savedInstanceState.getString("ContactName");
				mSingleNumber = savedInstanceState.getString("ContactNumber");
				break;
			default:
				break;
			}

			// Must run here, before onCreateView, which builds the phone rows from mNumbers and
			// mLabels.
			getContactInformation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutIds(), container, false);

		mListViewPhones = view.findViewById(R.id.ListViewPhoneList);
		mListViewPhones.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Snap to the nearest row when scrolling stops
				if (scrollState == SCROLL_STATE_IDLE) {
					View firstChild = view.getChildAt(0);
					int pos = view.getFirstVisiblePosition();
					// If more than half of the first visible row has scrolled off, snap to the
					// next row; e.g. a row 100 high with top at -60 gives 60 > 50, so pos moves on
					// by one.
					if (-firstChild.getTop() > firstChild.getHeight() / 2) {
						pos++;
					}
					view.setSelection(pos);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mListViewPhones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Numbers can only be selected while the user is logged on; otherwise the login
				// popup is shown instead.
				if (((MobileVoipApplication) getBaseActivity().getApplication()).mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
					mLastSelectedPhoneNumber = (ContactPhone) parent.getItemAtPosition(position);

					if (mLastSelectedPhoneNumber != null) {
						mLastSelectedPosition = position;
						mPhoneAdapter.setSelectedItem(mLastSelectedPosition);

						// Bottom edge of the tapped row, assuming equal row heights; e.g. height
						// 80 at position 2 gives 240. Past the list's height it is clamped to the
						// list height for the last visible row, or to one row height otherwise.
						int newPosY = view.getHeight() * (position + 1);
						if (newPosY > mListViewPhones.getMeasuredHeight()) {
							if (position == mListViewPhones.getLastVisiblePosition()) {
								newPosY = mListViewPhones.getMeasuredHeight();
							} else {
								newPosY = view.getHeight();
							}
						}
						mCallTypeFabButtons.showCallType(newPosY);
						// Redraws the rows so the adapter shows the new highlight.
						mPhoneAdapter.notifyDataSetChanged();
					}
				} else {
					showLoginPopup();
				}
			}
		});

		mListViewCalls = view.findViewById(R.id.ListViewHistoryDetailsCallsCalls);
		mRelativeLayout = view.findViewById(R.id.contact_details_holder);

		mTextViewFullName = view.findViewById(R.id.ContactDetailsTextViewName);
		Vector<String> uniqueNumbers = new Vector<>();

		if (mFullName != null) {
			mTextViewFullName.setText(mFullName);
		}

		// Rows are de-duplicated on number plus label joined together, so one number under two
		// different labels still yields two rows; mLabels is read in step with mNumbers by index.
		if (mNumbers != null) {
			mPhoneNumbers.clear();
			int i = 0;
			for (String phone : mNumbers) {
				if (!uniqueNumbers.contains(phone + mLabels[i])) {
					mPhoneNumbers.add(new ContactPhone(phone, mLabels[i]));
					uniqueNumbers.add(phone + mLabels[i]);
				}
				i++;
			}

			// The small avatar appears only when the permission allows it; with no picture it
			// keeps its default image tinted with the placeholder colour.
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars)) {
				mImageViewAvatar = view.findViewById(R.id.ContactDetailsImageViewAvatar);
				mImageViewAvatar.setVisibility(View.VISIBLE);
				if (mPicture != null) {
					mImageViewAvatar.clearColorFilter();
					mImageViewAvatar.setImageBitmap(mPicture);
				} else {
					mImageViewAvatar.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.PlaceholderAvatar));
				}
			}

			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {
				// The large photo view is looked up by resource name at runtime rather than by a
				// generated id.
				mLargePhoto = view.findViewById(getResources().getIdentifier("ContactDetailsLargePhoto", "id", getPackageName()));
				if (mPhoto != null) {
					mLargePhoto.setImageBitmap(mPhoto);
				}
			}

			if (mPhoneNumbers.size() > 0) {
				selectedNumberPosition = 0;
			}
		}

		mRowHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);

		// Created after the views are inflated because both setup calls need the view;
		// onDestroyView dismisses it again.
		mCallTypeFabButtons = new CallTypeFabButtons(this);
		mCallTypeFabButtons.setupCallTypeButton(view);
		mCallTypeFabButtons.setupBottomSheet(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads contact data and history and creates new adapters on every resume, so changes
		// made while paused are shown.
		fillView();

		// Tells the host activity this detail is now showing; onDestroy sends false.
		m_onDetailChangeListener.onDetailChanged(true, this);

		View view = getView();

		if (view == null) {
			return;
		}

		// Posted so the holder and list heights are read after layout has measured them.
		view.post(new Runnable() {
			@Override
			public void run() {
				int iRowHeight = mRowHeight;
				if (mPhoneHistory.size() > 0) {
					int iHeight = mRelativeLayout.getHeight() - mListViewPhones.getTop();

					int iNewPhoneListHeight = 0;
					int iNewCallsHeight = 0;

					switch (mContactDetailType) {
						case Contact:
							// With history present, a Contact shows at most two phone rows, e.g.
							// row height 60 and 3 numbers gives min(180, 120) = 120, and the calls
							// list gets the rest of the holder below the phone list's top; a
							// History entry always gets one row.
							iNewPhoneListHeight = mPhoneNumbers.size() * iRowHeight < iRowHeight * 2 ? mPhoneNumbers.size() * iRowHeight : iRowHeight * 2;
							iNewCallsHeight = iHeight - iNewPhoneListHeight;
							break;
						case History:
							iNewPhoneListHeight = iRowHeight;
							iNewCallsHeight = iHeight - iNewPhoneListHeight;
							break;
					}

					RelativeLayout.LayoutParams lpPhoneList = (RelativeLayout.LayoutParams) mListViewPhones.getLayoutParams();
					lpPhoneList.height = iNewPhoneListHeight;
					mListViewPhones.setLayoutParams(lpPhoneList);

					RelativeLayout.LayoutParams lpCalls = (RelativeLayout.LayoutParams) mListViewCalls.getLayoutParams();
					lpCalls.height = iNewCallsHeight;
					mListViewCalls.setLayoutParams(lpCalls);
				} else {
					// No history: only the phone list is sized, since fillView has already hidden
					// the calls list.
					int iNewPhoneListHeight = 0;
					switch (mContactDetailType) {
						case Contact:
							iNewPhoneListHeight = mPhoneNumbers.size() * iRowHeight < iRowHeight * 2 ? mPhoneNumbers.size() * iRowHeight : iRowHeight * 2;
							break;
						case History:
							iNewPhoneListHeight = iRowHeight;
							break;
					}

					RelativeLayout.LayoutParams lpPhoneList = (RelativeLayout.LayoutParams) mListViewPhones.getLayoutParams();
					lpPhoneList.height = iNewPhoneListHeight;
					mListViewPhones.setLayoutParams(lpPhoneList);
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Writing into the arguments lets a later onCreate without saved state restore the current
		// contact rather than the original one.
		Bundle bundle = getArguments();

		if (bundle != null) {
			saveFragmentStates(bundle);
		}
	}

	@Override
	public void onDestroyView() {
		mCallTypeFabButtons.dismissCallType();
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveFragmentStates(outState);
	}

	/**
	 * Only non-empty strings are written, so a null or empty field leaves any earlier value under
	 * that key in the bundle unchanged.
	 */
	private void saveFragmentStates(Bundle outState) {
		if (mContactId != null && !mContactId.isEmpty()) {
			outState.putString("ContactId", mContactId);
		}

		if (mFullName != null && !mFullName.isEmpty()) {
			outState.putString("ContactName", mFullName);
		}

		if (mSingleNumber != null && !mSingleNumber.isEmpty()) {
			outState.putString("ContactNumber", mSingleNumber);
		}

		if (mContactType != null) {
			outState.putInt("ContactType", mContactType.getId());
		}

		if (mContactDetailType != null) {
			outState.putInt("ContactDetailType", mContactDetailType.getValue());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Overwrites what onCreate parsed with the saved values; missing strings become null here.
		if (savedInstanceState != null) {
			mContactId = savedInstanceState.getString("ContactId", null);
			mFullName = savedInstanceState.getString("ContactName", null);
			mSingleNumber = savedInstanceState.getString("ContactNumber", null);
			mContactType = ContactData.EContactType.parse(savedInstanceState.getInt("ContactType", 0));
			mContactDetailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
		}
	}

	@Override
	public void onDestroy() {
		m_onDetailChangeListener.onDetailChanged(false, this);
		super.onDestroy();
	}

	/**
	 * Collects the calls made with mFullName for each listed number, merges them and sorts by the
	 * call type's natural order; nothing is collected when the name is null, and the loop stops if
	 * the app or its phone data control is not available.
	 */
	private void getPhoneHistory() {
		if (mFullName != null) {
			mPhoneHistory.clear();

			for (int iCounter = 0; iCounter < mPhoneNumbers.size(); iCounter++) {
				String sPhoneNumber = mPhoneNumbers.get(iCounter).mPhoneNumber;

				if (sPhoneNumber != null) {
					if (getApp() == null || getApp().mPhoneDataControl == null) {
						break;
					}

					ArrayList<CallLogResolver.Call> calls = getApp().mPhoneDataControl.GetHistoryCalls(mFullName, sPhoneNumber);
					if (calls != null && calls.size() > 0) {
						mPhoneHistory.addAll(calls);
					}
				}
			}
			if (mPhoneHistory.size() > 0) {
				Collections.sort(mPhoneHistory);
			}
		}
	}

	/**
	 * Contact information must be refreshed before history, since history is looked up by
	 * mFullName; the phone adapter still uses mPhoneNumbers as onCreateView built it, because this
	 * method does not rebuild that list.
	 */
	private void fillView() {
		Log.d("CONTACTDETAILS", "[fillView()]");
		getContactInformation();
		getPhoneHistory();

		mPhoneAdapter = new ContactPhoneAdapter(getActivity(), R.layout.listview_row_contactdetails_item, mPhoneNumbers, this);
		mListViewPhones.setAdapter(mPhoneAdapter);
		mPhoneAdapter.notifyDataSetChanged();

		// The calls list is shown only when at least one call was found.
		if (mPhoneHistory != null && mPhoneHistory.size() > 0) {
			mCallLogAdapter = new CallLogDetailAdapter(getActivity(), R.layout.listview_row_history_calldetails_item, mPhoneHistory, true);
			mListViewCalls.setAdapter(mCallLogAdapter);
			mCallLogAdapter.notifyDataSetChanged();
			mListViewCalls.setVisibility(View.VISIBLE);
		} else {
			mListViewCalls.setVisibility(View.GONE);
		}
	}

	private void getContactInformation() {
		CManagedContactQuery cMCQInstance = CManagedContactQuery.getInstance();

		ContactData contact = null;

		if (getApp() != null && getApp().mPhoneDataControl != null) {
			if (mContactType != null) {
				switch (mContactType) {
				case Phone:
					if (mContactId != null) {
						contact = getApp().mPhoneDataControl.getContact(mContactId);
					}
					break;
				case Voip:
					if (mFullName != null)
						contact = getApp().mPhoneDataControl.getContactByName(mFullName);
					break;
				case Unknown:
					// A name lookup is tried only when the name differs from the number, ignoring
					// case, because an entry whose name equals its number has no real name to
					// search; a number lookup follows if that fails.
					if (mFullName != null && mSingleNumber != null && mFullName.compareToIgnoreCase(mSingleNumber) != 0) {
						contact = getApp().mPhoneDataControl.getContactByName(mFullName);
					}

					if (mSingleNumber != null && contact == null) {
						contact = getApp().mPhoneDataControl.getContactByPhoneNumber(mSingleNumber);
					}

					// With no match, an ad-hoc contact is built from the number, using the number
					// as the name when the name is null or empty and the unspecified label for the
					// number.
					if (contact == null) {
						contact = new ContactData();
						if (mFullName == null || mFullName.isEmpty()) {
							mFullName = mSingleNumber;
						}
						contact.setName(mFullName);
						if (mSingleNumber != null) {
							contact.setPhoneNumber(mSingleNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
						}
					}
					break;
				}
			}
		}

		if (contact != null) {
			mFullName = contact.getName();

			// At least one slot is kept so mLabels[0] can be written below even when the contact
			// has no labelled numbers.
			if (contact.getLabelledPhoneNumbers().length > 0) {
				mLabels = new String[contact.getLabelledPhoneNumbers().length];
			} else {
				mLabels = new String[1];
			}

			// Outside Contact mode only the single history number is shown, labelled from the
			// contact's matching number; e.g. if the history number matches the contact's labelled
			// number, that label is used, otherwise the unspecified label.
			if (mContactDetailType != ContactDetailType.Contact) {
				for (ContactData.LabelledNumber labelledNumber : contact.getLabelledPhoneNumbers()) {
					if (labelledNumber.Number.compareToIgnoreCase(mSingleNumber) == 0) {
						mLabels[0] = labelledNumber.Label;
						break;
					}
				}

				if (mLabels[0] == null || mLabels[0].isEmpty()) {
					mLabels[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
				}

				mNumbers = new String[1];
				mNumbers[0] = mSingleNumber;
			} else {
				// Contact mode lists every number; labels come from getLabelledPhoneNumbers and
				// numbers from getPhoneNumbers, paired by position.
				int iCounter = 0;
				for (ContactData.LabelledNumber labelledNumber : contact.getLabelledPhoneNumbers()) {
					mLabels[iCounter++] = labelledNumber.Label;
				}

				mNumbers = new String[contact.getPhoneNumbers().size()];
				mNumbers = contact.getPhoneNumbers().toArray(mNumbers);
			}

			// The small picture is loaded once and stored on the contact object, so later calls
			// reuse it.
			if (!contact.hasPicture()) {
				contact.setPicture(getApp().mPhoneDataControl.loadContactPhoto(contact.getId()));
			}

			if (contact.hasPicture()) {
				mPicture = contact.getPicture();
			}

			// The large photo is loaded only when allowed and cached on the contact; if loading
			// returns null, mPhoto keeps its previous value.
			if (getApp().mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars)) {
				if (!contact.hasLargePicture()) {
					Bitmap img = cMCQInstance.loadLargeContactPhoto(contact.getId());

					if (img != null) {
						contact.setLargePicture(img);
						mPhoto = contact.getLargePicture();
					}
				} else {
					mPhoto = contact.getLargePicture();
				}
			}
		} else {
			// No contact resolved: the name becomes empty, and getPhoneHistory still runs with
			// that empty name.
			mFullName = "";
		}
	}

	/**
	 * Reads the static field, so every instance sees the same value.
	 */
	public int getSelectedNumberPosition() {
		return selectedNumberPosition;
	}

	public void setSelectedNumberPosition(int iSelectedNumberPosition) {
		selectedNumberPosition = iSelectedNumberPosition;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
		Log.v("FRAGMENT", "[ContactDetailsFragment] - registerBroadcastReceivers: Register receivers");

		// The selector broadcast carries the chosen call-type view id, which is passed on to
		// selectCallType.
		broadcastSubscription.Add("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				selectCallType(intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", -1));
			}
		});

		// The selector was dismissed, so the row highlight is cleared.
		broadcastSubscription.Add("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				mLastSelectedPosition = -1;
				mPhoneAdapter.setSelectedItem(mLastSelectedPosition);
				mPhoneAdapter.notifyDataSetChanged();
			}
		});

		// The call log changed, so contact data, history and both adapters are rebuilt.
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent intent) {
				Log.d("CONTACTDETAILS", "[receive] BROADCASTID_CALL_LOG_CHANGED received");
				fillView();
			}
		});
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// The host activity must implement both listener interfaces; attaching to any other
		// context throws.
		if (activity instanceof BaseFragment.OnDetailChangeListener) {
			m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnDetailChangeListener");
		}

		if (activity instanceof BaseFragment.OnDisplayDetailFragmentListener) {
			m_onItemSelectedListener = (BaseFragment.OnDisplayDetailFragmentListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		m_onDetailChangeListener = null;
		m_onItemSelectedListener = null;
	}

	public ContactDetailType getContactDetailType() {
		return mContactDetailType;
	}

	/**
	 * The type is stored first so startCall can reuse it later. For the local-access and VoIP
	 * types on Android 6.0 and later, a denied CALL_PHONE or RECORD_AUDIO permission brings up an
	 * explanation dialog and the call is not started now; other type ids skip the check.
	 */
	public void selectCallType(int type) {
		mLastSelectedType = type;

		if (mLastSelectedPhoneNumber != null) {
			boolean bPermissionNeeded = false;

			switch (type) {
			case R.id.fab_local_access_type:

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (getBaseActivity() != null) {
						int call_phone_permission = ActivityCompat.checkSelfPermission(getBaseActivity(), "android.permission.CALL_PHONE");
						if (call_phone_permission == PackageManager.PERMISSION_DENIED) {
							Log.e("PERMISSION", "[" + this.getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

							getApp().mUserControl.ShowAlertDialog(
									getBaseResources().getString(R.string.Permission_Title),
									getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
									new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											BaseActivity activity = getBaseActivity();
											if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.CALL_PHONE")) {
												// Records this fragment on the activity as the one
												// that asked for the permission, before the request
												// is sent.
												activity.mRequestPermissionsFragment = ContactDetailsDetailFragment.this;
												ActivityCompat.requestPermissions(activity, new String[] { "android.permission.CALL_PHONE" }, BaseActivity.PERMISSION_REQUEST_CODE_CALL_PHONE);
											} else {
												// When no rationale should be shown, the app's info
												// page is opened instead of asking again.
												openAppInfoPage();
											}
										}
									}),
									new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextCancel), null)
							);

							bPermissionNeeded = true;
						}
					}
				}
				break;

			case R.id.fab_voip_type:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (getBaseActivity() != null) {
						int record_audio_permission = ActivityCompat.checkSelfPermission(getBaseActivity(), "android.permission.RECORD_AUDIO");
						if (record_audio_permission == PackageManager.PERMISSION_DENIED) {
							Log.e("PERMISSION", "[" + this.getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

							getApp().mUserControl.ShowAlertDialog(
									getBaseResources().getString(R.string.Permission_Title),
									getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
									new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											BaseActivity activity = getBaseActivity();
											if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.RECORD_AUDIO")) {
												activity.mRequestPermissionsFragment = ContactDetailsDetailFragment.this;
												ActivityCompat.requestPermissions(activity, new String[] { "android.permission.RECORD_AUDIO" }, BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIALER);
											} else {
												openAppInfoPage();
											}
										}
									}),
									new UserControl.Alert.Button(getResources().getString(R.string.Global_ButtonTextCancel), null)
							);

							bPermissionNeeded = true;
						}
					}
				}
				break;
			}

			if (!bPermissionNeeded) {
				CallControl.getInstance().startCall("Contact Details", mLastSelectedType, mLastSelectedPhoneNumber.mPhoneNumber, mFullName, getBaseActivity());
			}
		}
	}

	public void startCall() {
		// Places a call with the type and number stored earlier, only when a type above 0 has been
		// stored and the number and name are set.
		if (mLastSelectedType > 0 && mLastSelectedPhoneNumber.mPhoneNumber != null && mFullName != null) {
			CallControl.getInstance().startCall("Contact Details", mLastSelectedType, mLastSelectedPhoneNumber.mPhoneNumber, mFullName, getBaseActivity());
		}
	}
}
