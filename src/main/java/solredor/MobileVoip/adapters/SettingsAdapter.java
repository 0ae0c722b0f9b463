/*
 * Shows the settings menu as a RecyclerView grid of tiles and turns a tile tap into an action.
 * Each tile is built from a SettingsFragment.ItemHolder's title, icon and id. onBindViewHolder
 * copies each item's id onto the tile's SettingsCardview. The click listener dismisses the parent
 * fragment and switches on that id to open a fragment through BaseActivity.currentActivity, start
 * a password or username recovery flow, or toggle the proximity sensor. setItemVisible moves items
 * between the shown list and a hidden list and refreshes the grid, so getItemCount counts only
 * shown items.
 */
package solredor.MobileVoip.adapters;

import GarleLin.CLock;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import solredor.MobileVoip.NonWidgets.NetworkHelper;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;
import solredor.MobileVoip.ui.fragments.settings.AccountFragment;
import solredor.MobileVoip.ui.fragments.settings.CallerIDFragment;
import solredor.MobileVoip.ui.fragments.settings.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.settings.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.settings.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.settings.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.settings.SettingsFragment;
import solredor.MobileVoip.ui.widgets.SettingsCardview;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

/**
 * Positions passed to onBindViewHolder index into mItems, the shown tiles; mHiddenItems holds
 * items taken out by setItemVisible.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {
    // data is passed into the constructor
    public SettingsAdapter(SettingsFragment parent, List<SettingsFragment.ItemHolder> data) {
        // The inflater comes from the parent fragment's context and is reused for every tile in
        // onCreateViewHolder.
        this.mInflater = LayoutInflater.from(parent.getContext());
        // The caller's list is kept rather than copied, so setItemVisible edits the same list the
        // SettingsFragment passed in.
        this.mItems = data;
        this.mParent = parent;
        // Starts empty and only gains entries when an item is hidden with View.GONE.
        mHiddenItems = new ArrayList<SettingsFragment.ItemHolder>();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView gridIcon;
        SettingsCardview cardview;
        public ViewHolder(View itemView) {
            super(itemView);
            // All three views come from settings_grid_layout; cardview is the clickable tile that
            // carries the item id.
            title = itemView.findViewById(R.id.gridText);
            gridIcon = itemView.findViewById(R.id.gridIcon);
            cardview = itemView.findViewById(R.id.cardview_generic);
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.settings_grid_layout, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(mItems.get(position).getTitle());
        holder.gridIcon.setImageResource(mItems.get(position).getIcon());
        // The id is stored on the tile so the click handler reads it from the view rather than
        // from position, which can shift after setItemVisible reorders mItems.
        holder.cardview.fragmentId = mItems.get(position).getId();

        // A new listener is set on each bind, replacing the one left from an earlier item when the
        // holder is recycled.
        holder.cardview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsCardview cardview = (SettingsCardview) v;
                TextView tv = ((TextView) v.findViewById(R.id.gridText));
                // The visible tile title, used only in the account case's toast.
                CharSequence title = tv.getText();
                int nrProduct606 = 606;
                int nrProduct193 = 193;
                int nrProduct207 = 207;
                // Filled in by GetWxxProductNr in the account case; other cases ignore it.
                IUserAccount.WxxProduct product = new IUserAccount.WxxProduct();
                // The settings dialog closes before any action runs, so even a tap that ends up
                // doing nothing, such as an account tap whose product number cannot be read, still
                // closes it.
                mParent.dismiss();
                // Case keys are drawable or layout resource ids, so an ItemHolder id must equal
                // one of them for its tile to act; any other id only closes the dialog.
                switch (cardview.fragmentId) {
                    case R.drawable.ic_forgot_password_white_36dp: {
                        // Sends a menu analytics event tagged as logged off, then casts the
                        // current activity to MainActivity, which requires that activity to be a
                        // MainActivity.
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff)
                        );

                        ((MainActivity)BaseActivity.currentActivity).startForgotPasswordAction();
                    } break;
                    // Same pattern as forgot password, for the username recovery flow.
                    case R.drawable.ic_forgot_username_white_36dp: {
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                BaseActivity.currentActivity.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                                BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff)
                        );

                        ((MainActivity)BaseActivity.currentActivity).startForgotUsernameAction();
                    } break;
                    case R.drawable.ic_person_add_white_36dp: {
                        // Registration needs a connection. With one, it logs a click count of 1
                        // and opens RegistrationFragment. Without one, it shows an alert with a
                        // single OK button that has no handler.
                        if (NetworkHelper.isNetworkAvailable(BaseActivity.currentActivity)) {
                            // Log to google analytics
                            MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                    BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                                    BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventAction_NewUser),
                                    BaseActivity.currentActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);
                            BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register", null);
                        } else {
                            MobileApplication.instance.mUserControl.ShowAlertDialog(BaseActivity.currentActivity.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
                                    BaseActivity.currentActivity.getString(R.string.SettingsActivity_CreateUserNoConnection),
                                    new UserControl.Alert.Button(BaseActivity.currentActivity.getString(R.string.Global_ButtonTextOk), null), null);
                        }
                    } break;
                    case R.layout.fragment_volume_control: {
                        BaseActivity.currentActivity.showFragment(VolumeControlFragment.class, null, null, "Volume Control", null);
                    } break;
                    // The key is the "on" drawable id, although the tile's icon switches between
                    // on and off images below.
                    case R.drawable.ic_proximity_on_36dp: {
                        // The CLock lock is held across reading and setting the sensor state, so
                        // the toggle does not interleave with other code taking the same lock. The
                        // finally block releases it even if a call throws.
                        CLock.getInstance().myLock();
                        Debug.EnterFunction();
                        try {
                            // Flips the current state: enabled becomes disabled and disabled
                            // becomes enabled.
                            boolean enable = !DeviceSpecific.Instance().isProximitySensorEnabled();
                            DeviceSpecific.Instance().toggleProximitySensor(enable);
                            MobileApplication.instance.mUserControl.PopupToast("Proximity Sensor is " + (enable ? "enabled" : "disabled"), Toast.LENGTH_SHORT, Gravity.CENTER);
                            MobileApplication.instance.getApplicationType();

                            // The icon is looked up inside the clicked tile, so only that tile's
                            // image changes. If it is not found, both the icon change and the
                            // analytics event are skipped.
                            ImageView iv = (ImageView)v.findViewById(R.id.gridIcon);
                            if (iv != null) {
                                if(enable) {
                                    iv.setImageResource(R.drawable.ic_proximity_on_36dp);
                                } else {
                                    iv.setImageResource(R.drawable.ic_proximity_off_36dp);
                                }

                                if (MobileVoipApplication.instance != null) {
                                    MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                                            v.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
                                            v.getResources().getString(R.string.AnalyticsEventAction_ProximitySensor),
                                            v.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn)
                                    );
                                }
                            }
                        } finally {
                            Debug.ExitFunction();
                            CLock.getInstance().myUnlock();
                        }
                    } break;
                    // The account screen opens only when a product number can be read and it is
                    // not 606, 193 or 207. For those three a toast appears instead. If the read
                    // fails, nothing else happens.
                    case R.layout.fragment_account: {
                        if(UserAccount.getInstance().GetWxxProductNr(product)) {
                            if (product.wxxProductNr == nrProduct606 ||
                                        product.wxxProductNr == nrProduct193 ||
                                        product.wxxProductNr == nrProduct207) {
                                // Title and number are joined with no space: with title Account
                                // and number 193 the text is "AccountwxxProductNr: 193".
                                Toast.makeText(v.getContext(), title + "wxxProductNr: " + product.wxxProductNr, Toast.LENGTH_SHORT).show();
                            } else {
                                BaseActivity.currentActivity.showFragment(AccountFragment.class, null, null, "Account", null);
                            }
                        }
                    } break;
                    // The remaining tiles each open one fragment by class, with a fixed tag
                    // string.
                    case R.layout.fragment_callerid: {
                        BaseActivity.currentActivity.showFragment(CallerIDFragment.class, null, null, "Caller ID", null);
                    } break;
                    case R.layout.fragment_localaccess_wizard: {
                        BaseActivity.currentActivity.showFragment(LocalAccessFragment.class, null, null, "Local Access", null);
                    } break;
                    case R.layout.fragment_diagnose: {
                        BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                    } break;
                    case R.layout.fragment_feedback: {
                        BaseActivity.currentActivity.showFragment(FeedbackFragment.class, null, null, "Customer Service", null);
                    } break;
                }
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Counts shown items only; hidden ones are left out.
        return mItems.size();
    }

    public void setItemVisible(int id, int visibilty) {
        // Only View.GONE hides; any other value, such as View.VISIBLE or View.INVISIBLE, tries to
        // show the item. An id matching no item changes nothing.
        if(visibilty == View.GONE) {
            for(SettingsFragment.ItemHolder item : mItems) {
                if(item.getId() == id) {
                    // The item moves from mItems to mHiddenItems. Breaking right after the removal
                    // keeps the for-each from continuing over a list it just changed, which would
                    // throw ConcurrentModificationException.
                    mHiddenItems.add(item);
                    mItems.remove(item);
                    notifyDataSetChanged();
                    break;
                }
            }
        } else {
            // Checks whether the id is already shown, so a repeated show call does not add it
            // twice.
            boolean found = false;
            for(SettingsFragment.ItemHolder item : mItems) {
                if(item.getId() == id) {
                    found = true;
                }
            }

            if(!found) {
                for (SettingsFragment.ItemHolder item : mHiddenItems) {
                    if (item.getId() == id) {
                        // A restored item goes to the front, not its old place: with shown [A, B,
                        // C], hiding B gives [A, C], and showing B again gives [B, A, C].
                        mItems.add(0, item);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    List<SettingsFragment.ItemHolder> mItems;
    /**
     * Items taken out by setItemVisible, kept so they can be shown again.
     */
    List<SettingsFragment.ItemHolder> mHiddenItems;
    LayoutInflater mInflater;
    /**
     * Dismissed on every tile click.
     */
    SettingsFragment mParent;
}
