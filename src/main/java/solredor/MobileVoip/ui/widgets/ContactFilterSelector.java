/*
 * Builds and places a contact filter picker that marks the current filter and broadcasts the name
 * of the one the user picks. newInstance replaces the shared instance on every call, and the
 * constructor builds the dialog right away, so the list and its preselection reflect the settings
 * at creation time. getActions supplies one row per filter string, and createDialog marks the row
 * for the current contact view and handles taps. showActionSheet places the dialog beside an
 * anchor before showing it. Closing the dialog through a tap, a touch outside or hideActionSheet
 * sends a GONE broadcast once showActionSheet has registered the dismiss listener.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import solredor.MobileVoip.NonWidgets.ContactFilterAction;
import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.ContactFilterAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.PhoneDataControl;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

public class ContactFilterSelector {
    // region Members
    private static ContactFilterSelector m_cInstance = null;
    private BaseActivity m_BaseActivity = null;
    private ArrayList<ContactFilterAction> m_Items = null;
    /**
     * Created once per instance in createDialog and reused by every showActionSheet and
     * hideActionSheet call.
     */
    private Dialog m_dlgActions = null;
    // endregion

    // region Constructor
    public static ContactFilterSelector newInstance(BaseActivity baseActivity) {
        m_cInstance = new ContactFilterSelector(baseActivity);
        return m_cInstance;
    }

    protected ContactFilterSelector(BaseActivity baseActivity) {
        m_BaseActivity = baseActivity;
        createDialog();
    }
    // endregion

    // region Methods
    private void createDialog() {
        // Create dialog
        m_dlgActions = new Dialog(m_BaseActivity, R.style.AppTheme_ActionSheet);
        m_dlgActions.setCanceledOnTouchOutside(true);
        m_dlgActions.setContentView(R.layout.dialog_contactfilter_selector);

        // Get default actions, add text to simple spinner List item
        m_Items = getActions();
        PhoneDataControl.EContactView eSelectedView = m_BaseActivity.getApp().mPhoneDataControl.getContactView();
        // The row index is the enum ordinal, so the filter arrays must list filters in
        // EContactView order and hold at least ordinal + 1 entries, or get() throws.
        int iSelectedPosition = eSelectedView.ordinal();

        // For callmi case it is possible, that a value was stored in config storage
        // which isn't possible in callmi case (iSelectedPosition value is then too large).
        if (m_BaseActivity.getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi &&
            iSelectedPosition == 3) {
            // Callmi uses the shorter list, so a stored ordinal of 3 is mapped to row 2.
            iSelectedPosition = 2;
        }

        m_Items.get(iSelectedPosition).setSelected(true);

        Log.d("FILTER", "[" + getClass().getName() + "] > createDialog()," +
                "selectedView: " + eSelectedView.name() +
                ", pos: " + eSelectedView.ordinal());

        // Create adapter and assign click listener
        final ContactFilterAdapter adapter = new ContactFilterAdapter(
                m_BaseActivity,
                android.R.layout.simple_spinner_item,
                m_Items);
        ListView actionList = (ListView) m_dlgActions.findViewById(R.id.contact_filter_list);
        actionList.setAdapter(adapter);

        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get selected item
                ContactFilterAction selectedAction = (ContactFilterAction)parent.getItemAtPosition(position);

                // Check if a valid filter was selected
                if (selectedAction != null && selectedAction.getName() != null && selectedAction.getName().isEmpty() == false) {
                    // Only rows with a non-empty name count as a choice; the adapter moves its
                    // selection mark to that row before the analytics event and the broadcast.
                    adapter.setSelectedItem(position);
                    adapter.notifyDataSetChanged();

                    // Analytics
                    if(MobileVoipApplication.instance != null) {
                        // The event action is the begin string, the filter name and the end string
                        // joined together; the event is skipped when the application instance is
                        // null.
                        MobileVoipApplication.instance.getDefaultTracker().sendEvent(m_BaseActivity.getResources().getString(R.string.AnalyticsCategories_Contacts),
                                m_BaseActivity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterBegin) + selectedAction.getName() + m_BaseActivity.getResources().getString(R.string.AnalyticsEventAction_SetContactFilterEnd),
                                m_BaseActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L);
                    }

                    // Notify contact tabs
                    Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
                    // Receivers get the filter by its display name in SELECTED_FILTER, not by its
                    // position.
                    iIntent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", selectedAction.getName());
                    m_BaseActivity.sendBroadcast(iIntent);
                }

                // Hide dialog
                m_dlgActions.cancel();
            }
        });
    }

    public ArrayList<ContactFilterAction> getActions() {
        // The global CLock is held while the list is built, and the finally block releases it even
        // if a resource lookup throws.
        CLock.getInstance().myLock();
        ArrayList<ContactFilterAction> lstActions = new ArrayList<ContactFilterAction>();

        try {
            // Get available filters
            String[] lstPossibleFilter = null;

            if (m_BaseActivity.getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
                // The array chosen here must match the clamping in createDialog, because row
                // positions stand for contact view ordinals.
                lstPossibleFilter = m_BaseActivity.getResources().getStringArray(R.array.possible_contact_filters_novoip);
            } else {
                lstPossibleFilter = m_BaseActivity.getResources().getStringArray(R.array.possible_contact_filters);
            }

            if (lstPossibleFilter != null) {
                // Each row starts with the unchecked radio icon; createDialog marks the current
                // row afterwards.
                for (int iFilters = 0; iFilters < lstPossibleFilter.length; iFilters++) {
                    // Get image node
                    Drawable oImage = m_BaseActivity.getBaseDrawable(R.drawable.btn_radio_unchecked_24dp);

                    // Get text node
                    String sName = lstPossibleFilter[iFilters];

                    // Add action
                    lstActions.add(new ContactFilterAction(oImage, sName));
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return lstActions;
    }

    public void showActionSheet(int iTop, int iLeft, int iHeight, int iBottomOffset) {
        // Calculate y pos
        Display display = m_BaseActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        Point size = new Point();
        display.getMetrics(metrics);
        display.getSize(size);

        // This is the same height estimate as in the call type selector: the DIP conversion and
        // the division by density cancel out, leaving spinner_line_height in pixels per row.
        float iSingleRow = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, m_BaseActivity.getResources().getDimension(R.dimen.spinner_line_height), metrics) /
                metrics.density;
        int iItemCount = 0;

        // Without a list the row count stays zero, so the estimated height is zero.
        if (m_Items != null) {
            iItemCount = m_Items.size();
        }

        int iExpectedDlgHeight = (int)(iItemCount * iSingleRow);
        int iRowY              = iTop + iHeight;

        if (iRowY + iExpectedDlgHeight > size.y - iBottomOffset) {
            iRowY = iTop - iExpectedDlgHeight;
        }

        // Set parameters
        WindowManager.LayoutParams wmlp = m_dlgActions.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.START;
        // x is moved left of iLeft by the contactfilter_selection_width dimension plus 4 px, e.g.
        // iLeft 700 and a width of 200 give 496.
        wmlp.x       = iLeft - (int)m_BaseActivity.getResources().getDimension(R.dimen.contactfilter_selection_width) - 4;
        wmlp.y       = iRowY;

        // Send broadcast when dialog is dismissed
        m_dlgActions.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // A new listener is registered on each show, replacing the previous one. It fires for
            // taps, outside touches and hideActionSheet alike, since cancel also dismisses.
            public void onDismiss(DialogInterface dialog) {
                Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                m_BaseActivity.sendBroadcast(iIntent);
            }
        });

        Log.d("FILTER", "[" + getClass().getName() + "] > showActionSheet()," +
                " x: " + wmlp.x + ", y: " + wmlp.y);

        m_dlgActions.show();
    }

    public void hideActionSheet() {
        // cancel() dismisses the dialog, so the GONE broadcast follows if a show has registered
        // the listener.
        m_dlgActions.cancel();
    }
    // endregion
}
