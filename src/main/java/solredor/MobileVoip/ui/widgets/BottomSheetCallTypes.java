/*
 * Shows a bottom-anchored dialog that lists call type actions and reports the user's choice
 * through a broadcast. getInstance returns one lazily created instance. Each showCallActionSheet
 * call builds a fresh dialog, so no dialog state is kept between calls. The rows come from
 * CallTypeActionList, and a tap on a row with a positive call type id broadcasts that id; any tap
 * closes the dialog.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import solredor.MobileVoip.NonWidgets.CallTypeAction;
import solredor.MobileVoip.NonWidgets.CallTypeActionList;
import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.BottomSheetActionAdapter;
import solredor.MobileVoip.ui.activities.BaseActivity;

public class BottomSheetCallTypes {
    // region Members
    private static BottomSheetCallTypes m_cInstance = null;
    // endregion

    // region Constructor
    public static BottomSheetCallTypes getInstance() {
        // The instance is created on the first call and reused afterwards; the constructor is
        // protected, so most callers obtain it only through this method.
        if (m_cInstance == null) {
            m_cInstance = new BottomSheetCallTypes();
        }
        return m_cInstance;
    }

    protected BottomSheetCallTypes() {
    }
    // endregion

    // region Methods
    public void showCallActionSheet(final BaseActivity baseActivity) {
        // Create dialog
        final Dialog bottomSheet = new Dialog(baseActivity, R.style.AppTheme_BottomSheet);
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setContentView(R.layout.dialog_bottom_sheet);

        // Create list view with actions
        ListView actionList = (ListView) bottomSheet.findViewById(R.id.actionlist);
        BottomSheetActionAdapter actionAdapter = new BottomSheetActionAdapter(
                baseActivity,
                R.layout.listview_row_action,
                CallTypeActionList.getInstance().getActions(baseActivity));
        actionList.setAdapter(actionAdapter);

        // Add click listener
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get selected item
                CallTypeAction selectedAction = (CallTypeAction) parent.getItemAtPosition(position);

                // Send broadcast with call type id if it is a real call type
                if (selectedAction != null && selectedAction.getCallTypeId() > 0) {
                    // Rows whose call type id is zero or negative only close the dialog and send
                    // nothing; receivers read the id from the SELECTED_CALLTYPE extra.
                    Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_SHEET_SELECTED");
                    iIntent.putExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", selectedAction.getCallTypeId());
                    baseActivity.sendBroadcast(iIntent);
                }

                // Close dialog
                bottomSheet.dismiss();
            }
        });

        // Resize dialog after setting adapter
        DisplayMetrics metrics   = baseActivity.getResources().getDisplayMetrics();
        final int      iWidth    = metrics.widthPixels;
        // The dialog takes the full screen width by default and half of it in landscape, e.g. 1920
        // px becomes 960 px; the iWidth > 0 check limits the halving to positive measurements.
        int            iDlgWidth = iWidth;

        // If we're in landscape orientation set width to w/2
        if (baseActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
            iWidth > 0) {
            iDlgWidth = iWidth / 2;
        }

        // Set dialog size
        bottomSheet.getWindow().setLayout(iDlgWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Layout and gravity are applied to the window after setContentView so the sheet spans the
        // chosen width, sizes its height to its rows and sits on the bottom edge.
        bottomSheet.getWindow().setGravity(Gravity.BOTTOM);

        // Show dialog
        bottomSheet.show();
    }
    // endregion
}
