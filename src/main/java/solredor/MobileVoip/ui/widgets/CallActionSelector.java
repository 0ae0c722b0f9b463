/*
 * Shows a call type picker as a small dialog placed next to a caller-supplied anchor: below it if
 * the rows fit above the bottom limit, above it otherwise. Like the bottom sheet variant, it is
 * one lazily created instance that builds a new dialog on every call. A tap on a row with a
 * positive call type id broadcasts that id as an action selector broadcast, and every tap
 * dismisses the dialog. Every dismissal, whether from a tap or a touch outside, also sends a
 * separate GONE broadcast.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import solredor.MobileVoip.NonWidgets.CallTypeAction;
import solredor.MobileVoip.NonWidgets.CallTypeActionList;
import solredor.MobileVoip.R;
import solredor.MobileVoip.adapters.SpinnerActionAdapter;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

public class CallActionSelector {
    // region Members
    private static CallActionSelector m_cInstance = null;
    // endregion

    // region Constructor
    public static CallActionSelector getInstance() {
        if (m_cInstance == null) {
            m_cInstance = new CallActionSelector();
        }
        return m_cInstance;
    }

    protected CallActionSelector() {
    }
    // endregion

    // region Methods
    public void showCallActionSheet(final BaseActivity baseActivity, int iTop, int iLeft, int iHeight, int iBottomOffset) {
        // Create dialog
        final Dialog dlgActions = new Dialog(baseActivity, R.style.AppTheme_ActionSheet);
        dlgActions.setCanceledOnTouchOutside(true);
        dlgActions.setContentView(R.layout.dialog_calltype_selector);

        // Get default actions, add text to simple spinner List item
        ArrayList<CallTypeAction> items = CallTypeActionList.getInstance().getActions(baseActivity, true);
        // The list is fetched with the extra true flag and kept in items, because its size is
        // needed again below to estimate the dialog height.
        ListView actionList = (ListView) dlgActions.findViewById(R.id.actionlist);
        SpinnerActionAdapter callTypeAdapter = new SpinnerActionAdapter(
                baseActivity,
                android.R.layout.simple_spinner_item,
                items);
        actionList.setAdapter(callTypeAdapter);

        // Add click listener
        actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get selected item
                CallTypeAction selectedAction = (CallTypeAction) parent.getItemAtPosition(position);

                // Send broadcast with call type id if it is a real call type
                if (selectedAction != null && selectedAction.getCallTypeId() > 0) {
                    Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR");
                    iIntent.putExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", selectedAction.getCallTypeId());
                    baseActivity.sendBroadcast(iIntent);
                }

                // Hide dialog
                dlgActions.dismiss();
            }
        });

        // Calculate y pos
        Display display = baseActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        Point size = new Point();
        display.getMetrics(metrics);
        display.getSize(size);

        // applyDimension with DIP multiplies by density and the division undoes it, so iSingleRow
        // equals spinner_line_height in pixels, e.g. 48 px at density 2 gives 96, then 48.
        float iSingleRow = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseActivity.getResources().getDimension(R.dimen.spinner_line_height), metrics) /
                           metrics.density;
        // The estimate assumes every row has that single height, e.g. 5 items of 48 px give 240
        // px.
        int iExpectedDlgHeight = (int)(items.size() * iSingleRow);
        int iRowY              = iTop + iHeight;

        // If the list would reach past the screen height minus iBottomOffset, it goes above the
        // anchor instead. With iTop 1500, iHeight 60, 240 px of rows, a 1920 px screen and an
        // offset of 200, 1800 exceeds 1720, so y becomes 1500 - 240 = 1260.
        if (iRowY + iExpectedDlgHeight > size.y - iBottomOffset) {
            iRowY = iTop - iExpectedDlgHeight;
        }

        // Set parameters
        WindowManager.LayoutParams wmlp = dlgActions.getWindow().getAttributes();
        // TOP | START gravity makes x and y offsets from the window's top-left corner rather than
        // from its centre.
        wmlp.gravity         = Gravity.TOP | Gravity.START;
        wmlp.x               = iLeft;
        wmlp.y               = iRowY;

        // Send broadcast when dialog is dismissed
        dlgActions.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE");
                baseActivity.sendBroadcast(iIntent);
            }
        });

        dlgActions.show();
    }
    // endregion
}
