/*
 * Collects a username, an optional email, an issue type and a feedback text, sends them through
 * the app's user control and reacts to the result of that submission. onCreateView wires the views
 * and their listeners, onViewCreated fills the issue spinner from UserAccount.EIssueType, and
 * onResume restores the spinner position, pre-fills the username and applies length limits.
 * Submission state lives in the shared feedback request returned by mUserControl.GetFeedback().
 * update() reads that state on resume and on each SUBMIT_FEEDBACK_UPDATE broadcast, then shows
 * progress, a thank-you or a retry dialog. Every touch of mUserControl is wrapped in CLock
 * myLock/myUnlock.
 */
package solredor.MobileVoip.ui.fragments.settings;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class FeedbackFragment extends BaseFragment {

    private EditText mInputUsername, mInputEmail, mInputFeedback;
    private Button mButtonSubmitFeedback;
    private Spinner mIssueSpinner;
    private ProgressDialog progressBarWait;
    private TextView mTextViewFeedbackCounter;
    /**
     * Shared by the input length filter set in onResume and by the remaining-characters counter,
     * so both stay consistent; with 240 characters typed the counter reads 10.
     */
    final int maxLengthFeedback = 250;
    private ArrayList<SpinnerItem> mIssueTypeList;
    private ArrayAdapter<SpinnerItem> mSpinnerArrayAdapter;


    /**
     * The empty arguments Bundle gives onPause and onResume a non-null place to store and read the
     * "IssueTypePos" spinner position.
     */
    public FeedbackFragment() {
        mTitle = "Customer Service";
        setArguments(new Bundle());
    }


    // local class

    public class SpinnerItem {

        /**
         * String resource id for the label; it comes from a name lookup in onViewCreated, so each
         * EIssueType needs a string named FeedbackActivity_Enum_<enum name>.
         */
        private int ResourceID;
        private UserAccount.EIssueType IssueType;

        public SpinnerItem(UserAccount.EIssueType src, int id) {
            this.ResourceID = id;
            this.IssueType = src;
        }

        public UserAccount.EIssueType getIssuetype() {
            return IssueType;
        }

        /**
         * ArrayAdapter uses toString for each row, so the visible label is resolved from resources
         * every time a row is drawn.
         */
        @Override
        public String toString() {
            return getBaseResources().getString(ResourceID);
        }
    }

    public static int getLayoutIds() {
        return R.layout.fragment_feedback;
    }

    // AOSP METHODS

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        mIssueSpinner = (Spinner) rootView.findViewById(R.id.issue_spinner);
        // Tints the spinner's background drawable with the ContentImage color; SRC_ATOP keeps the
        // drawable's shape and replaces its color.
        mIssueSpinner.getBackground().setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_ATOP);
        mIssueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                // Only logs the spinner height; the chosen item is read from getSelectedItem at
                // submit time, not stored here.
                Log.e("FRAGMENT", "Height = " + Integer.toString(arg0.getHeight()));


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        mInputUsername = rootView.findViewById(R.id.Input_Username);
        // Shows the soft keyboard when the username field gains focus and hides it when focus
        // leaves; the email listener below does the same.
        mInputUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mInputUsername, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputUsername.getWindowToken(), 0);
                }
            }
        });

        mInputEmail = rootView.findViewById(R.id.Input_Email);
        mInputEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mInputEmail, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mInputEmail.getWindowToken(), 0);
                }
            }
        });



        mInputFeedback = rootView.findViewById(R.id.Input_Feedback);
        mInputFeedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // afterTextChanged fires on every edit, including text cut short by the length filter, so
        // the counter always matches the field.
        mInputFeedback.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                UpdateCounter(maxLengthFeedback);
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        mButtonSubmitFeedback = rootView.findViewById(R.id.Button_SubmitFeedback);

        mButtonSubmitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Username, feedback text and a spinner selection are required, and email is not
                // checked. Missing fields are reported in that priority: username, then feedback,
                // then issue type. Only the first empty text field gets focus.
                if (mInputUsername.getText().toString().equals("") || mInputFeedback.getText().toString().equals("") || mIssueSpinner.getSelectedItem() == null) {
                    if (mInputUsername.getText().toString().equals("")) {
                        mInputUsername.requestFocus();
                        getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
                    } else if (mInputFeedback.getText().toString().equals("")) {
                        mInputFeedback.requestFocus();
                        getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.FeedbackActivity_MissingFields), Toast.LENGTH_LONG, 0);
                    } else {
                        getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.FeedbackActivity_Spinner_notSelected), Toast.LENGTH_LONG, 0);
                    }
                } else { // Fields are notEmpty
                    // The lock is held across both analytics events and the SubmitFeedback call;
                    // the finally block releases it even if one of them throws.
                    CLock.getInstance().myLock();
                    try {
                        // The event action is the SendFeedback string followed by the selected
                        // issue type's enum name in brackets, so events can be split per issue
                        // type.
                        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Feedback), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback) + " [ " + ((SpinnerItem)mIssueSpinner.getSelectedItem()).getIssuetype().toString() + " ]", getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), Long.valueOf(1));
                        mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.FirebaseAnalyticsEvent_Customer_Service), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendFeedback) + " [ " + ((SpinnerItem)mIssueSpinner.getSelectedItem()).getIssuetype().toString() + " ]");
                        // Starts the request; its outcome is not returned here but reaches the
                        // user later through update().
                        getApp().mUserControl.SubmitFeedback(mInputUsername.getText().toString(), mInputEmail.getText().toString(), ((SpinnerItem) mIssueSpinner.getSelectedItem()).getIssuetype(), mInputFeedback.getText().toString());
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        });

        mTextViewFeedbackCounter = rootView.findViewById(R.id.Feedback_counter);



        FloatingActionButton fabClose = (FloatingActionButton) rootView.findViewById(R.id.close_subview);
        fabClose.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button behaves like the system back key.
                getActivity().onBackPressed();
            }
        }));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list is rebuilt on each view creation in EIssueType.values() order, so a spinner
        // position equals the enum ordinal. The retry handler in update() relies on this when it
        // indexes mIssueTypeList by position.
        mIssueTypeList = new ArrayList<>();

        for (UserAccount.EIssueType curr : UserAccount.EIssueType.values()) {
            // getIdentifier turns the enum name into a string resource id by name within this
            // package.
            mIssueTypeList.add(new SpinnerItem(curr, getBaseResources().getIdentifier(String.format("FeedbackActivity_Enum_%s", curr.name()), "string", getPackageName())));
        }

        mSpinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.dropdown_item, mIssueTypeList);

        mIssueSpinner.setAdapter(mSpinnerArrayAdapter);

        // setAdapter already binds the list; this call only asks the spinner to redraw its rows.
        mSpinnerArrayAdapter.notifyDataSetChanged();

    }

    @Override
    public void onPause() {
        super.onPause();
        clearProgress();

        // The position is kept in the arguments Bundle, which stays with this fragment instance.
        // onResume reads it back from there.
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            int selectedItemposition = mIssueSpinner.getSelectedItemPosition();
            bundle.putInt("IssueTypePos", selectedItemposition);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Also written to the saved state before super runs, although onResume reads only the
        // arguments Bundle.
        int selectedItemposition = mIssueSpinner.getSelectedItemPosition();
        outState.putInt("IssueTypePos", selectedItemposition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs first so a result that arrived while the fragment was paused is shown as soon as it
        // is visible again.
        update();

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // When no position was stored, the default is issueTypeNotListed.getId(), used
            // directly as a spinner position.
            int selectedItemposition = bundle.getInt("IssueTypePos", UserAccount.EIssueType.issueTypeNotListed.getId());
            if (mIssueSpinner != null) {
                mIssueSpinner.setSelection(selectedItemposition);
            }
        }

        // autocompile username if logged in

        CLock.getInstance().myLock();
        try {
            // A logged-on user's name is filled in and the field is locked; otherwise the field is
            // cleared and editable, so any text typed before a pause is replaced.
            if (getApp().mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                String sUserName = getApp().mUserControl.GetCurrentUserName();
                mInputUsername.setText(sUserName != null ? sUserName : "");
                mInputUsername.setEnabled(false);
            } else {
                mInputUsername.setText("");
                mInputUsername.setEnabled(true);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        /*Set Feedback maxLenght*/
        int maxLengthUsername = 40;

        // setFilters replaces any existing filters, and LengthFilter truncates longer input, so
        // usernames stop at 40 characters and feedback at maxLengthFeedback. The filters are
        // reapplied on every resume.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLengthUsername);
        mInputUsername.setFilters(FilterArray);

        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLengthFeedback);
        mInputFeedback.setFilters(FilterArray);

        getBaseActivity().getSupportActionBar().setTitle(mTitle);

    }


    // PRIVATE METHODS

    private void UpdateCounter(int maxLength) {
        // Shows the remaining characters, e.g. 250 minus 30 typed gives "220". Locale.US keeps the
        // digits ASCII whatever the device language.
        mTextViewFeedbackCounter.setText(String.format(Locale.US, "%d", maxLength - mInputFeedback.getText().toString().length()));
    }

    /**
     * Uses the same FeedbackActivity_Enum_<name> lookup as onViewCreated but returns the labels as
     * plain strings. The result has one entry per value, in input order.
     */
    public <T extends Enum<T>> String[] enumNameToStringArray(T[] values) {
        String[] result = new String[values.length];
        int i = 0;

        for (T curr : values) {
            final int ResourceID = getBaseResources().getIdentifier(String.format("FeedbackActivity_Enum_%s", curr.name()), "string", getPackageName());
            result[i++] = getBaseResources().getString(ResourceID);
        }
        return result;
    }


    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {

        // The same broadcast triggers update(), so submission progress is tracked while the
        // fragment is subscribed.
        String receiverName = "solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE";
        MobileApplicationBroadcastReceiver.IntentReceiver receiver = new MobileApplicationBroadcastReceiver.IntentReceiver() {
            @Override
            public void receive(Intent intent) {
                update();
            }
        };
        broadcastSubscription.Add(receiverName, receiver);
    }


    /**
     * Maps the shared request state to UI. Each state is acted on once, because the request is
     * marked notified at the end and skipped on later calls until its state is reset elsewhere.
     */
    private void update() {
        try {
            CLock.getInstance().myLock();
            UserControl.SubmitFeedbackRequest feedback = getApp().mUserControl.GetFeedback();
            // Returning inside try still runs the finally, so the lock is released on this path
            // too.
            if (feedback.WasUserNotified()) {
                return;
            }

            switch (feedback.GetState()) {
                case Idle:
                    clearProgress();
                    break;


                case WaitResponse:
                    showProgress();
                    break;


                // On success the user gets a thank-you toast and the fragment is removed by its
                // tag, closing the form.
                case Submitted:
                    // message to user
                    clearProgress();
                    getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.FeedbackActivity_ThankYou), Toast.LENGTH_LONG, 0);
                    getBaseActivity().removeMainFragment(getFragmentTag());

                    break;

                // On error the progress dialog closes and an alert offers retry or back. Retry
                // resubmits the current field contents, so edits made meanwhile are included.
                case Error:
                    clearProgress();
                    getApp().mUserControl.ShowAlertDialog(
                     getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle),
                     getBaseResources().getString(R.string.FeedbackActivity_ProgressError),
                     new UserControl.Alert.Button(getBaseResources().getString(R.string.FeedbackActivity_ProgressRetry), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialogInterface, int i) {
                             CLock.getInstance().myLock();
                             try {
                                 // The issue type is taken from mIssueTypeList by spinner
                                 // position, which matches the adapter because both share the same
                                 // list.
                                 getApp().mUserControl.SubmitFeedback(mInputUsername.getText().toString(), mInputEmail.getText().toString(), mIssueTypeList.get(mIssueSpinner.getSelectedItemPosition()).getIssuetype(), mInputFeedback.getText().toString());
                             } finally {
                                 CLock.getInstance().myUnlock();
                             }
                         }
                     }),
                     new UserControl.Alert.Button(getBaseResources().getString(R.string.FeedbackActivity_ProgressBack), null)
                    );

                    break;
            }

            // Reached for every handled state, including Idle, so repeated broadcasts do not show
            // the same toast or dialog twice.
            feedback.SetUserNotified();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The dialog is dismissed and dropped, and the next showProgress builds a new one. onPause
     * calls this so no dialog outlives the visible fragment.
     */
    private void clearProgress() {
        if (progressBarWait != null) {
            if (progressBarWait.isShowing()) {
                progressBarWait.dismiss();
            }
            progressBarWait = null;
        }
    }

    private void showProgress() {
        // The dialog is built once per wait. Back cancels it and also cancels the pending request
        // through Cancel(); touches outside are ignored.
        if (progressBarWait == null) {
            progressBarWait = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            progressBarWait.setTitle(getBaseResources().getString(R.string.FeedbackActivity_ProgressTitle));
            progressBarWait.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));
            progressBarWait.setIndeterminate(true);
            progressBarWait.setCancelable(true);
            progressBarWait.setCanceledOnTouchOutside(false);
            progressBarWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    CLock.getInstance().myLock();
                    try {
                        getApp().mUserControl.GetFeedback().Cancel();
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
            });

            progressBarWait.show();
        }

        // A dialog kept from an earlier call may have been hidden, so it is shown again, and its
        // message is reset each time.
        if (!progressBarWait.isShowing()) {
            progressBarWait.show();
        }
        progressBarWait.setMessage(getBaseResources().getString(R.string.FeedbackActivity_ProgressMessage));

    }


}
