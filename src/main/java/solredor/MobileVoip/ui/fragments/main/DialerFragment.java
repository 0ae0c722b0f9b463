/*
 * Runs the dialer screen: a keypad that edits a phone number field, a list that shows either
 * contacts matching the typed digits or recently called numbers, and floating buttons to pick a
 * call type, start a call or close the pad. Each key press edits the text at the cursor, passes a
 * digits-only form of the text to the app's predictive data control and refreshes the list. A
 * call, from the call button or a list row, first checks the runtime permission its call type
 * needs, then goes to CallControl if the user is logged on. The call type is read from
 * CallTypeFabButtons, so setupCallTypeButton must run in onCreateView before onResume or any
 * click. Debug builds also accept marker codes that send the push token or a test push message
 * instead of calling.
 */
package solredor.MobileVoip.ui.fragments.main;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.NonWidgets.CallTypeAction;
import solredor.MobileVoip.NonWidgets.CallTypeActionList;
import solredor.MobileVoip.NonWidgets.CallTypeFabButtons;
import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.ContactDataAdapter;
import solredor.MobileVoip.adapters.SpinnerActionAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.AppToneControl;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.PhoneDataControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.DebugSettingsDetailFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

/**
 * Holds the keypad view references and the two long-press flags that make up the star-then-pound
 * gesture; these live as long as the fragment instance, while mCallTypeAdapter and instance are
 * static and shared.
 */
public class DialerFragment extends BaseFragment {

    /**
     * Public no-argument constructor, which the Android fragment framework needs to recreate the
     * fragment; it sets the tab type, body type and title fields inherited from the base fragment
     * and attaches an empty arguments bundle.
     */
    public DialerFragment() {
        m_eTabFragmentType = TabFragmentType.Dialer;
        m_eBodyFragmentType = BodyFragmentType.Dialer;
        mTitle = "Dialer";

        Bundle arguments = new Bundle();
        setArguments(arguments);
    }

    /**
     * Assigned in onCreateView, so it points at the fragment whose view was created most recently.
     */
    public static DialerFragment instance = null;

    private ListView mListViewPredictiveContacts;

    /**
     * Static, so one call-type adapter is shared by every dialer instance; setCallTypeAdapter
     * replaces it, and onCreateView builds it only while it is still null.
     */
    private static SpinnerActionAdapter mCallTypeAdapter;
    private Spinner mCallTypes;
    private boolean fabIsOpen = false;
    private AppToneControl mToneControl = null;
    /**
     * Call type held as a view id, such as R.id.fab_voip_type; every call path overwrites it from
     * mCallTypeFabButtons.getCallType() right before using it, so a value set by setCallType lasts
     * only until the next such read.
     */
    private int m_iSelectedCallType = R.id.fab_voip_type;

    private ImageButton button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, buttonstar, buttonpound,buttondelete;
    private EditText txtnumber;
    /**
     * Armed by a long press on star and consumed by a long press on pound; together with
     * mPoundLongClicked it forms the star-then-pound gesture that opens the debug settings screen.
     */
    private boolean mStarLongClicked;
    /**
     * Armed by a long press on pound that did not complete the gesture; the next long press on
     * star clears it instead of arming mStarLongClicked, so the gesture starts over.
     */
    private boolean mPoundLongClicked;
    private FloatingActionButton fab_call_type_selection;
    private CallTypeFabButtons mCallTypeFabButtons;

    /**
     * Static so callers can get the layout resource without an instance; onCreateView inflates
     * this layout.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_dialer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("VIEW", "Creating Dialer Fragment");
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(getLayoutIds(), container, false);

        // Consumes clicks on the background of the layout
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        instance = this;

        mListViewPredictiveContacts = (ListView) view.findViewById(R.id.predictive_contacts);

        // The predictive list is wired up only when the layout shows it; with it hidden, no click
        // or scroll handler is installed and the search control is not switched to T9 mode.
        if (mListViewPredictiveContacts.getVisibility() == View.VISIBLE) {
            // Switches the shared search control to T9 matching and resets its query to empty
            // before any key has been pressed.
            this.getApp().mPredictiveDataControl.setT9Search(true);
            this.getApp().mPredictiveDataControl.SetSearchQuery("", true);
            mListViewPredictiveContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                  @Override
                                  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                      // Rows are ContactData items: history rows carry one number
                                      // and the last-call flag, while predictive rows come from
                                      // the search control.
                                      ContactData contact = (ContactData) parent.getItemAtPosition(position);
                                      // Read at click time so the permission check below matches
                                      // the type the user has currently picked.
                                      m_iSelectedCallType = mCallTypeFabButtons.getCallType();

                                      if (contact != null) {
                                          ArrayList<String> numbers = contact.getPhoneNumbers();

                                          // Only the first stored number is used; a contact with
                                          // no numbers, a null or empty first number, or a missing
                                          // text field makes the click do nothing.
                                          if (numbers.size() > 0 && numbers.get(0) != null && !(numbers.get(0)).isEmpty() && txtnumber != null) {
                                              boolean bPermissionNeeded = false;
                                              // The number is written into the field before the
                                              // permission check, so even when the call is blocked
                                              // the chosen number stays there for a second attempt
                                              // with the call button.
                                              txtnumber.setText(numbers.get(0));

                                              /// Check if we're allowed to use an VoIP call
                                              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                  // This block only runs from Android 6.0 (API 23),
                                                  // where runtime permissions exist; on older versions
                                                  // bPermissionNeeded stays false and the call
                                                  // proceeds.
                                                  BaseActivity activity = DialerFragment.this.getBaseActivity();
                                                  if (activity != null) {
                                                      // VoIP calls need the microphone; when RECORD_AUDIO
                                                      // is denied an explanation dialog is shown and this
                                                      // click starts no call.
                                                      if (m_iSelectedCallType == R.id.fab_voip_type) {
                                                          if (ActivityCompat.checkSelfPermission(DialerFragment.this.getBaseActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                                                              Log.e("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                                                              // Explain to the user why the permission is needed
                                                              DialerFragment.this.getApp().mUserControl.ShowAlertDialog(DialerFragment.this.getBaseResources().getString(R.string.Permission_Title), DialerFragment.this.getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                                                      new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextOk),
                                                                              new DialogInterface.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                                      BaseActivity activity = DialerFragment.this.getBaseActivity();
                                                                                      // When the system would show a rationale the
                                                                                      // permission can still be requested, so this
                                                                                      // fragment is recorded on the activity as the
                                                                                      // requester before the system prompt; otherwise the
                                                                                      // user is sent to the app info page to grant it
                                                                                      // there.
                                                                                      if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                                                                                          // Display the dialog...
                                                                                          activity.mRequestPermissionsFragment = DialerFragment.this;
                                                                                          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIALER);
                                                                                      } else {
                                                                                          openAppInfoPage();
                                                                                      }
                                                                                  }
                                                                              }),
                                                                      new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextCancel), null));

                                                              // Marks the click as taken over by the dialog, so
                                                              // the block below starts no call; the user has to
                                                              // tap again once access is granted.
                                                              bPermissionNeeded = true;
                                                          }
                                                      }
                                                      // Local access calls go through the phone, so they
                                                      // need CALL_PHONE instead; both checks run, but a
                                                      // call type matches at most one of them.
                                                      if (m_iSelectedCallType == R.id.fab_local_access_type) {
                                                          if (ActivityCompat.checkSelfPermission(DialerFragment.this.getBaseActivity(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                                                              Log.e("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

                                                              // Explain to the user why the permission is needed
                                                              DialerFragment.this.getApp().mUserControl.ShowAlertDialog(DialerFragment.this.getBaseResources().getString(R.string.Permission_Title), DialerFragment.this.getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                                                                      new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextOk),
                                                                              new DialogInterface.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                                      BaseActivity activity = DialerFragment.this.getBaseActivity();

                                                                                      // Same choice as for the microphone: request again
                                                                                      // when a rationale applies, otherwise open the app
                                                                                      // info page.
                                                                                      if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                                                                                          // Display the dialog...
                                                                                          activity.mRequestPermissionsFragment = DialerFragment.this;
                                                                                          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, BaseActivity.PERMISSION_REQUEST_CODE_CALL_PHONE);
                                                                                      } else {
                                                                                          openAppInfoPage();
                                                                                      }
                                                                                  }
                                                                              }),
                                                                      new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextCancel), null));

                                                              bPermissionNeeded = true;
                                                          }
                                                      }
                                                  }
                                              }
                                              // Analytics separates rows from call history,
                                              // flagged by isLastCallPredictive, from rows found
                                              // by the typed search; each click counts as one.
                                              if (!bPermissionNeeded) {
                                                  if (contact.isLastCallPredictive()) {
                                                      mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                              getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LastCalledContact),
                                                              getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                              1L);
                                                  } else {
                                                      mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Dialer),
                                                              getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_PredictiveContact),
                                                              getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                              1L);
                                                  }
                                                  // In debug builds a first number containing this
                                                  // marker sends the push token instead of calling;
                                                  // release builds never take this branch because
                                                  // BuildConfig.DEBUG is false.
                                                  if (BuildConfig.DEBUG && numbers.get(0).contains("#7874#")) {
                                                      SendPushToken();
                                                  } else {
                                                      // The contact name is only passed for display;
                                                      // startCall reads the number from the text field,
                                                      // which was filled above.
                                                      startCall(contact.getName());
                                                  }
                                              }
                                          }
                                      }
                                  }
                              });
            mListViewPredictiveContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    // Acts only once scrolling has fully stopped; posting the
                                    // runnable defers the snap until the list has settled its
                                    // layout.
                                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view != null) {
                                        // Snap the list to the nearest whole row once scrolling stops
                                        view.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int pos = 0;
                                                View childView = mListViewPredictiveContacts.getChildAt(0);
                                                pos = mListViewPredictiveContacts.getFirstVisiblePosition();
                                                // The first visible row is hidden by -getTop()
                                                // pixels; if more than half of it is hidden, snap to
                                                // the next row. Example: rows 120 px high with top
                                                // at -70 give 70 > 60, so pos goes from 3 to 4; at
                                                // top -50 it stays at 3.
                                                if (childView != null && -childView.getTop() > (childView.getHeight() / 2))
                                                    pos = pos + 1;
                                                mListViewPredictiveContacts.smoothScrollToPosition(pos);

                                                // For rows taller than two thirds of the list, the
                                                // smooth scroll is followed 20 ms later by stopping
                                                // any remaining motion and jumping straight to the
                                                // row. Example: row 200 px in a 280 px list gives
                                                // 3000 > 2800, so the jump runs.
                                                if (childView != null && (childView.getHeight() * 15) > (mListViewPredictiveContacts.getHeight() * 10)) {
                                                    // Copied into a final local so the delayed runnable
                                                    // can read it.
                                                    final int RememberPos = pos;
                                                    mListViewPredictiveContacts.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mListViewPredictiveContacts.smoothScrollBy(0, 0);
                                                            mListViewPredictiveContacts.setSelection(RememberPos);

                                                        }
                                                    }, 20);
                                                }
                                            }
                                        });
                                    }
                                }


                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                }
                            }
            );
        }

        txtnumber = (EditText) view.findViewById(R.id.dialpad_edittext);
        // Keeps the system keyboard from opening when the field gains focus; the field takes input
        // only from the keypad, while focus still lets the user place the cursor.
        hideSoftInputMethod(txtnumber);

        boolean debug = BuildConfig.DEBUG;
        // setupCallTypeButton creates mCallTypeFabButtons here, which onResume and every call path
        // read later.
        setupKeypadButtons(view);
        setupCallButton(view);
        setupDeleteButton(view);
        setupCallTypeButton(view);
        setupCloseButton(view);
        // Builds the shared adapter only while no dialer has built it yet; Unknown and null always
        // differ, so setCallTypeAdapter does build it on this call.
        if (mCallTypeAdapter == null) setCallTypeAdapter(getBaseActivity(), IUserAccount.UserState.Unknown, null);

        return view;
    }


    /**
     * Wires each digit key to insert its character at the cursor and request a tone by key number;
     * star and pound use tone numbers 10 and 11, and a long press on zero inserts a plus sign
     * without a tone.
     */
    private void setupKeypadButtons(View view) {
        button1 = (ImageButton) view.findViewById(R.id.imagebutton1);
        // Digit keys turn off the system click sound; star and pound keep the default.
        button1.setSoundEffectsEnabled(false);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("1");
                PlayDTMF(1);
            }
        });

        button2 = (ImageButton) view.findViewById(R.id.imagebutton2);
        button2.setSoundEffectsEnabled(false);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("2");
                PlayDTMF(2);
            }
        });

        button3 = (ImageButton) view.findViewById(R.id.imagebutton3);
        button3.setSoundEffectsEnabled(false);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("3");
                PlayDTMF(3);
            }
        });

        button4 = (ImageButton) view.findViewById(R.id.imagebutton4);
        button4.setSoundEffectsEnabled(false);
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("4");
                PlayDTMF(4);
            }
        });

        button5 = (ImageButton) view.findViewById(R.id.imagebutton5);
        button5.setSoundEffectsEnabled(false);
        button5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("5");
                PlayDTMF(5);
            }
        });

        button6 = (ImageButton) view.findViewById(R.id.imagebutton6);
        button6.setSoundEffectsEnabled(false);
        button6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("6");
                PlayDTMF(6);
            }
        });

        button7 = (ImageButton) view.findViewById(R.id.imagebutton7);
        button7.setSoundEffectsEnabled(false);
        button7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("7");
                PlayDTMF(7);
            }
        });

        button8 = (ImageButton) view.findViewById(R.id.imagebutton8);
        button8.setSoundEffectsEnabled(false);
        button8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("8");
                PlayDTMF(8);
            }
        });

        button9 = (ImageButton) view.findViewById(R.id.imagebutton9);
        button9.setSoundEffectsEnabled(false);
        button9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("9");
                PlayDTMF(9);
            }
        });

        button0 = (ImageButton) view.findViewById(R.id.imagebutton0);
        button0.setSoundEffectsEnabled(false);
        button0.setLongClickable(true);
        button0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("0");
                PlayDTMF(0);
            }
        });
        // Returning true consumes the long press, so the normal click does not also write a zero
        // and the result is a single plus.
        button0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WriteChar("+");
                return true;
            }
        });

        buttonpound = (ImageButton) view.findViewById(R.id.imagebuttonpound);
        buttonpound.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("#");
                PlayDTMF(11);
            }
        });
        // Second half of the star-then-pound gesture: if star was long-pressed first and the user
        // has the test-screen permission, the flag is cleared and the debug settings slide view
        // opens on MainActivity; any other long press on pound arms mPoundLongClicked. Returning
        // true keeps the click from writing a pound sign.
        buttonpound.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(mStarLongClicked && getApp().mPermissionControl.isAllowed(PermissionControl.Permission.display_custom_testscreen))
                {
                    mStarLongClicked = false;
                    // Failures while opening the debug screen are logged and swallowed so the
                    // gesture cannot crash the dialer.
                    try
                    {
                        Activity activity = getBaseActivity();
                        if (activity instanceof MainActivity)
                        {
                            MainActivity mainActivity = (MainActivity)activity;
                            mainActivity.displaySlideView(DebugSettingsDetailFragment.class);
                        }
                    }
                    catch (Throwable e)
                    {
                        Log.e("MobileVoip", "", e);
                    }
                }
                else
                {
                    mPoundLongClicked = true;
                }
                return true;
            }
        });

        buttonstar = (ImageButton) view.findViewById(R.id.imagebuttonstar);
        buttonstar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteChar("*");
                PlayDTMF(10);
            }
        });
        // Long press on star: after a pound long press it clears that flag and arms nothing;
        // otherwise it arms the star flag. Example: star then pound opens the debug screen, while
        // pound, star, pound does not, because the star press only cleared the pound flag.
        buttonstar.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(mPoundLongClicked)
                {
                    mPoundLongClicked = false;
                }
                else
                {
                    mStarLongClicked = true;
                }
                return true;
            }
        });

    }

    /**
     * Handles the main call button: refreshes the call type, runs the same permission checks as a
     * list click, then runs a debug action or starts a call with the typed number.
     */
    private void setupCallButton( View view ) {
        FloatingActionButton fabStartCall = (FloatingActionButton) view.findViewById(R.id.fab_start_call);
        fabStartCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both permission checks below also require Android 6.0 or later; on older
                // versions the dialog never appears and the call goes straight through.
                boolean bPermissionNeeded = false;
                m_iSelectedCallType = mCallTypeFabButtons.getCallType();

                /// Check if we're allowed to use an VoIP call
                if (m_iSelectedCallType == R.id.fab_voip_type && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    BaseActivity activity = getBaseActivity();
                    if (activity != null) {
                        if (ActivityCompat.checkSelfPermission(DialerFragment.this.getBaseActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                            Log.e("PERMISSION", "[" + getClass().getName() + "] onClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");

                            // Explain to the user why the permission is needed
                            DialerFragment.this.getApp().mUserControl.ShowAlertDialog(DialerFragment.this.getBaseResources().getString(R.string.Permission_Title), DialerFragment.this.getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                                    new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextOk),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    BaseActivity activity = DialerFragment.this.getBaseActivity();
                                                    if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                                                        // Display the dialog...
                                                        activity.mRequestPermissionsFragment = DialerFragment.this;
                                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, BaseActivity.PERMISSION_REQUEST_CODE_RECORD_AUDIO_DIALER);
                                                    } else {
                                                        openAppInfoPage();
                                                    }
                                                }
                                            }),
                                    new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextCancel), null));

                            // Stops this click here; the typed number stays in the field for a
                            // retry after the user grants access.
                            bPermissionNeeded = true;
                        }
                    }
                }
                if (m_iSelectedCallType == R.id.fab_local_access_type && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    BaseActivity activity = getBaseActivity();
                    if (activity != null) {
                        if (ActivityCompat.checkSelfPermission(DialerFragment.this.getBaseActivity(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                            Log.e("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");

                            // Explain to the user why the permission is needed
                            DialerFragment.this.getApp().mUserControl.ShowAlertDialog(DialerFragment.this.getBaseResources().getString(R.string.Permission_Title), DialerFragment.this.getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
                                    new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextOk),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    BaseActivity activity = DialerFragment.this.getBaseActivity();

                                                    if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                                                        // Display the dialog...
                                                        activity.mRequestPermissionsFragment = DialerFragment.this;
                                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, BaseActivity.PERMISSION_REQUEST_CODE_CALL_PHONE);
                                                    } else {
                                                        openAppInfoPage();
                                                    }
                                                }
                                            }),
                                    new UserControl.Alert.Button(DialerFragment.this.getResources().getString(R.string.Global_ButtonTextCancel), null));

                            bPermissionNeeded = true;
                        }
                    }
                }
                // Only a non-empty field leads to any action; with no text the button does
                // nothing.
                if (!bPermissionNeeded) {
                    Editable number = txtnumber.getText();

                    if (number != null && !number.toString().isEmpty()) {
                        // Debug builds treat two marker codes specially: one sends the push token,
                        // the other fetches this device's FCM token and sends a test push message
                        // to it; release builds always fall through to a normal call.
                        if (BuildConfig.DEBUG && number.toString().contains("#7874#")) {
                            SendPushToken();
                        } else if (BuildConfig.DEBUG && number.toString().contains("#7363#")) {
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    // If the token fetch fails, no message is sent and nothing is
                                    // shown to the user.
                                    if (!task.isSuccessful()) {
                                        return;
                                    }
                                    String token = task.getResult();
                                    SendPushMessage(token, false);
                                }
                            });
                        } else {
                            // The phone contacts are searched only to get a display name; an
                            // unknown number gives a null name and is still called.
                            ContactData contact = getApp().mPhoneDataControl.getContactByPhoneNumber(number.toString());
                            startCall(contact != null ? contact.getName() : null);
                        }
                    }
                }
            }
        });
    }

    private void setupCloseButton( View view ) {
        FloatingActionButton fabCloseDialpad = (FloatingActionButton) view.findViewById(R.id.fab_close_dialpad);
        fabCloseDialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the pad goes through the activity's back handling, so it acts like
                // pressing back.
                DialerFragment.this.getActivity().onBackPressed();
            }
        });
    }

    /**
     * The fab opens the call type picker; CallTypeFabButtons receives this fragment and the view
     * and builds the type buttons and bottom sheet that getCallType reads from.
     */
    private void setupCallTypeButton( View view ) {
        fab_call_type_selection = (FloatingActionButton) view.findViewById(R.id.fab_select_call_type);
        fab_call_type_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallTypeFabButtons.showCallType();
            }
        });

        // Created during onCreateView so it exists before onResume calls getCallType; reading it
        // before the view is created would hit a null field.
        mCallTypeFabButtons = new CallTypeFabButtons( this );
        mCallTypeFabButtons.setupCallTypeButton(view);
        mCallTypeFabButtons.setupBottomSheet(view);
    }

    private void setupDeleteButton( View view ) {
        buttondelete = (ImageButton) view.findViewById(R.id.imagebuttondelete);

        View.OnClickListener onClickDelete = new View.OnClickListener() {
            public void onClick(View v) {
                DeleteChar();
            }
        };

        // A long press clears the whole number; the query becomes empty and the refresh switches
        // the list back to recent calls.
        View.OnLongClickListener onLongClickDelete = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                txtnumber.setText("");
                getApp().mPredictiveDataControl.SetSearchQuery(txtnumber.getText().toString().replaceAll("[^0-9,+]", ""), true);
                updateContactView(false);
                return true;
            }
        };

        buttondelete.setOnClickListener(onClickDelete);
        buttondelete.setOnLongClickListener(onLongClickDelete);
        // Tints the backspace icon with its own color resource.
        buttondelete.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ButtonBackspace));
    }

    /**
     * Stops the soft keyboard from opening for the field while keeping it focusable for cursor
     * placement. From API 21 the public setter is used; older versions hide the keyboard at window
     * level and call the setter by reflection under that version's name, and versions below API 14
     * or a missing method fall back to TYPE_NULL input.
     */
    private void hideSoftInputMethod(EditText editText) {
        if (Build.VERSION.SDK_INT >= 21) {
            editText.setShowSoftInputOnFocus(false);
            // The early return skips the window-level setting on newer versions; onResume sets
            // that mode anyway.
            return;
        }
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        String methodName = null;
        if (Build.VERSION.SDK_INT >= 16) {
            // Jelly Bean
            methodName = "setShowSoftInputOnFocus";
        } else if (Build.VERSION.SDK_INT >= 14) {
            // Ice Cream Sandwich
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName == null) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Class<EditText> cls = EditText.class;
            Method setShowSoftInputOnFocus;
            try {
                setShowSoftInputOnFocus = cls.getMethod(methodName, Boolean.TYPE);
                // setAccessible covers a method that is not public on that version; other
                // reflection failures are only printed and leave the field unchanged.
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, Boolean.FALSE);
            } catch (NoSuchMethodException e) {
                editText.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return;
    }

    /**
     * Runs on a worker thread because fetching the Firebase token can block. A null or empty token
     * falls back to the one saved in general settings under PushToken. The toast and the store
     * into UserAccount run under the shared CLock, released in finally even when the store throws.
     */
    private void SendPushToken() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token == null || token.isEmpty()) {
                        token = getApp().mConfigurationControl.GetGeneralSetting("PushToken", "");
                    }
                    String pkgName = getContext().getPackageName();

                    CLock.getInstance().myLock();
                    try {
                        getApp().mUserControl.PopupToast("Send PushToken", token, Toast.LENGTH_LONG, Gravity.CENTER);
                        UserAccount.getInstance().SetPushToken(token,pkgName,0);
                    } catch (Exception e) {
                        Log.d("PUSHTOKEN", "Unable to Store the PushToken");
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                } catch (Exception ex) {
                    Log.e("PUSHTOKEN", "Unable to get TOKEN -> exception: " + ex.toString());
                }
            }
        });
        thread.start();
    }

    /**
     * Posts one data message to the FCM HTTP send endpoint on a worker thread, addressed to the
     * given token, or to the default registration string when the token is null or empty. The
     * branded flag picks which server key goes into the Authorization header; the only caller here
     * passes false.
     */
    private void SendPushMessage(String token, boolean branded) {
        String registrationToken = "YOUR_FCM_REGISTRATION_TOKEN";
        if (token != null && !token.isEmpty()) {
            registrationToken = token;
        }
        final String API_KEY;
        if (branded) {
            API_KEY = "YOUR_FCM_SERVER_KEY_BRANDED";
        } else {
            API_KEY = "YOUR_FCM_SERVER_KEY";
        }
        final String apiKey = API_KEY;
        final String recipient = registrationToken;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    // 1. URL
                    URL url = new URL("https://fcm.googleapis.com/fcm/send");
                    // 2. Open connection
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // 3. Specify POST method
                    urlConnection.setRequestMethod("POST");
                    // 4. Set the headers
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("Authorization", "key=" + apiKey);

                    // setDoOutput must be set before getOutputStream so the connection sends a
                    // request body.
                    urlConnection.setDoOutput(true);

                    // 5. Send the JSON data as the POST request body
                    JSONObject obj = new JSONObject("{\"to\":\"" + recipient + "\",\"data\":{\"viewtype\": 51}}");
                    OutputStreamWriter out = new OutputStreamWriter(
                            urlConnection.getOutputStream());
                    out.write(obj.toString());
                    out.close();
                    // getResponseCode completes the request; for a status of 400 or above
                    // getInputStream throws, and the catch below logs it.
                    int responseCode = urlConnection.getResponseCode();


                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer response = new StringBuffer();

                    String inputLine;
                    // The response body is read to the end, while only the status code is logged.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    // print result
                    Log.d("GCM getResponseCode:", new Integer(responseCode).toString());



                } catch (Exception ex) {
                    Log.e("SENDPUSH", "Unable to send push message -> exception: " + ex.toString());
                } finally {
                    // disconnect runs in finally so the connection is released on success and on
                    // any failure.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    void PlayDTMF(int iToneType) {
        boolean debug = BuildConfig.DEBUG;
    }

    void StopDTMF(StopTone stopTone) {
        boolean debug = BuildConfig.DEBUG;
    }


    private class StopTone extends TimerTask
    {
        public void run()
        {
            StopDTMF(this);
        }
    }

    /**
     * Restores the number and cursor position kept by the communication control, which outlive
     * this view, then refreshes the list and the page and keeps the keyboard hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reads mCallTypeFabButtons, so onCreateView must have run first.
        m_iSelectedCallType = mCallTypeFabButtons.getCallType();
        String sPhoneNumber = getApp().mCommunicationControl.GetSelectedPhoneNumber();
        int iCursorPosition = getApp().mCommunicationControl.GetPositionInPhoneNumber();
        // A null number leaves the field as it is and only refreshes the list; an empty string
        // clears the field and brings back recent calls.
        if (sPhoneNumber != null) {
            txtnumber.setText(sPhoneNumber);
            getApp().mPredictiveDataControl.SetSearchQuery(sPhoneNumber.replaceAll("[^0-9,+]", ""), true);
            Log.d("DIALER", "[" + getClass().getName() + "] > onResume() -> updateContactView() clearList: " + (sPhoneNumber.length() == 0));
            updateContactView(false);
            // A stored position past the end is clamped. Example: position 10 with a seven-digit
            // number puts the cursor at 7; a position of 0 leaves the cursor where setText put it.
            if (iCursorPosition > 0) {
                if (txtnumber.getText().length() < iCursorPosition) {
                    iCursorPosition = txtnumber.getText().length();
                }
                txtnumber.setSelection(iCursorPosition);
            }
        } else {
            updateContactView(false);
        }

        refreshPage(true);

        // Keeps the keyboard hidden while the dialer is on screen; onPause puts back the
        // unspecified mode for other screens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onPause() {
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // Dropping focus makes the next key press append at the end, because WriteChar moves the
        // cursor there when the field is unfocused.
        txtnumber.clearFocus();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Closes the call type picker if it is open so it does not outlive the fragment.
        if (mCallTypeFabButtons != null) mCallTypeFabButtons.dismissCallType();
        super.onDestroy();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        // The base class registers its own receivers first; the filter-changed and
        // call-log-changed events below refresh the contact list.
        super.registerBroadcastReceivers(broadcastSubscription);

        Log.v("FRAGMENT", "[DailerFragment] - registerBroadcastReceivers: Register receivers");

        broadcastSubscription.Add("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                intent.getIntExtra( "solredor.MobileVoip.Value.SELECTED_CALLTYPE", R.id.fab_voip_type );
            }
        });

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", IUserAccount.UserState.Unknown.getId()));
                IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", IUserAccount.UserState.Unknown.getId()));
            }
        });

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                Log.d("DIALER", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_DIALER_CONTACT_FILTER_CHANGED -> call updateContactView()");
                // Refreshes only while the predictive list is shown; refreshPage also runs only
                // while the number field has focus.
                if ((mListViewPredictiveContacts != null) && (mListViewPredictiveContacts.getVisibility() == View.VISIBLE)) {
                    updateContactView(false);
                    if (txtnumber.hasFocus()) {
                        refreshPage(true);
                    }
                }
            }
        });

        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                /// Update our Contact view screen here
                Log.d("CALLLOG","DIALER -> Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");

                // Call log changes can alter the recent-calls list, so it is rebuilt here without
                // a visibility check; updateContent itself skips a list that is GONE.
                updateContactView(false);
            }
        });
    }

    /**
     * Inserts a character at the cursor, or replaces the selected range with it, then puts the
     * cursor just past it and updates the search. Example: 123 with the cursor at 1 and key 4
     * gives 1423 with the cursor at 2; 12345 with 1 to 3 selected and key 9 gives 1945 with the
     * cursor at 2.
     */
    private void WriteChar(String sChar) {
        if (sChar != null && !sChar.isEmpty()) {
            // Put the cursor on the last char if not already active in editor
            if (!txtnumber.hasFocus()) {
                txtnumber.setSelection(txtnumber.length());
            }

            int iCursorStart = txtnumber.getSelectionStart();
            int iCursorStop = txtnumber.getSelectionEnd();

            if( iCursorStart == iCursorStop ) {
                StringBuilder sBuilder = new StringBuilder(txtnumber.getText().toString());
                sBuilder.insert(iCursorStart, sChar);
                txtnumber.setText(sBuilder);
                txtnumber.setSelection(iCursorStart+1);

                if ((mListViewPredictiveContacts != null) && (mListViewPredictiveContacts.getVisibility() == View.VISIBLE)) {
                    // The query keeps only digits, commas and plus signs, so star and pound never
                    // affect matching. Example: +31*2# becomes +312.
                    getApp().mPredictiveDataControl.SetSearchQuery(txtnumber.getText().toString().replaceAll("[^0-9,+]", ""), true);
                    getApp().mPredictiveDataControl.findContacts();
                }
            } else if (iCursorStart >= 0 && iCursorStop >= 0) {
                StringBuilder sBuilder = new StringBuilder(txtnumber.getText().toString());
                // A selection is replaced only when it lies inside the text; getSelectionStart
                // returns -1 without a selection, which the check above already rules out.
                if ( sBuilder.length() > 0 && iCursorStart < sBuilder.length() && iCursorStop <= sBuilder.length() ) {
                    sBuilder.replace(iCursorStart, iCursorStop, sChar);
                    txtnumber.setText(sBuilder);
                    txtnumber.setSelection(iCursorStart + 1);

                    // Unlike the insert path, this one updates the query and list even when the
                    // predictive list is hidden, and refreshes through updateContactView instead
                    // of findContacts.
                    getApp().mPredictiveDataControl.SetSearchQuery(txtnumber.getText().toString().replaceAll("[^0-9,+]", ""), true);
                    updateContactView(false);
                }
            }
        }
    }

    /**
     * Deletes the selected range, or the one character before the cursor when nothing is selected;
     * without focus the cursor counts as at the end. Example: unfocused 1234 gives start 3 and
     * stop 4, leaving 123 with the cursor at 3.
     */
    private void DeleteChar() {
        int iCursorStart = 0;
        int iCursorStop = 0;

        // Without focus in the editor, delete from the end of the number
        if (txtnumber.hasFocus()) {
            iCursorStart = txtnumber.getSelectionStart();
            iCursorStop = txtnumber.getSelectionEnd();
        } else {
            iCursorStart = txtnumber.getText().length();
            iCursorStop = txtnumber.getText().length();
        }

        // A collapsed cursor becomes a one-character range ending at the cursor; on an empty field
        // or with the cursor at 0 the start turns into -1 and the check below changes nothing.
        if( iCursorStart == iCursorStop ) {
            iCursorStart--;
        }

        if( iCursorStart >= 0 && iCursorStop >= 0 ) {
            StringBuilder sBuilder = new StringBuilder(txtnumber.getText().toString());
            if( sBuilder.length() > 0 && iCursorStart < sBuilder.length() && iCursorStop <= sBuilder.length() ) {
                sBuilder.replace(iCursorStart, iCursorStop, "");
                txtnumber.setText(sBuilder);
                txtnumber.setSelection( iCursorStart );

                if ((mListViewPredictiveContacts != null) && (mListViewPredictiveContacts.getVisibility() == View.VISIBLE)) {
                    getApp().mPredictiveDataControl.SetSearchQuery(txtnumber.getText().toString().replaceAll("[^0-9,+]", ""), true);
                    getApp().mPredictiveDataControl.findContacts();
                }
            }
        }
    }

    /**
     * Reads the current contact view mode and rebuilds the list while holding CLock, so the
     * rebuild does not overlap other code taking the same lock; the lock is released in finally
     * even if the rebuild throws.
     */
    private void updateContactView(boolean clearList) {
        Log.d("DIALER","[" + getClass().getName() + "] > updateContactView() -> clearList: " + clearList);

        CLock.getInstance().myLock();
        try {
            PhoneDataControl.EContactView contentView = getApp().mPredictiveDataControl.getContactView();
            updateContent(contentView, clearList);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Chooses the list contents: with text typed it shows predictive matches, otherwise recent
     * calls, only the latest distinct one on phones and all of them on tablets. clearList just
     * detaches the adapter; every caller in this class passes false.
     */
    private void updateContent(PhoneDataControl.EContactView contentView,boolean clearList) {
        Log.d("DIALER","[" + getClass().getName() + "] > updateContent() -> contentView: " + contentView + ", clearList: " + clearList);

        if(clearList) {
            mListViewPredictiveContacts.setAdapter(null);
            return;
        }

        // Only update when the list is shown
        if( mListViewPredictiveContacts.getVisibility() != View.GONE)
        {
            // An INVISIBLE list still counts as shown here; only GONE skips the rebuild.
            ContactData[] contacts = null;
            ArrayList<ContactData> lastCalled = new ArrayList<ContactData>();
            boolean predictive = false;

            // Get predictive contacts
            if (txtnumber.getText().toString() != null && !txtnumber.getText().toString().isEmpty()) {
                predictive = true;
                // When text is typed but no matches are available, contacts stays null and
                // lastCalled stays empty, so the list ends up empty instead of showing recent
                // calls.
                if (getApp().mPredictiveDataControl.contactsAvailable()) {
                    contacts = getApp().mPredictiveDataControl.getContacts();
                }
            }
            // Get the last called numbers (only the most recent one on phones)
            if (!predictive) {
                // Reached only with an empty field, so history is shown exactly when nothing has
                // been typed.
                Log.d("DIALER","[" + getClass().getName() + "] > updateContent() -> getApp().mPhoneDataControl.GetHistorySequenceCalls()");

                ArrayList<PhoneDataControl.HistorySequenceCallElement> alHistory = getApp().mPhoneDataControl.GetHistorySequenceCalls();
                if (alHistory != null && alHistory.size() > 0) {
                    // Duplicates are dropped by contact name before the loop, so each person
                    // appears once, at their first position in the history.
                    ArrayList<PhoneDataControl.HistorySequenceCallElement> uniqueList = removeDuplicateWithOrder(alHistory);
                    int size = uniqueList.size();

                    for (int i = 0; i < size; i++) {
                        // Entries without a number are skipped; on phones the loop stops after the
                        // first entry that passes this test.
                        if (uniqueList.get(i).mNumber != null && !uniqueList.get(i).mNumber.isEmpty()) {
                            ContactData contact = new ContactData();
                            contact.setName(uniqueList.get(i).mName);
                            contact.setPhoneNumber(uniqueList.get(i).mNumber);
                            // Marks the row as coming from history, which the click handler uses
                            // to pick the analytics event.
                            contact.setIsLastCallPredictive(true);

                            contact.setTime(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(uniqueList.get(i).mMaxDate.getTime()));
                            contact.setPicture(uniqueList.get(i).mAvatar);

                            lastCalled.add(contact);
                            if (!getResources().getBoolean(R.bool.isTablet)) {
                                break;
                            }
                        }
                    }
                }
            }

            ContactDataAdapter adapter = null;
            if (contacts != null) {
                // The last argument tells the adapter whether the rows are predictive matches
                // (true) or history rows (false).
                adapter = new ContactDataAdapter(contentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item, Arrays.asList(contacts), true);
                mListViewPredictiveContacts.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ContactDataAdapter(contentView, getApp(), R.layout.listview_row_dialer_predictivecontact_item, lastCalled, false);
                mListViewPredictiveContacts.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            // If the cursor is collapsed at the end of the text, focus is dropped so key presses
            // keep appending and delete keeps removing the last character.
            if (txtnumber.getSelectionStart() == txtnumber.getSelectionEnd() && txtnumber.getText().length() == txtnumber.getSelectionStart()) {
                txtnumber.clearFocus();
            }
        }
    }

    /**
     * Keeps the first element for each name and drops later ones, preserving order. Example: A
     * 111, B 222, A 333 gives A 111, B 222. Entries are keyed by name only, so different numbers
     * under one name collapse, and all null names share one key because HashMap accepts a null
     * key.
     */
    private ArrayList<PhoneDataControl.HistorySequenceCallElement> removeDuplicateWithOrder(ArrayList<PhoneDataControl.HistorySequenceCallElement> arlList) {
        ArrayList<PhoneDataControl.HistorySequenceCallElement> newList = new ArrayList<PhoneDataControl.HistorySequenceCallElement>();
        Map<String, PhoneDataControl.HistorySequenceCallElement> map = new HashMap<String, PhoneDataControl.HistorySequenceCallElement>();

        // Traverse through the first list
        for (PhoneDataControl.HistorySequenceCallElement element : arlList) {

            // If no element with this name was seen yet
            // then add it
            if (!map.containsKey(element.mName)) {
                map.put(element.mName, element);
                newList.add(element);
            }
        }

        // return the new list
        return newList;
    }

    /**
     * Rebuilds the shared adapter only when the user state changed. Actions come from
     * CallTypeActionList; when that list is empty a single placeholder action carrying the
     * not-logged-in text is added, so the adapter always has at least one entry.
     */
    public static void setCallTypeAdapter( BaseActivity activity, IUserAccount.UserState eCurrentState, IUserAccount.UserState ePreviousState ) {
        if( ePreviousState != eCurrentState ) {
            final ArrayList<CallTypeAction> callTypes = CallTypeActionList.getInstance().getActions(activity, true);
            if (callTypes.size() <= 0) {
                callTypes.add(new CallTypeAction(null, 0, activity.getString(R.string.not_loggedin_possible_call_types), null, null));
            }
            mCallTypeAdapter = new SpinnerActionAdapter(activity, android.R.layout.simple_spinner_item, callTypes);
        }
    }

    /**
     * Stores a type picked elsewhere; startCall and the click handlers re-read the type from
     * mCallTypeFabButtons and replace this value.
     */
    public void setCallType(int id) {
        Log.d("DIALER","[saveCallType] > type: " + id);
        m_iSelectedCallType = id;
    }

    /**
     * Starts a call only when the user state is LoggedOn; otherwise it shows the login popup and
     * keeps the number. The name is for display; the number always comes from the text field.
     */
    private void startCall(String sName) {
        Log.d("DIALER","[" + getClass().getName() + "] > ########## startCall() -> " + sName);

        if (((MobileVoipApplication)getBaseActivity().getApplication()).mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
            Editable number = txtnumber.getText();

            m_iSelectedCallType = mCallTypeFabButtons.getCallType();
            CallControl.getInstance().startCall("Dialer", m_iSelectedCallType, number.toString(), sName, getBaseActivity());

            // For SMS, top-up and local access the number is cleared from the field and from the
            // communication control, with the stored cursor set to 0, so onResume will not restore
            // it; a VoIP call keeps the number.
            switch (m_iSelectedCallType) {
                case R.id.fab_sms_type:
                case R.id.fab_topup_type:
                case R.id.fab_local_access_type:
                    /// Clear number
                    MobileVoipApplication.instance.mCommunicationControl.SetSelectedPhoneNumber("", null);
                    MobileVoipApplication.instance.mCommunicationControl.SetPositionInPhoneNumber(0);
                    txtnumber.setText("");
                    break;
            }
        }
        else
        {
            // Not logged on -> ask the user to log in
            this.showLoginPopup();
        }
    }

    /**
     * Public entry that calls the typed number, looking up a contact name for it; an empty field
     * does nothing.
     */
    public void startCall() {
        Editable number = txtnumber.getText();
        if (number != null && !number.toString().isEmpty()) {
            ContactData contact = getApp().mPhoneDataControl.getContactByPhoneNumber(number.toString());
            startCall(contact != null ? contact.getName() : null);
        }
    }

    /**
     * Public hook that rebuilds the list from the current query or, with an empty field, from the
     * call history.
     */
    public void refreshContacts() {
        updateContactView(false);
    }
}
