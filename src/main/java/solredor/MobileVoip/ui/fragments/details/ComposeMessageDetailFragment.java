/*
 * Implements a compose-and-history screen for text messages, where recipients are entered as
 * contact tokens and the conversation with them is listed underneath. Typing in the recipient
 * field drives the app's contact search and rebuilds the suggestion adapter. Adding or removing
 * tokens reloads the history for a single recipient. A broadcast after numbers are loaded rebuilds
 * the date-sorted message list from all conversations matching the recipients. Sending checks
 * logon state, permission, message text and recipients in that order, falling back to raw typed
 * text when no token exists. Draft text and recipients are saved into the arguments bundle on
 * pause and read back on the next create.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.CommunicationControl;
import solredor.MobileVoip.controls.SmsStorage;
import solredor.MobileVoip.controls.SmsThreads;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.main.ContainerFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import shared.Data.ContactData;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PhoneAddress;
import shared.MobileVoip.VCCBError;

/**
 * Detail fragment that owns the recipient token field, message field, counter and history list,
 * and receives token add and remove callbacks from the recipient field itself.
 */
public class ComposeMessageDetailFragment extends BaseDetailFragment implements TokenCompleteTextView.TokenListener<CommunicationControl.ContactNumber> {

    /**
     * Static, so one result object is shared by every instance; updateSmsCounter fills it through
     * SmsInfo and reads it back between the CLock lock and unlock calls.
     */
    private final static CommunicationControl.SmsInfo sSmsInfo = new CommunicationControl.SmsInfo();
    /**
     * Length limit currently installed on the message field; starting at 0 means the first counter
     * update installs a filter unless the reported maximum is also 0.
     */
    private int                     mMaxSmsCharacters   = 0;
    /**
     * True on screens of TV density or lower, where the window pans over the keyboard instead of
     * using the unspecified soft input mode.
     */
    private boolean                 mUsePanSoftInputMode = false;
    /**
     * Comma-separated phone numbers restored from the bundle, only taken when the bundle's "new"
     * flag is true.
     */
    private String                  mSavedRecipients    = null;
    private String                  mSavedMessage       = null;
    /**
     * Set on the first send and kept afterwards; passed to getSmsHistory only when more than one
     * number is queried.
     */
    private Date                    mRecipientSendDate;
    private ListView                mListViewMessages;
    private ContactsTextView        mEditTextRecipients;
    private EditText                mEditTextMessage;
    private TextView                mTextViewCounter;
    private ImageButton             mButtonSend;
    /**
     * Last loaded history, replaced by updateView or by the number-loaded broadcast and shown
     * through fillView.
     */
    private ArrayList<SmsStorage.Sms> mMessageHistory;

    /**
     * Guarantees an arguments bundle exists so onPause can write the draft into it and onCreate
     * can read it when there is no saved instance state.
     */
    public ComposeMessageDetailFragment() {
        mTitle = "Compose Message";
        if (getArguments() == null) setArguments(new Bundle());
    }

    /**
     * Static so callers can get the layout without an instance; onCreateView inflates the same
     * resource.
     */
    public static int getLayoutIds() {

        return R.layout.detail_fragment_compose_message;
    }

    /**
     * Restores the draft before the view exists; onCreateView then turns the stored numbers into
     * tokens and refills the message text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With no saved instance state the arguments bundle is used, which onPause fills and a
        // caller may preset with "new", "number" and "msg".
        if (savedInstanceState == null) savedInstanceState = getArguments();

        if (savedInstanceState != null) {

            // Recipients are read only when "new" is true, while the message text is read whenever
            // present.
            if (savedInstanceState.getBoolean("new"))
                mSavedRecipients = savedInstanceState.getString("number");

            mSavedMessage = savedInstanceState.getString("msg");
        }
    }

    /**
     * Builds the view, wires the listeners and restores the saved draft; listeners are attached
     * before restoring so restoring the text fires the counter update.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {

        Log.d("VIEW", "Creating ComposeMessage Fragment");

        // Clears any search left over from another screen so the recipient suggestions start
        // unfiltered.
        getApp().mMessageDataControl.setT9Search(false);
        getApp().mMessageDataControl.SetSearchQuery("");

        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutIds(), container, false);

        // DENSITY_TV is 213 dpi, so for example a 160 dpi screen uses pan mode and a 320 dpi
        // screen does not.
        mUsePanSoftInputMode = getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_TV;

        // First find the Listview GUI Control:
        mListViewMessages = (ListView) view.findViewById(R.id.layout_history_sms_listview_sms);
        mEditTextRecipients = (ContactsTextView) view.findViewById(R.id.layout_history_sms_edittext_recipient);
        mEditTextMessage = (EditText) view.findViewById(R.id.layout_history_sms_edittext_text);
        mTextViewCounter = (TextView) view.findViewById(R.id.layout_history_sms_textview_counter);

        // Tokens are separated by commas, which the search watcher below relies on when it cuts
        // out the part being typed.
        mEditTextRecipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        mEditTextRecipients.allowCollapse(false);
        mEditTextRecipients.allowDuplicates(false);
        // Feeds the text after the last separator into the contact search so suggestions follow
        // what is being typed for the current recipient.
        mEditTextRecipients.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String sSearchQuery = s.toString();
                // Skips the comma and the space after it: for "Ann, Bo" the last comma is at 3, so
                // the query starts at 5 and becomes "Bo"; with no comma the whole text is the
                // query.
                int   iLastIndex    = sSearchQuery.lastIndexOf(',');

                // Make sure there is any commas found:
                if (iLastIndex == -1)
                    iLastIndex = 0;
                else
                    iLastIndex = iLastIndex + 2;

                // Be sure search string is a substring:
                if (iLastIndex <= sSearchQuery.length()) {

                    sSearchQuery = sSearchQuery.substring(iLastIndex, sSearchQuery.length());
                }

                // An empty query leaves the search and the suggestion list as they were.
                if (sSearchQuery != null && !sSearchQuery.isEmpty()) {

                    getApp().mMessageDataControl.SetSearchQuery(sSearchQuery, true);

                    updateContactList();
                }
            }
        });
        // Any focus change on the recipient field makes all three inputs visible again, undoing
        // what onKeyboardVisibilityChanged may have hidden, and reloads the history.
        mEditTextRecipients.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                mEditTextMessage.setVisibility(View.VISIBLE);
                mTextViewCounter.setVisibility(View.VISIBLE);
                mEditTextRecipients.setVisibility(View.VISIBLE);

                Log.d("MESSAGE", "[" + getClass().getName() + "] > onFocusChange() -> hasFocus: " + hasFocus);

                updateView();
            }
        });
        mEditTextRecipients.setTokenListener(this);
        // Sets the window's soft input mode whenever the message field gains or loses focus; both
        // branches choose by mUsePanSoftInputMode only, so focus direction does not change the
        // result.
        mEditTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                mEditTextMessage.setVisibility(View.VISIBLE);
                mTextViewCounter.setVisibility(View.VISIBLE);
                mEditTextRecipients.setVisibility(View.VISIBLE);
                if (hasFocus) {
                    if (mUsePanSoftInputMode) {
                        Log.d("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        Log.d("SoftInputMode", "Setting unspecified (focus)");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                } else {
                    if (mUsePanSoftInputMode) {
                        Log.d("SoftInputMode", "Setting pan");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    } else {
                        Log.d("SoftInputMode", "Setting unspecified");
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                    }
                }
            }
        });
        // Every edit of the message recomputes the remaining characters and part count.
        mEditTextMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                updateSmsCounter();
            }
        });
        // The send button runs the full send checks; the analytics event is sent after each click
        // whatever the send outcome was.
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.layout_history_sms_button_send);

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                sendMessage();

                mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Messages),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendMessage),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        });
        // Together these keep the list pinned to the newest message at the bottom as the adapter
        // grows.
        mListViewMessages.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mListViewMessages.setStackFromBottom(true);

        // Rebuilds tokens from the saved number list, showing each as its contact name when the
        // number resolves to a contact.
        if (mSavedRecipients != null && !mSavedRecipients.isEmpty()) {

            mEditTextRecipients.clear();

            if (mSavedRecipients != null && !mSavedRecipients.isEmpty()) {

                // The saved list ends in a comma, as in "123,456,"; split drops the trailing empty
                // entry, giving two numbers.
                String[] phoneNumbers = mSavedRecipients.split(",");
                for (String phoneNumber : phoneNumbers) {

                    // Resolve contact name
                    String name = getContactName(phoneNumber);

                    addRecipient(name, phoneNumber);
                }
            }
        }
        // Setting the text fires the message watcher, so the counter and length filter are set up
        // at once.
        if (mSavedMessage != null && !mSavedMessage.isEmpty()) {

            mEditTextMessage.setText(mSavedMessage);
        }
        return view;
    }

    /**
     * Walks up the parent chain to the nearest ContainerFragment and only reacts when it is
     * visible; returns that visibility, or false when no such parent exists.
     */
    @Override
    public boolean onKeyboardVisibilityChanged(boolean isVisible) {

        boolean           bFound                  = false;
        Fragment          parentPagerFragment = getParentFragment();

        if (parentPagerFragment != null) {

            do {

                if (parentPagerFragment instanceof ContainerFragment) {

                    bFound = ((ContainerFragment) parentPagerFragment).getVisibility();
                    break;
                }
                parentPagerFragment = parentPagerFragment.getParentFragment();
            } while (parentPagerFragment != null);
        }

        if (bFound) {

            // The physical display height decides whether the small-screen layout hiding applies.
            Display d = getActivity().getWindowManager().getDefaultDisplay();
            Point   p = new Point();
            int     screenHeight;

            d.getSize(p);
            screenHeight = p.y;

            // Keyboard hidden: the footer comes back and, on small screens, all inputs are shown
            // again.
            if (!isVisible) {

                m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.VISIBLE);
                if (screenHeight <= (int) getResources().getDimension(R.dimen.small_screen_height)) {

                    mEditTextMessage.setVisibility(View.VISIBLE);
                    mTextViewCounter.setVisibility(View.VISIBLE);
                    mEditTextRecipients.setVisibility(View.VISIBLE);
                }
            }
            else {

                // Keyboard shown: the footer is hidden and on small screens only the focused input
                // keeps its space, so the recipient field hides the message and counter, and the
                // message field hides the recipient field.
                if (mEditTextRecipients.hasFocus()) {

                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.GONE);
                    if (screenHeight <= (int) getResources().getDimension(R.dimen.small_screen_height)) {

                        mEditTextMessage.setVisibility(View.GONE);
                        mTextViewCounter.setVisibility(View.GONE);
                    }
                }
                else if (mEditTextMessage.hasFocus()) {

                    if (screenHeight <= (int) getResources().getDimension(R.dimen.small_screen_height))
                        mEditTextRecipients.setVisibility(View.GONE);

                    m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.GONE);
                }
            }
        }

        return bFound;
    }

    /**
     * Writes the same draft keys as onPause so onCreate can restore from either source.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        saveFragmentStates(outState);
    }

    /**
     * Subscribes three handlers by broadcast id before the base class adds its own.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {

        // Rebuilds the message history from all loaded conversations that match the current
        // recipients, ordered by date.
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.SMSBNR_LOADED", new MobileApplicationBroadcastReceiver.IntentReceiver() {

            public void receive(Intent intent) {

                String                    uniquenr   = "";
                ArrayList<SmsThreads.Conversation>              conversations = null;
                ArrayList<PhoneAddress>   numbers    = new ArrayList<>();

                Log.d("MESSAGE", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_SMSBNR_LOADED ");

                // The filter comes from tokens when there are any, otherwise from the raw typed
                // text.
                if (hasRecipient()) {

                    ArrayList<CommunicationControl.ContactNumber> recipients = getRecipients();

                    for (CommunicationControl.ContactNumber cn : recipients) {

                        // Only a number equal to the one added just before is skipped, so "A, A,
                        // B" gives A and B, while "A, B, A" keeps all three.
                        if (cn.PhoneNumber.contentEquals(uniquenr) == false) {

                            numbers.add(new PhoneAddress(cn.PhoneNumber));
                            uniquenr = cn.PhoneNumber;
                        }
                    }
                }
                else {

                    // With neither tokens nor typed text there is nothing to match, so the list is
                    // left unchanged.
                    if (mEditTextRecipients.getText() == null || mEditTextRecipients.getText().toString().isEmpty()) {

                        Log.d("MESSAGE", "[" + getClass().getName() + "] > receive(): No Recipient(s) found -> skip update");
                        return;
                    }

                    // Commas are removed and semicolons split the text: "123;456," becomes "123"
                    // and "456", while "123, 456" stays one entry "123 456".
                    String[] allRecipients = mEditTextRecipients.getText().toString().replaceAll(",", "").trim().split(";");

                    for (String recip  :  allRecipients) {

                        if (recip.trim().contentEquals(uniquenr) == false) {

                            numbers.add(new PhoneAddress(recip.trim()));
                            uniquenr = recip.trim();
                        }
                    }
                }

                Log.d("MESSAGE", "[" + getClass().getName() + "] > receive() -> call getApp().mPhoneDataControl.getSmsHistory() for nr: " + uniquenr + " (" + numbers.size() + ")");

                // Conversations are taken as the data control currently holds them; this handler
                // does not load them itself.
                conversations = getApp()
                        .mPhoneDataControl
                        .getConversations();

                // TreeMap keeps dates ascending, and each date maps to a list so messages sharing
                // the same timestamp are all kept.
                SortedMap<Date, ArrayList<SmsStorage.Sms>> sortedSms = new TreeMap<>();

                if (conversations != null && conversations.size() > 0)

                {

                    // A conversation is taken when it matches any one of the filter numbers.
                    for (SmsThreads.Conversation conversation : conversations) {

                        Boolean bMatchFound = false;
                        for (PhoneAddress filter : numbers) {

                            if (conversation.matches(filter))
                                bMatchFound = true;
                        }

                        if (bMatchFound) {

                            ArrayList<SmsStorage.Sms> messages = conversation.GetMessages();

                            for (SmsStorage.Sms sms : messages) {

                                ArrayList<SmsStorage.Sms> arraySms = sortedSms.get(sms.mDate);

                                if (arraySms == null) {

                                    arraySms = new ArrayList<SmsStorage.Sms>();
                                    sortedSms.put(sms.mDate, arraySms);
                                }

                                arraySms.add(sms);
                            }
                        }
                    }

                    // Flattens the map in date order into the list the adapter shows, oldest
                    // first.
                    ArrayList<SmsStorage.Sms> result = new ArrayList<SmsStorage.Sms>();

                    Collection<ArrayList<SmsStorage.Sms>> sortedListValues = sortedSms.values();
                    for (ArrayList<SmsStorage.Sms> sortedList : sortedListValues
                         ) {
                        for (SmsStorage.Sms sms : sortedList) {
                            result.add(sms);
                        }
                    }
                    // History is only replaced when conversations exist; with none the previous
                    // history is shown again.
                    mMessageHistory = result;
                }

                // Always refills the list, even with a null history, which fillView turns into an
                // empty list.
                fillView(mMessageHistory);
            }
        });

        // Rebuilds the recipient suggestions whenever the shared contact filter changes elsewhere.
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver() {
            public void receive(Intent intent) {

                Log.d("MESSAGE", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_MESSSAGE_CONTACTS_FILTER_CHANGED -> call updateContactList()");

                // Be sure the contact list will reflect current search query:
                updateContactList();
            }
        });

        // Repeats the whole send path, using the recipients and message text as they are now.
        broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID", new MobileApplicationBroadcastReceiver.IntentReceiver() {

            public void receive(Intent intent) {

                sendMessage();
            }
        });

        // The base class subscriptions are added after this class's own.
        super.registerBroadcastReceivers(broadcastSubscription);
    }

    /**
     * Tells the host this detail is active and schedules the history reload.
     */
    @Override
    public void onResume() {

        Log.d("MESSAGE", "[" + getClass().getName() + "] > onResume()");

        super.onResume();

        // The reload is posted to the list view so it runs on the main thread after the current
        // layout work instead of inside onResume.
        m_onDetailChangeListener.onDetailChanged(true, this);

        // Load content on the main thread once the current work has finished:
        mListViewMessages.post(new Runnable() {
            @Override
            public void run() {

                updateView();
            }
        });
    }

    /**
     * Undoes any keyboard-driven hiding so the footer and inputs are visible next time, then
     * writes the draft into the arguments.
     */
    @Override
    public void onPause() {

        super.onPause();

        m_onFooterVisibilityListener.onViewFooterVisibilityListener((BaseFragment)getParentFragment(), View.VISIBLE);
        mEditTextMessage.setVisibility(View.VISIBLE);
        mTextViewCounter.setVisibility(View.VISIBLE);
        mEditTextRecipients.setVisibility(View.VISIBLE);

        // Store current state:
        Bundle args = getArguments();

        if (args != null) {

            // Writing into the arguments bundle lets onCreate restore the draft even when no
            // instance state is saved.
            saveFragmentStates(args);
        }
    }

    /**
     * Stores the message under "msg", the token numbers as a comma-terminated list under "number",
     * and always sets "new" to false.
     */
    private void saveFragmentStates(Bundle outState) {

        if (mEditTextMessage != null && mEditTextMessage.getText() != null)
            outState.putString("msg", mEditTextMessage.getText().toString());

        if (mEditTextRecipients != null && mEditTextRecipients.getText() != null && hasRecipient()) {

            StringBuilder       phoneNumberBuilder  = new StringBuilder();
            ArrayList<CommunicationControl.ContactNumber> contacts = getRecipients();

            for (CommunicationControl.ContactNumber cn : contacts) {

                // Each number is followed by a comma, so two tokens give "123,456,".
                phoneNumberBuilder.append(cn.PhoneNumber);
                phoneNumberBuilder.append(',');
            }

            outState.putString("number", phoneNumberBuilder.toString());
        }

        outState.putBoolean("new", false);
    }

    /**
     * Notifies the host before the base teardown, the counterpart of the call in onResume.
     */
    @Override
    public void onDestroy() {

        m_onDetailChangeListener.onDetailChanged(false, this);

        super.onDestroy();
    }

    /**
     * Sends only when logged on, permitted, given non-empty text and at least one recipient;
     * recipients come from tokens, then from tokens created by dropping focus, then from the raw
     * text.
     */
    private void sendMessage() {

        // Not logged on means no send and no keyboard change, only the login popup.
        if (((MobileVoipApplication) getBaseActivity().getApplication()).mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {

            // Without permission nothing is sent and no toast appears, but the keyboard is still
            // hidden below.
            if (getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage)) {

                String message = mEditTextMessage.getText().toString();

                if (message.length() > 0) {

                    ArrayList<CommunicationControl.ContactNumber> recipients = getRecipients();
                    if (recipients.size() > 0) {

                        // The date is set once, on the first attempted send, and kept for later
                        // history queries.
                        if (mRecipientSendDate == null)
                            mRecipientSendDate = new Date();

                        // The text is cleared only on success, so after a failed send it stays for
                        // another try.
                        if (getApp().mCommunicationControl.SendSms(recipients, message, getBaseActivity()) == VCCBError.eNoError) {

                            mEditTextMessage.setText("");
                        }
                    }
                    else {

                        // No tokens yet: the typed but not tokenized text may still name
                        // recipients.
                        String sPossibleRecipient = mEditTextRecipients.getText().toString();
                        if (sPossibleRecipient != null && !sPossibleRecipient.isEmpty()) {

                            // release focus to do a fresh render:
                            mEditTextRecipients.clearFocus();

                            // Recipients are read again after focus is cleared, in case the focus
                            // change turned the typed text into tokens.
                            recipients = getRecipients();
                            if (recipients.size() > 0) {

                                if (mRecipientSendDate == null)
                                    mRecipientSendDate = new Date();

                                if (getApp().mCommunicationControl.SendSms(recipients, message, getBaseActivity()) == VCCBError.eNoError) {

                                    mEditTextMessage.setText("");
                                }
                            }
                            else {

                                // Still no tokens: the raw text is split on semicolons after
                                // removing commas, and each part becomes a recipient used as both
                                // name and number.
                                if (sPossibleRecipient != null && !sPossibleRecipient.isEmpty()) {

                                    String[] allRecipients = sPossibleRecipient.replaceAll(",", "").trim().split(";");

                                    for (String recip  :  allRecipients) {

                                        // The label is an empty string here, unlike addRecipient,
                                        // which passes null.
                                        CommunicationControl.ContactNumber recipient = new CommunicationControl.ContactNumber(recip.trim(), recip.trim(), "");

                                        recipients.add(recipient);
                                    }

                                    if (mRecipientSendDate == null)
                                        mRecipientSendDate = new Date();

                                    if (getApp().mCommunicationControl.SendSms(recipients, message, getBaseActivity()) == VCCBError.eNoError) {

                                        mEditTextMessage.setText("");
                                    }
                                }
                            }
                        }
                        else {

                            // Shown when there are neither tokens nor typed recipient text.
                            getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoRecipient), Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
                else {

                    // An empty message stops the send before recipients are examined.
                    getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Runs for every logged-on attempt, whether or not anything was sent.
            imm.hideSoftInputFromWindow(mEditTextMessage.getWindowToken(), 0);
        } else {

            // Logged-off users get the login prompt and the draft stays untouched.
            showLoginPopup();
        }
    }

    /**
     * Adds a token with a null label for the given name and number.
     */
    private void addRecipient(String name, String number) {

        CommunicationControl.ContactNumber recipient = new CommunicationControl.ContactNumber(name, number, null);

        mEditTextRecipients.addObject(recipient);
    }

    /**
     * Copies the token list into a new ArrayList so callers such as sendMessage can append to it
     * without touching the field's own list.
     */
    private ArrayList<CommunicationControl.ContactNumber> getRecipients() {

        ArrayList<CommunicationControl.ContactNumber> numbers  =  new ArrayList<>();
        List<CommunicationControl.ContactNumber>      contacts = mEditTextRecipients.getObjects();

        for (CommunicationControl.ContactNumber contact : contacts) {

            numbers.add(contact);
        }

        return numbers;
    }

    /**
     * Shows remaining characters and part count: if SmsInfo reports 160 virtual characters, 20
     * used and 1 part, the counter reads "140/1".
     */
    private void updateSmsCounter() {

        // The shared static sSmsInfo is filled and read only between these lock and unlock calls.
        CLock.getInstance().myLock();

        String message = mEditTextMessage.getText().toString();

        getApp().mCommunicationControl.SmsInfo(message, message.length(), ComposeMessageDetailFragment.sSmsInfo);

        mTextViewCounter.setText(String.format(Locale.US, "%d/%d",
                ComposeMessageDetailFragment.sSmsInfo.VirtualCharacterCountForCurrentPartCount - ComposeMessageDetailFragment.sSmsInfo.CurrentCharacterCount, ComposeMessageDetailFragment.sSmsInfo.CurrentPartCount));

        // The length filter is replaced only when the maximum changes; setFilters replaces all
        // existing input filters on the field.
        if (mMaxSmsCharacters != sSmsInfo.MaxCharacterCount) {

            mMaxSmsCharacters = ComposeMessageDetailFragment.sSmsInfo.MaxCharacterCount;

            mEditTextMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxSmsCharacters)});
        }

        CLock.getInstance().myUnlock();
    }

    /**
     * Returns the contact's name for the number, or the number itself when no contact matches.
     */
    private String getContactName(String sPhonenumber) {

        String     sName    = sPhonenumber;
        ContactData contact  = getApp().mMessageDataControl.getContactByPhoneNumber(sPhonenumber);

        if (contact != null) {

            sName = contact.getName();
        }

        return sName;
    }

    /**
     * Counts only completed tokens; typed text not yet turned into a token does not count.
     */
    private boolean hasRecipient() {

        return mEditTextRecipients.getObjects().size() > 0;
    }

    /**
     * Builds one suggestion per labelled number of each contact in the current search result, so a
     * contact with two numbers gives two rows.
     */
    private void updateContactList() {

        ContactData[] asContact = getApp().mMessageDataControl.getForcedContacts();

        if (asContact != null) {

            // Capacity assumes about two numbers per contact; the list still grows past that when
            // needed.
            ArrayList<CommunicationControl.ContactNumber> numbers = new ArrayList<>(asContact.length * 2);

            for (ContactData contact  :  asContact) {

                ContactData.LabelledNumber[] labelledNumbers = contact.getLabelledPhoneNumbers();

                for (ContactData.LabelledNumber number  :  labelledNumbers) {

                    CommunicationControl.ContactNumber item = new CommunicationControl.ContactNumber(contact.getName(),
                            number.Number,
                            number.Label);
                    numbers.add(item);
                }
            }

            // A new adapter replaces the old one each time, so suggestions always match the latest
            // search result.
            mEditTextRecipients.setAdapter(new ContactsAdapter(getApp(),
                    R.layout.listview_row_dialer_predictivecontact_item,
                    numbers));
        }
    }

    /**
     * Reloads mMessageHistory for a single recipient, taken from one token or from the raw typed
     * text; it does not refill the list, which fillView does from the number-loaded broadcast.
     */
    private void updateView() {

        if (hasRecipient()) {

            ArrayList<PhoneAddress> numbers = new ArrayList<>();
            ArrayList<CommunicationControl.ContactNumber> recipients = getRecipients();

            for (CommunicationControl.ContactNumber cn : recipients) {

                numbers.add(new PhoneAddress(cn.PhoneNumber));
            }

            // History is only loaded when exactly one token exists; with several tokens
            // mMessageHistory keeps its previous value.
            if (numbers.size() == 1) {

                // The app or its data control may be missing during setup, in which case the
                // history is left as it was.
                if (getApp() !=  null && getApp().mPhoneDataControl != null) {

                    Log.d("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");

                    mMessageHistory = getApp().mPhoneDataControl.getSmsHistory(numbers.size() > 1 ?  mRecipientSendDate : null, numbers);
                }
            }
        }
        else {

            ArrayList<PhoneAddress> numbers = new ArrayList<>();
            // Without tokens the whole typed text is used as one address, commas and all.
            String                  entry   = mEditTextRecipients.getText().toString();

            if (entry != null  &&  entry.isEmpty() == false) {

                numbers.add(new PhoneAddress(entry));

                if (numbers.size() == 1)

                {

                    Log.d("MESSAGE", "[" + getClass().getName() + "] > updateView() -> getApp().mPhoneDataControl.getSmsHistory()");

                    mMessageHistory = getApp().mPhoneDataControl.getSmsHistory(numbers.size() > 1 ? mRecipientSendDate : null, numbers);
                }
            }

            Log.d("MESSAGE", "[" + getClass().getName() + "] > updateView() -> recipients: " + mEditTextRecipients.getText());
        }
    }

    /**
     * Builds copy, remove and resend entries for the message stored in the row's tag by
     * SmsLogAdapter, then colors every entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        final SmsStorage.Sms sms = (SmsStorage.Sms) v.getTag();
        MenuItem item;

        item = menu.add(0, 1, 1, R.string.context_menu_copy_text);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                // Copies only the message text to the clipboard under the label "SMS".
                setClipboardString("SMS", sms.mSms);

                // The method returns a boolean value. By
                // returning true we indicate that we consumed
                // the event and that it should not be further
                // propagated.
                return true;
            }
        });

        item = menu.add(0, 2, 1, R.string.context_menu_remove_message);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                // Deletion goes through the application instance and is skipped when that instance
                // is null; the list is not refreshed here.
                if (MobileVoipApplication.instance != null)
                    MobileVoipApplication.instance.mPhoneDataControl.deleteSms(sms.mBnr, sms.mId);

                // The method returns a boolean value. By
                // returning true we indicate that we consumed
                // the event and that it should not be further
                // propagated.
                return true;
            }
        });

        item = menu.add(0, 3, 1, R.string.context_menu_resend_message);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                // Resends by putting the old text into the message field and running the normal
                // send path to the current recipients.
                mEditTextMessage.setText(sms.mSms);

                sendMessage();

                // The method returns a boolean value. By
                // returning true we indicate that we consumed
                // the event and that it should not be further
                // propagated.
                return true;
            }
        });

        // Entries added by the base class are colored by the loop below as well.
        super.onCreateContextMenu(menu, v, menuInfo);

        // The remove entry, id 2, is shown in red and all other entries in black.
        for (int i = 0; i < menu.size(); i++) {

            MenuItem mnu = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());

            // Highlight the remove entry
            if (mnu.getItemId() == 2)
                spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
            else
                spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);

            mnu.setTitle(spanString);
        }
    }

    /**
     * Shows the given messages, or clears the list by setting a null adapter when there are none.
     */
    private void fillView(ArrayList<SmsStorage.Sms> messages) {

        SmsLogAdapter  cAdapter = null;

        Log.d("MESSAGE", "[" + getClass().getName() + "] > fillView() -> messages: " + (messages != null ? messages.size() : 0));

        // Fill list with all instances we got:
        if (messages != null) {

            cAdapter = new SmsLogAdapter(getActivity(), R.layout.listview_row_composemessage_message, messages);
        }

        mListViewMessages.setAdapter(cAdapter);
    }

    /**
     * The host must implement both listener interfaces; otherwise attaching fails with a
     * ClassCastException naming the missing one.
     */
    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Keep the detail change listener so we can send events to the host
            m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener) activity;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }

        try {
            // Keep the footer visibility listener so we can send events to the host
            m_onFooterVisibilityListener = (BaseFragment.OnFooterVisibilityListener) activity;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement " + getClass().getName() + ".OnFooterVisibilityListener");
        }
    }

    /**
     * Drops the host references so the detached fragment holds no activity.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        m_onDetailChangeListener = null;
        m_onFooterVisibilityListener = null;
    }

    /**
     * Each token change reloads the history, which only loads when one recipient remains.
     */
    public void onTokenAdded(CommunicationControl.ContactNumber token) {

        updateView();
    }

    public void onTokenRemoved(CommunicationControl.ContactNumber token) {

        updateView();
    }

    /**
     * Suggestion adapter for the recipient field, matching contacts by name or by the digits of
     * their numbers.
     */
    private class ContactsAdapter extends FilteredArrayAdapter<CommunicationControl.ContactNumber> {

        public ContactsAdapter(Context context, int resource, List<CommunicationControl.ContactNumber> numbers) {
            super(context, resource, numbers);
        }

        /**
         * Keeps a contact whose lower-cased name contains the mask; otherwise compares digits
         * only, so mask "612" matches "+31 6 1234" because its digits "3161234" contain "612".
         */
        @Override
        protected boolean keepObject(CommunicationControl.ContactNumber obj, String mask) {

            mask = mask.toLowerCase();
            String  lcName = obj.Name.toLowerCase();

            // Check Name first:
            if (lcName.contains(mask)) {
                return true;
            }

            // Normalize number:
            String lcNumber = obj.PhoneNumber.toLowerCase();
            // A mask with no digits becomes empty and matches no number, so "xyz" keeps only
            // contacts whose names contain it.
            mask = mask.replaceAll("[^0-9]", "");

            return mask.length() > 0  && lcNumber.replaceAll("[^0-9]", "").contains(mask);
        }

        /**
         * Rows use the predictive-message contact layout whatever resource was passed to the
         * constructor, and recycled rows are reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.listview_row_dialer_predictivemessagecontact_item, parent, false);
            }

            CommunicationControl.ContactNumber number = getItem(position);
            TextView tvName  = (TextView)row.findViewById(R.id.TextViewContactName);
            TextView tvPhone = (TextView)row.findViewById(R.id.TextViewPhoneNumber);

            // With a label the number row reads "Label: number", as in "Mobile: 0612"; without one
            // only the number is shown.
            if (number.Label != null) {

                tvName.setText(number.Name);
                tvPhone.setText(String.format(Locale.US, "%s: %s", number.Label, number.PhoneNumber));
            }
            else {

                tvName.setText(number.Name);
                tvPhone.setText(number.PhoneNumber);
            }

            return row;
        }
    }

    /**
     * Renders each message as a tinted bubble with date and status icon, and registers every row
     * for the context menu.
     */
    private class SmsLogAdapter extends ArrayAdapter<SmsStorage.Sms> {

        private Context                 mContext;
        private int                     rowResourceId;
        private List<SmsStorage.Sms>    smsHistoryList;
        /**
         * These views describe only the row most recently bound in getView, since every call
         * overwrites them.
         */
        private TextView                viewText;
        private TextView                viewDate;
        private ImageView               imageStatus;
        /**
         * One animation instance is shared by all rows showing a pending send.
         */
        private Animation               progressAnimation;

        public SmsLogAdapter(Context context, int textViewResourceId, List<SmsStorage.Sms> smsHistoryList) {

            super(context, textViewResourceId, smsHistoryList);

            mContext          = context;
            rowResourceId     = textViewResourceId;
            this.smsHistoryList = smsHistoryList;

            // Fades between 40% and full opacity over 500 ms, reversing forever, to pulse while a
            // sent message awaits its response.
            progressAnimation = new AlphaAnimation(0.4f, 1.0f);
            progressAnimation.setDuration(500);
            progressAnimation.setInterpolator(new AccelerateInterpolator());
            progressAnimation.setRepeatMode(Animation.REVERSE);
            progressAnimation.setRepeatCount(Animation.INFINITE);
        }

        /**
         * A null list counts as empty, so fillView's null case and this adapter both yield no
         * rows.
         */
        @Override
        public int getCount() {

            if (smsHistoryList == null) {

                return 0;
            }

            return smsHistoryList.size();
        }

        @Override
        public SmsStorage.Sms getItem(int index) {

            if (smsHistoryList == null) {

                return null;
            }

            return smsHistoryList.get(index);
        }

        /**
         * Styles each row as a sent message first and then changes it for received messages, so a
         * recycled row never keeps another message's styling.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                // Uses the fragment's inflater to build a new row from the resource given to the
                // constructor.
                LayoutInflater inflater = getLayoutInflater(null);
                row = inflater.inflate(rowResourceId, parent, false);
            }

            SmsStorage.Sms sms = getItem(position);
            if (sms != null) {

                viewText = (TextView) row.findViewById(R.id.history_details_sms_row_textview_text);
                viewDate = (TextView) row.findViewById(R.id.history_details_sms_row_textview_date);
                imageStatus = (ImageView) row.findViewById(R.id.history_details_sms_row_imageview_status);
                viewText.setGravity(Gravity.START);
                viewDate.setGravity(Gravity.START);
                viewDate.setTextColor(ContextCompat.getColor(mContext, R.color.ContentSubText));
                viewText.setBackgroundResource(R.drawable.sms_cloud_send);

                // Tint the message bubble background.
                Drawable        drwSMSSend = viewText.getBackground();
                // SRC_ATOP keeps the bubble's shape and transparency while replacing its visible
                // pixels with the send color.
                int             filterColor = ContextCompat.getColor(getBaseActivity(), R.color.SMSSendBackground);

                // Set the color filter, with a mode to blend the color
                // with the original color of each pixel.
                drwSMSSend.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);

                viewText.setTextColor(ContextCompat.getColor(mContext, R.color.SMSSendText));
                viewText.setLinkTextColor(ContextCompat.getColor(mContext, R.color.ContentTextLink));
                Log.d("SmsLogAdapter",
                        "SmsLogAdapter.getView(), position: " + position + ", sms: " + sms.mSms + ", result: " + sms.mResult);

                // The status icon and animation follow the message's result; received messages
                // also switch to the receive bubble.
                switch (sms.mResult) {

                    // An unknown result shows the same error icon as a failed send.
                    case unknown:
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        imageStatus.setAnimation(null);
                        break;

                    case sendRequestFailed:
                    case sendResponseFailed:
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setImageResource(R.drawable.ic_sms_error_color_24dp);
                        imageStatus.setAnimation(null);
                        break;

                    // The request was accepted but no response came yet, so the success icon
                    // pulses.
                    case sendRequestSuccess:
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        imageStatus.setAnimation(progressAnimation);
                        break;

                    case sendResponseSuccess:
                        imageStatus.setVisibility(View.VISIBLE);
                        imageStatus.setImageResource(R.drawable.ic_sms_success_color_24dp);
                        imageStatus.setAnimation(null);
                        break;

                    // Received messages are aligned to the end, use the receive bubble and color,
                    // and hide the status icon.
                    case receiveSuccess:
                        viewText.setGravity(Gravity.END);
                        viewDate.setGravity(Gravity.END);
                        viewText.setBackgroundResource(R.drawable.sms_cloud_receive);
                        // Tint the received message bubble background.
                        Drawable        drwSMSReceived = viewText.getBackground();
                        int             receiveFilterColor = ContextCompat.getColor(getBaseActivity(), R.color.SMSReceivedBackground);
                        // Set the color filter, with a mode to blend the color
                        // with the original color of each pixel.
                        drwSMSReceived.setColorFilter(receiveFilterColor, PorterDuff.Mode.SRC_ATOP);

                        imageStatus.setVisibility(View.GONE);
                        imageStatus.setAnimation(null);
                        viewText.setTextColor(ContextCompat.getColor(mContext, R.color.SMSReceivedText));
                        viewText.setLinkTextColor(ContextCompat.getColor(mContext, R.color.ContentTextLink));
                        break;

                    // Other results keep the sent styling set above and leave the icon untouched.
                    default:
                        break;
                }

                // The auto-link mask is set before the text so addresses, numbers and links in the
                // message become clickable.
                viewText.setAutoLinkMask(Linkify.ALL);
                viewText.setText(sms.mSms);

                // The timestamp uses the default locale's medium date and medium time format.
                viewDate.setText(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM).format(sms.mDate));

            }

            // The tag is what onCreateContextMenu reads to find the pressed message; it is set
            // even when the item is null.
            row.setTag(sms);

            // Register it for a context menu:
            registerForContextMenu(row);

            return row;

        }
    }
}
