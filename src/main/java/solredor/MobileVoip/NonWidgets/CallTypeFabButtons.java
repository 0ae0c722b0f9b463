/*
 * Drives a fragment's pop-up menu of call-type buttons and the bottom sheet that describes each
 * call type. setupCallTypeButton wires the button holder and must run before any showCallType or
 * dismissCallType call, because those dereference the fields it fills; setupBottomSheet wires the
 * sheet, which showBottomSheetCallTypeInfo fills and expands. A chosen type is kept as a view
 * resource id under the key "iCalltype" in the activity's private preferences, and is then passed
 * to the parent when the parent is exactly a DialerFragment or ContactDetailsDetailFragment.
 * fabIsOpen records whether the holder is shown, and the public toggling methods flip it.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.UserAccount.IUserAccount;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ContactDetailsDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailFragment;
import solredor.MobileVoip.ui.fragments.main.DialerFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

/**
 * One instance serves the single parent fragment given to the constructor; apart from view
 * references and animations, its only state is the open flag.
 */
public class CallTypeFabButtons {
    /**
     * Comparisons use getClass() ==, so only the exact DialerFragment or
     * ContactDetailsDetailFragment class matches; a subclass of either gets no callback and no
     * toast.
     */
    private BaseFragment mParent;
    /**
     * Found in setupCallTypeButton; when the layout has no holder it stays null and nothing else
     * in the menu is wired, so the show and hide paths must not be used for that parent.
     */
    private RelativeLayout calltype_fab_layout;
    /**
     * Each call type has a selection button, which saves and forwards the choice, and a companion
     * info button, which opens the bottom sheet for that type.
     */
    private ExtendedFloatingActionButton fab_voip_type;
    private FloatingActionButton fab_voip_type_info;
    private ExtendedFloatingActionButton fab_call_back_type;
    private FloatingActionButton fab_call_back_type_info;
    private ExtendedFloatingActionButton fab_local_access_type;
    private FloatingActionButton fab_local_access_type_info;
    private ExtendedFloatingActionButton fab_sms_type;
    private FloatingActionButton fab_sms_type_info;
    private ExtendedFloatingActionButton fab_topup_type;
    private FloatingActionButton fab_topup_type_info;
    /**
     * Has no info companion and never saves a call type; it is shown only while the user is not
     * logged on.
     */
    private ExtendedFloatingActionButton fab_login_type;
    /**
     * Looked up only for a DialerFragment parent; for any other parent it stays null, so icon
     * updates and the rotate animations are skipped.
     */
    private FloatingActionButton fab_call_type_selection;

    //bottom sheet data
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * Null when the passed layout has no sheet, in which case showBottomSheetCallTypeInfo returns
     * at once and no sheet listener exists.
     */
    private ConstraintLayout mBottomSheetLayout;
    /**
     * Heading that reads as a "type" for Voip, call back and local access, and as a "feature" for
     * SMS and top up.
     */
    private TextView mTxtCallType;
    private ImageView mToggleBottomSheet;
    private TextView mTextCurrentType;
    private TextView mTextCurrentTypeInfo;
    private TextView mTextInfo1;
    private TextView mTextInfo2;
    private TextView mTextInfo3;
    /**
     * Accept control on the sheet; hidden when the sheet is opened with infoOnly true, so the
     * sheet then only describes the type.
     */
    private TextView mTextAcceptCallType;
    /**
     * Large card image plus three line icons, all replaced per type in
     * showBottomSheetCallTypeInfo.
     */
    private ImageView mImageCallType;
    private ImageView mImageLine1;
    private ImageView mImageLine2;
    private ImageView mImageLine3;

    //Floatingbutton data
    //Animations for the call type selection button
    private boolean fabIsOpen = false;
    /**
     * Loaded only when the holder is found; fabOpen and fabClose are the ones played on the
     * selection button when the menu opens and closes.
     */
    private Animation fabOpen;
    private Animation fabClose;
    private Animation fabFromBottom;
    private Animation fabToBottom;
    /**
     * Carries the call-type id of the sheet as decimal text: showBottomSheetCallTypeInfo writes it
     * and the accept handler parses it back to the same int.
     */
    private TextView mCallTypeHandleView;

    /**
     * Only stores the parent; no view is touched until the setup methods are called with an
     * inflated layout.
     */
    public CallTypeFabButtons(BaseFragment parent_fragment) {
        mParent = parent_fragment;
    }

    /**
     * Looks everything up inside the holder except the selection button, which is looked up on the
     * wider parent layout.
     */
    public void setupCallTypeButton(View parent_layout) {
        calltype_fab_layout = parent_layout.findViewById(R.id.calltype_fab_holder);
        if (mParent.getClass() == DialerFragment.class) {
            fab_call_type_selection = parent_layout.findViewById(R.id.fab_select_call_type);
        }

        // Without a holder no listeners are set and no animations are loaded, leaving every button
        // field null.
        if (calltype_fab_layout != null) {
            //Catches click event on the holder and drops it
            calltype_fab_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // All actions
            //Setup Voip call button
            fab_voip_type = calltype_fab_layout.findViewById(R.id.fab_voip_type);
            // The order is close the menu, persist the id, then notify the parent; saveCallType
            // also refreshes the selection icon when the write succeeds, and the parent is
            // notified even if the write fails.
            fab_voip_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showCallType(false);
                    saveCallType(R.id.fab_voip_type);
                    if (mParent.getClass() == DialerFragment.class) {
                        // The toast appears only for the dialer; the contact details parent is
                        // notified silently.
                        Toast.makeText(mParent.getContext(), "Voip Call Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment) mParent).setCallType(R.id.fab_voip_type);
                    } else if (mParent.getClass() == ContactDetailsDetailFragment.class) {
                        ((ContactDetailsDetailFragment) mParent).selectCallType(R.id.fab_voip_type);
                    }
                }
            });
            //On touch release bring the Voip info button to front
            fab_voip_type.setOnTouchListener(new View.OnTouchListener() {
                // The raise on finger lift keeps the info button drawn above its selection button
                // after the selection button has been pressed.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The info button is raised only when the finger is lifted (ACTION_UP), not on
                    // press or move.
                    final int action = event.getActionMasked();
                    Log.d("CALLTYPE","Select Action is: " + action);
                    if(action == MotionEvent.ACTION_UP) {
                        fab_voip_type_info.bringToFront();
                    }
                    // Returning false leaves the event unconsumed, so the click listener above
                    // still receives the tap.
                    return false;
                }
            });

            // Opens the sheet with infoOnly false, so the accept control is shown and the type can
            // also be chosen from the sheet.
            fab_voip_type_info = calltype_fab_layout.findViewById(R.id.fab_voip_type_info);
            fab_voip_type_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBottomSheetCallTypeInfo(R.id.fab_voip_type, false);
                }
            });

            //CallBack action
            fab_call_back_type = calltype_fab_layout.findViewById(R.id.fab_call_back_type);
            // Same close, save, notify sequence as the Voip button, with the call-back id.
            fab_call_back_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showCallType(false);
                    saveCallType(R.id.fab_call_back_type);
                    if (mParent.getClass() == DialerFragment.class) {
                        Toast.makeText(mParent.getContext(), "Call Back Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment) mParent).setCallType(R.id.fab_call_back_type);
                    } else if (mParent.getClass() == ContactDetailsDetailFragment.class) {
                        ((ContactDetailsDetailFragment) mParent).selectCallType(R.id.fab_call_back_type);
                    }
                }
            });
            //On touch release bring the Call Back info button to front
            fab_call_back_type.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getActionMasked();
                    Log.d("CALLTYPE","Select Action is: " + action);
                    if(action == MotionEvent.ACTION_UP) {
                        fab_call_back_type_info.bringToFront();
                    }
                    return false;
                }
            });
            fab_call_back_type_info = calltype_fab_layout.findViewById(R.id.fab_call_back_type_info);
            fab_call_back_type_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBottomSheetCallTypeInfo(R.id.fab_call_back_type, false);
                }
            });

            //Local access action
            fab_local_access_type = calltype_fab_layout.findViewById(R.id.fab_local_access_type);
            // Same sequence again with the local access id; the id passed is the button's own
            // resource id, which is what later lookups switch on.
            fab_local_access_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showCallType(false);
                    saveCallType(R.id.fab_local_access_type);
                    if (mParent.getClass() == DialerFragment.class) {
                        Toast.makeText(mParent.getContext(), "Local Access Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment) mParent).setCallType(R.id.fab_local_access_type);
                    } else if (mParent.getClass() == ContactDetailsDetailFragment.class) {
                        ((ContactDetailsDetailFragment) mParent).selectCallType(R.id.fab_local_access_type);
                    }
                }
            });
            //On touch release bring the Local Access info button to front
            fab_local_access_type.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getActionMasked();
                    Log.d("CALLTYPE","Select Action is: " + action);
                    if(action == MotionEvent.ACTION_UP) {
                        fab_local_access_type_info.bringToFront();
                    }
                    return false;
                }
            });
            fab_local_access_type_info = calltype_fab_layout.findViewById(R.id.fab_local_access_type_info);
            fab_local_access_type_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBottomSheetCallTypeInfo(R.id.fab_local_access_type, false);
                }
            });

            //Message action
            fab_sms_type = calltype_fab_layout.findViewById(R.id.fab_sms_type);
            // Same sequence with the SMS id.
            fab_sms_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showCallType(false);
                    saveCallType(R.id.fab_sms_type);
                    if (mParent.getClass() == DialerFragment.class) {
                        Toast.makeText(mParent.getContext(), "SMS Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment) mParent).setCallType(R.id.fab_sms_type);
                    } else if (mParent.getClass() == ContactDetailsDetailFragment.class) {
                        ((ContactDetailsDetailFragment) mParent).selectCallType(R.id.fab_sms_type);
                    }
                }
            });
            //On touch release bring the Message info button to front
            fab_sms_type.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getActionMasked();
                    Log.d("CALLTYPE","Select Action is: " + action);
                    if(action == MotionEvent.ACTION_UP) {
                        fab_sms_type_info.bringToFront();
                    }
                    return false;
                }
            });
            fab_sms_type_info = calltype_fab_layout.findViewById(R.id.fab_sms_type_info);
            fab_sms_type_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBottomSheetCallTypeInfo(R.id.fab_sms_type, false);
                }
            });

            //Top Up action
            fab_topup_type = calltype_fab_layout.findViewById(R.id.fab_topup_type);
            // Same sequence with the top up id.
            fab_topup_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    showCallType(false);
                    saveCallType(R.id.fab_topup_type);
                    if (mParent.getClass() == DialerFragment.class) {
                        Toast.makeText(mParent.getContext(), "TopUp Type selected", Toast.LENGTH_SHORT).show();
                        ((DialerFragment) mParent).setCallType(R.id.fab_topup_type);
                    } else if (mParent.getClass() == ContactDetailsDetailFragment.class) {
                        ((ContactDetailsDetailFragment) mParent).selectCallType(R.id.fab_topup_type);
                    }
                }
            });
            //On touch release bring the TopUp info button to front
            fab_topup_type.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getActionMasked();
                    Log.d("CALLTYPE","Select Action is: " + action);
                    if(action == MotionEvent.ACTION_UP) {
                        fab_topup_type_info.bringToFront();
                    }
                    return false;
                }
            });
            fab_topup_type_info = calltype_fab_layout.findViewById(R.id.fab_topup_type_info);
            fab_topup_type_info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBottomSheetCallTypeInfo(R.id.fab_topup_type, false);
                }
            });

            //Login
            fab_login_type = calltype_fab_layout.findViewById(R.id.fab_login);
            // Closes the menu without saving anything; the login screen is opened only when the
            // hosting activity is a MainActivity, and for any other activity the click only closes
            // the menu.
            fab_login_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCallType(false);
                    Activity parentActivity = mParent.getActivity();
                    if (parentActivity instanceof MainActivity) {
                        ((MainActivity)parentActivity).displaySlideView(LoginDetailFragment.class);
                    }
                }
            });

            // All four animations come from the parent's context and are kept for reuse on every
            // open and close.
            fabOpen = AnimationUtils.loadAnimation(mParent.getContext(), R.anim.ctype_rotate_open_anim);
            fabClose = AnimationUtils.loadAnimation(mParent.getContext(), R.anim.ctype_rotate_close_anim);
            fabFromBottom = AnimationUtils.loadAnimation(mParent.getContext(), R.anim.ctype_from_bottom_anim);
            fabToBottom = AnimationUtils.loadAnimation(mParent.getContext(), R.anim.ctype_to_bottom_anim);
        }
    }

    /**
     * Looks views up on the passed layout, not on the holder; the accept handler calls
     * showCallType(false), so setupCallTypeButton must also have found the holder before accept is
     * used.
     */
    public void setupBottomSheet(View view) {
        mBottomSheetLayout = view.findViewById(R.id.bottom_sheet_call_type);
        if (mBottomSheetLayout != null) {
            mCallTypeHandleView = view.findViewById(R.id.txtCallTypeValue);
            mToggleBottomSheet = view.findViewById(R.id.toggleBottomSheet);
            mTextCurrentType = view.findViewById(R.id.txtCurrentType);
            mTextCurrentTypeInfo = view.findViewById(R.id.txtCurrentTypeInfo);
            mImageCallType = view.findViewById(R.id.imageCallType);
            mImageLine1 = view.findViewById(R.id.imageLine1);
            mImageLine2 = view.findViewById(R.id.imageLine2);
            mImageLine3 = view.findViewById(R.id.imageLine3);
            // The three line icons and the toggle share one tint colour, applied once here and
            // kept when their images are replaced later.
            mImageLine1.setColorFilter(ContextCompat.getColor(mParent.getContext(), R.color.DropdownlistIcon));
            mImageLine2.setColorFilter(ContextCompat.getColor(mParent.getContext(), R.color.DropdownlistIcon));
            mImageLine3.setColorFilter(ContextCompat.getColor(mParent.getContext(), R.color.DropdownlistIcon));
            mTxtCallType = view.findViewById(R.id.txtCallType);
            mTextInfo1 = view.findViewById(R.id.textInfo1);
            mTextInfo2 = view.findViewById(R.id.textInfo2);
            mTextInfo3 = view.findViewById(R.id.textInfo3);
            mTextAcceptCallType = view.findViewById(R.id.textAcceptCallType);

            // BottomSheetBehavior.from throws IllegalArgumentException unless the sheet is a child
            // of a CoordinatorLayout with a bottom sheet behavior set.
            mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheetLayout);
            mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_COLLAPSED:
                        case BottomSheetBehavior.STATE_DRAGGING:
                        case BottomSheetBehavior.STATE_EXPANDED:
                        case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        case BottomSheetBehavior.STATE_HIDDEN:
                        case BottomSheetBehavior.STATE_SETTLING:
                        default:
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
            });

            mToggleBottomSheet.setColorFilter(ContextCompat.getColor(mParent.getContext(), R.color.DropdownlistIcon));
            mToggleBottomSheet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle only collapses; the sheet is expanded solely by
                    // showBottomSheetCallTypeInfo.
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
            mTextAcceptCallType = view.findViewById(R.id.textAcceptCallType);
            mTextAcceptCallType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handle text must already hold an id written by
                    // showBottomSheetCallTypeInfo; if it is empty or not a number,
                    // Integer.parseInt throws NumberFormatException and nothing is saved.
                    int iCallType = Integer.parseInt(mCallTypeHandleView.getText().toString());
                    // Mirrors the button sequence (close, save, notify) but shows no toast, and
                    // then collapses the sheet.
                    showCallType(false);
                    saveCallType(iCallType);
                    if (mParent.getClass() == DialerFragment.class) {
                        ((DialerFragment) mParent).setCallType(iCallType);
                    } else if (mParent.getClass() == ContactDetailsDetailFragment.class) {
                        ((ContactDetailsDetailFragment) mParent).selectCallType(iCallType);
                    }
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
        }
    }

    /**
     * Maps a call-type id to its icon on the selection button; an id matching no case leaves the
     * current icon, and nothing happens when there is no selection button.
     */
    public void updateCallTypeSelection(int id) {
        if (fab_call_type_selection != null) {
            //Update the selection call button to reflect the current call type selection
            switch (id) {
                case R.id.fab_call_back_type:
                    fab_call_type_selection.setImageDrawable(ContextCompat.getDrawable(mParent.getContext(), R.drawable.ic_callback_white_36dp));
                    break;

                case R.id.fab_local_access_type:
                    fab_call_type_selection.setImageDrawable(ContextCompat.getDrawable(mParent.getContext(), R.drawable.ic_language_white_36dp));
                    break;

                case R.id.fab_sms_type:
                    fab_call_type_selection.setImageDrawable(ContextCompat.getDrawable(mParent.getContext(), R.drawable.ic_textsms_white_36dp));
                    break;

                case R.id.fab_topup_type:
                    fab_call_type_selection.setImageDrawable(ContextCompat.getDrawable(mParent.getContext(), R.drawable.ic_airtime3));
                    break;

                case R.id.fab_voip_type:
                    fab_call_type_selection.setImageDrawable(ContextCompat.getDrawable(mParent.getContext(), R.drawable.ic_call_white_48dp));
                    break;
            }
        }
     }

    /**
     * Always runs the hide path, even when already closed, so the close animation replays and the
     * flag is forced to false.
     */
    public void dismissCallType() {
        showCallType(false);
    }

    /**
     * Toggles: closed opens, open closes, based on fabIsOpen.
     */
    public void showCallType() {
        showCallType(!fabIsOpen);
    }

    /**
     * Showing recomputes which buttons are visible on every open, so permission or login changes
     * since the last open are picked up.
     */
    private void showCallType(boolean bShow) {
        if (bShow) {
            //Determine which call types the user is currently permitted to use
            UserControl.Denial denial = new UserControl.Denial();
            // One Denial object is passed to every check and is not read afterwards in this
            // method.
            MobileVoipApplication application = (MobileVoipApplication) mParent.getActivity().getApplication();
            // Voip needs only the user permission, while the other types also need their feature
            // enabled in the permission control; && skips the user check when the feature is
            // disabled.
            boolean bVoipAllowed = application.mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip, denial);
            boolean bCallBackAllowed = application.mPermissionControl.isAllowed(PermissionControl.Permission.call_back) && application.mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack, denial);
            boolean bLocalAccessAllowed = application.mPermissionControl.isAllowed(PermissionControl.Permission.local_access) && application.mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess, denial);
            boolean bMessageAllowed = application.mPermissionControl.isAllowed(PermissionControl.Permission.sms) && application.mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage, denial);
            boolean bTopUpAllowed = application.mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up) && application.mUserControl.IsUserPermittedTo(UserControl.EPermission.MobileTopUp, denial);
            // The login button is hidden only for the LoggedOn state and shown for every other
            // state.
            boolean bShowLogin = application.mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn;
            fab_login_type.setVisibility(bShowLogin ? FloatingActionButton.GONE : FloatingActionButton.VISIBLE);

            // Each type and its info button share one flag, so an info button never shows without
            // its type.
            fab_voip_type.setVisibility(bVoipAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_voip_type_info.setVisibility(bVoipAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_call_back_type.setVisibility(bCallBackAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_call_back_type_info.setVisibility(bCallBackAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_local_access_type.setVisibility(bLocalAccessAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_local_access_type_info.setVisibility(bLocalAccessAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_sms_type.setVisibility(bMessageAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_sms_type_info.setVisibility(bMessageAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_topup_type.setVisibility(bTopUpAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);
            fab_topup_type_info.setVisibility(bTopUpAllowed ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);

            // Raises the holder above its siblings so the menu is drawn on top and receives
            // touches first.
            calltype_fab_layout.bringToFront();

            if (fab_call_type_selection != null) {
                fab_call_type_selection.startAnimation(fabOpen);
            }

            // The flag is set before the holder becomes visible, matching the state that the
            // toggles read.
            fabIsOpen = true;
            calltype_fab_layout.setVisibility(View.VISIBLE);
        } else {// hidden
            // INVISIBLE keeps the holder's layout space; the buttons' own visibility is left as it
            // was and recomputed on the next open.
            calltype_fab_layout.setVisibility(View.INVISIBLE);
            if (fab_call_type_selection != null) {
                fab_call_type_selection.startAnimation(fabClose);
            }

            fabIsOpen = false;
        }
    }

    /**
     * Writes the offset into the holder's existing layout params, then toggles, so a call while
     * open closes the menu and only stores the margin.
     */
    public void showCallType(int iTopOffset) {
        //Adjust the top margin
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) calltype_fab_layout.getLayoutParams();
        lp.topMargin = iTopOffset;
        showCallType(!fabIsOpen);
    }

    /**
     * Returns the stored id, or the Voip id when no value is stored or reading throws; for
     * example, with no saved key it returns R.id.fab_voip_type and sets the call icon.
     */
    public int getCallType() {
        //Retrieve stored current call type
        int iCallType = R.id.fab_voip_type;
        try {
            // Activity.getPreferences uses a file private to that activity class, so the choice is
            // shared by fragments hosted in the same activity.
            SharedPreferences sharedPref = mParent.getActivity().getPreferences(Context.MODE_PRIVATE);
            iCallType = sharedPref.getInt("iCalltype", R.id.fab_voip_type);
            // Reading also refreshes the selection icon, so calling this method has that side
            // effect.
            updateCallTypeSelection(iCallType);
        } catch (Exception e) { }
        return iCallType;
    }

    //input: id of call type selection button clicked
    public void showBottomSheetCallTypeInfo(int id, boolean infoOnly) {
        Log.d("CALLTYPEFAB", "[showBottomSheetCallTypeInfo] id: " + id + ", info only: " + infoOnly);

        // Without a sheet nothing is changed, including the accept control's visibility.
        if (mBottomSheetLayout == null) return;

        // infoOnly true hides accept so the sheet only describes the type; false shows it so the
        // type can be chosen from the sheet.
        if (infoOnly) {
            mTextAcceptCallType.setVisibility(View.GONE);
        }
        else {
            mTextAcceptCallType.setVisibility(View.VISIBLE);
        }

        // Each known id fills the handle, heading, accept text, title, colour, promotion text,
        // card, three icons and three info lines, then expands the sheet; an unknown id leaves the
        // sheet as it was and does not expand it.
        switch (id) {
            case R.id.fab_call_back_type: {
                // Locale.US keeps the digits ASCII whatever the device locale, so Integer.parseInt
                // in the accept handler reads them back to the same id.
                mCallTypeHandleView.setText(String.format(Locale.US, "%d", R.id.fab_call_back_type));
                mTxtCallType.setText(mParent.getResources().getText(R.string.CallTypeType));
                mTextAcceptCallType.setText(mParent.getResources().getText(R.string.CallTypeChooseType));
                mTextCurrentType.setText(mParent.getResources().getText(R.string.fab_call_type_call_back));
                mTextCurrentType.setTextColor(mParent.getResources().getColor(R.color.calltype_green));
                mTextCurrentTypeInfo.setText(mParent.getResources().getText(R.string.CallTypePromote_Call_Back));
                mImageCallType.setImageResource(R.drawable.ic_card_green_callback);
                mImageLine1.setImageResource(R.drawable.ic_icon_nointernet);
                mImageLine2.setImageResource(R.drawable.ic_icon_callback);
                mImageLine3.setImageResource(R.drawable.ic_icon_call);
                mTextInfo1.setText(mParent.getResources().getText(R.string.CallTypeInfo1_Call_Back));
                mTextInfo2.setText(mParent.getResources().getText(R.string.CallTypeInfo2_Call_Back));
                mTextInfo3.setText(mParent.getResources().getText(R.string.CallTypeInfo3_Call_Back));
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_local_access_type: {
                mCallTypeHandleView.setText(String.format(Locale.US, "%d", R.id.fab_local_access_type));
                mTxtCallType.setText(mParent.getResources().getText(R.string.CallTypeType));
                mTextAcceptCallType.setText(mParent.getResources().getText(R.string.CallTypeChooseType));
                mTextCurrentType.setText(mParent.getResources().getText(R.string.fab_call_type_local_access));
                mTextCurrentType.setTextColor(mParent.getResources().getColor(R.color.calltype_blue));
                mTextCurrentTypeInfo.setText(mParent.getResources().getText(R.string.CallTypePromote_Local_Access));
                mImageCallType.setImageResource(R.drawable.ic_card_blue_locallaccess);
                mImageLine1.setImageResource(R.drawable.ic_icon_nointernet);
                mImageLine2.setImageResource(R.drawable.ic_icon_callout);
                mImageLine3.setImageResource(R.drawable.ic_icon_call);
                mTextInfo1.setText(mParent.getResources().getText(R.string.CallTypeInfo1_Local_Access));
                mTextInfo2.setText(mParent.getResources().getText(R.string.CallTypeInfo2_Local_Access));
                mTextInfo3.setText(mParent.getResources().getText(R.string.CallTypeInfo3_Local_Access));
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_sms_type: {
                mCallTypeHandleView.setText(String.format(Locale.US, "%d", R.id.fab_sms_type));
                // SMS and top up use the feature heading and accept wording, unlike the three
                // calling types.
                mTxtCallType.setText(mParent.getResources().getText(R.string.CallTypeFeature));
                mTextAcceptCallType.setText(mParent.getResources().getText(R.string.CallTypeChooseFeature));
                mTextCurrentType.setText(mParent.getResources().getText(R.string.fab_call_type_message));
                mTextCurrentType.setTextColor(mParent.getResources().getColor(R.color.calltype_aqua));
                mTextCurrentTypeInfo.setText(mParent.getResources().getText(R.string.CallTypePromote_Message));
                mImageCallType.setImageResource(R.drawable.ic_card_aqua_message);
                mImageLine1.setImageResource(R.drawable.ic_icon_reliablemessaging);
                mImageLine2.setImageResource(R.drawable.ic_icon_multiplemessaging);
                mImageLine3.setImageResource(R.drawable.ic_icon_lowcost);
                mTextInfo1.setText(mParent.getResources().getText(R.string.CallTypeInfo1_Message));
                mTextInfo2.setText(mParent.getResources().getText(R.string.CallTypeInfo2_Message));
                mTextInfo3.setText(mParent.getResources().getText(R.string.CallTypeInfo3_Message));
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_topup_type: {
                mCallTypeHandleView.setText(String.format(Locale.US, "%d", R.id.fab_topup_type));
                mTxtCallType.setText(mParent.getResources().getText(R.string.CallTypeFeature));
                mTextAcceptCallType.setText(mParent.getResources().getText(R.string.CallTypeChooseFeature));
                mTextCurrentType.setText(mParent.getResources().getText(R.string.fab_call_type_topup));
                mTextCurrentType.setTextColor(mParent.getResources().getColor(R.color.calltype_yellow));
                mTextCurrentTypeInfo.setText(mParent.getResources().getText(R.string.CallTypePromote_TopUp));
                mImageCallType.setImageResource(R.drawable.ic_card_yellow_topup);
                mImageLine1.setImageResource(R.drawable.ic_icon_question);
                mImageLine2.setImageResource(R.drawable.ic_icon_topup);
                mImageLine3.setImageResource(R.drawable.ic_icon_lowestrates);
                mTextInfo1.setText(mParent.getResources().getText(R.string.CallTypeInfo1_TopUp));
                mTextInfo2.setText(mParent.getResources().getText(R.string.CallTypeInfo2_TopUp));
                mTextInfo3.setText(mParent.getResources().getText(R.string.CallTypeInfo3_TopUp));
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case R.id.fab_voip_type: {
                mCallTypeHandleView.setText(String.format(Locale.US, "%d", R.id.fab_voip_type));
                mTxtCallType.setText(mParent.getResources().getText(R.string.CallTypeType));
                mTextAcceptCallType.setText(mParent.getResources().getText(R.string.CallTypeChooseType));
                mTextCurrentType.setText(mParent.getResources().getText(R.string.fab_call_type_voip));
                mTextCurrentType.setTextColor(mParent.getResources().getColor(R.color.calltype_orange));
                mTextCurrentTypeInfo.setText(mParent.getResources().getText(R.string.CallTypePromote_Voip_Call));
                mImageCallType.setImageResource(R.drawable.ic_card_orange_voipcall);
                mImageLine1.setImageResource(R.drawable.ic_icon_wifi);
                mImageLine2.setImageResource(R.drawable.ic_icon_mobile);
                mImageLine3.setImageResource(R.drawable.ic_icon_settings);
                mTextInfo1.setText(mParent.getResources().getText(R.string.CallTypeInfo1_Voip_Call));
                mTextInfo2.setText(mParent.getResources().getText(R.string.CallTypeInfo2_Voip_Call));
                mTextInfo3.setText(mParent.getResources().getText(R.string.CallTypeInfo3_Voip_Call));
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            // Unknown ids fall through here after the accept visibility has already been changed
            // above.
            default:
                break;
        }
    }

    //input: id of call type selection button clicked
    private void saveCallType(int id) {
        //Save the selected call type
        try {
            SharedPreferences sharedPref = mParent.getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putInt("iCalltype", id);
            // commit writes synchronously and reports success, which the icon update below depends
            // on; the icon changes only when the write succeeded.
            boolean saved = edit.commit();
            if (saved) {
                updateCallTypeSelection(id);
                Log.d("CALLTYPE", "CallType saved");
            }
        }
        catch (Exception ex) {
            Log.d("CALLTYPE", "CallType not saved, error:" + ex.getMessage());
        }
    }
}
