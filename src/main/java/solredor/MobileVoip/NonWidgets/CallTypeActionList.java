/*
 * Builds the list of call types the current user may pick, in the order of the possible_call_types
 * string array. Each entry is matched, ignoring case, against five known names and checked against
 * the application's PermissionControl and UserControl. An entry that passes becomes a
 * CallTypeAction with a white icon that is either left untinted or tinted dark. The whole build
 * runs under the global CLock.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.CLock;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;

public class CallTypeActionList {

    /**
     * Created lazily by getInstance; the class keeps no other state, so each call to getActions
     * works only from its arguments.
     */
    private static CallTypeActionList m_cInstance = null;


    private CallTypeActionList() {
    }

    public static CallTypeActionList getInstance() {
        if ( m_cInstance == null )
            m_cInstance = new CallTypeActionList();

        return m_cInstance;
    }

    public ArrayList<CallTypeAction> getActions(BaseActivity baseActivity)
    {
        // Defaults to the dark-tinted icons.
        return getActions(baseActivity,false);
    }

    public ArrayList<CallTypeAction> getActions(BaseActivity baseActivity,boolean bLightImages) {

        // Taken before the try so that the finally below pairs this lock with one unlock, even if
        // a resource lookup throws.
        CLock.getInstance().myLock();

        ArrayList<CallTypeAction> lstActions = new ArrayList<>();

        try {

            // One Denial is shared by every check in the loop; nothing here reads whatever the
            // checks put in it.
            UserControl.Denial cDenial = new UserControl.Denial();
            // Entries are matched by their text, so the comparisons below rely on the array
            // holding these exact names, for example VOIP Call or Top Up.
            String[] sCallTypes = baseActivity.getResources().getStringArray(R.array.possible_call_types);
            Drawable oImage;
            // The cast requires the application object to be a MobileVoipApplication; any other
            // class throws ClassCastException.
            MobileVoipApplication application = (MobileVoipApplication) baseActivity.getApplication();

            // Array entries that match none of the five names are skipped, and a name listed twice
            // yields two actions when permitted.
            for (int iCounter = 0; iCounter < sCallTypes.length; iCounter++) {

                if (sCallTypes[iCounter].compareToIgnoreCase( "VOIP Call" ) == 0) {

                    // VOIP is gated by UserControl alone, so its action carries a null
                    // PermissionControl permission.
                    if ( application.mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip, cDenial ) ) {

                        // The light variant clears any color filter so the white icon shows as
                        // drawn; the dark variant tints it with CallTypeDark using SRC_ATOP, which
                        // keeps the icon's shape.
                        if ( bLightImages ) {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_call_white_48dp);
                            oImage.clearColorFilter();
                        } else {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_call_white_48dp);
                            oImage.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        lstActions.add(
                                new CallTypeAction(
                                        oImage,
                                        R.id.fab_voip_type,
                                        sCallTypes[iCounter],
                                        UserControl.EPermission.CallVoip,
                                        null));
                    }

                } else if (sCallTypes[iCounter].compareToIgnoreCase( "Call Back" ) == 0) {

                    // Both the feature flag and the user right must pass; && stops at a disabled
                    // feature, so UserControl is not asked in that case.
                    if ( application.mPermissionControl.isAllowed(PermissionControl.Permission.call_back) &&
                            application.mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack, cDenial ) ) {

                        if ( bLightImages ) {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_callback_white_36dp);
                            oImage.clearColorFilter();
                        } else {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_callback_white_36dp);
                            oImage.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        lstActions.add(
                                new CallTypeAction(
                                        oImage,
                                        R.id.fab_call_back_type,
                                        sCallTypes[iCounter],
                                        UserControl.EPermission.CallBack,
                                        PermissionControl.Permission.call_back));
                    }

                } else if (sCallTypes[iCounter].compareToIgnoreCase( "Local Access" ) == 0) {

                    // Local access uses the same two checks as call back, with its own permission
                    // pair.
                    if ( application.mPermissionControl.isAllowed(PermissionControl.Permission.local_access) &&
                            application.mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess, cDenial ) ) {

                        if ( bLightImages ) {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_language_white_36dp);
                            oImage.clearColorFilter();
                        } else {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_language_white_36dp);
                            oImage.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        lstActions.add(
                                new CallTypeAction(
                                        oImage,
                                        R.id.fab_local_access_type,
                                        sCallTypes[iCounter],
                                        UserControl.EPermission.LocalAccess,
                                        PermissionControl.Permission.local_access));
                    }

                } else if (sCallTypes[iCounter].compareToIgnoreCase( "Message" ) == 0) {

                    // Messaging needs the sms feature and the SendMessage user right.
                    if (application.mPermissionControl.isAllowed(PermissionControl.Permission.sms) &&
                            application.mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage, cDenial )) {

                        if ( bLightImages ) {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_textsms_white_36dp);
                            oImage.clearColorFilter();
                        } else {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_textsms_white_36dp);
                            oImage.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        lstActions.add(
                                new CallTypeAction(
                                        oImage,
                                        R.id.fab_sms_type,
                                        sCallTypes[iCounter],
                                        UserControl.EPermission.SendMessage,
                                        PermissionControl.Permission.sms));

                    }

                } else if (sCallTypes[iCounter].compareToIgnoreCase( "Top Up" ) == 0) {

                    // Top up checks the MobileTopUp user right here, but the action stores null as
                    // its UserControl permission.
                    if (application.mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up) &&
                            application.mUserControl.IsUserPermittedTo(UserControl.EPermission.MobileTopUp, cDenial )) {

                        if ( bLightImages ) {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            oImage.clearColorFilter();
                        } else {
                            oImage = baseActivity.getBaseDrawable(R.drawable.ic_mobile_top_up_white_v2_36dp);
                            oImage.setColorFilter(ContextCompat.getColor(baseActivity, R.color.CallTypeDark), PorterDuff.Mode.SRC_ATOP);
                        }
                        lstActions.add(
                                new CallTypeAction(
                                        oImage,
                                        R.id.fab_topup_type,
                                        sCallTypes[iCounter],
                                        null,
                                        PermissionControl.Permission.show_mobile_top_up));
                    }

                }
            }

        }
        finally {
            // Released in every path, including a throw from getStringArray or a drawable lookup.
            CLock.getInstance().myUnlock();
        }

        // May be empty when no listed type passes its checks.
        return lstActions;
    }
}
