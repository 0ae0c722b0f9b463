/*
 * Holds one call type choice as CallTypeActionList builds it: its icon, its display name, a view
 * id and the two permissions that allowed it. All values are fixed at construction.
 */
package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;

public class CallTypeAction {

    private Drawable	m_sDrawable;
    private String     	m_sName;
    /**
     * Null for the top-up action.
     */
    private UserControl.EPermission	m_cUCPermission;
    /**
     * Null for the VOIP action.
     */
    private PermissionControl.Permission  m_cPermission;
    /**
     * A view id such as R.id.fab_voip_type, not an index.
     */
    private int			m_iCallTypeId;


    public CallTypeAction(Drawable sDrawable, int iCallTypeId, String sName, UserControl.EPermission cUCPermission, PermissionControl.Permission cPermission) {
        m_sDrawable = sDrawable;
        m_sName = sName;
        m_cUCPermission = cUCPermission;
        m_cPermission   = cPermission;
        m_iCallTypeId   = iCallTypeId;
    }

    public Drawable getDrawable() {
        return m_sDrawable;
    }

    public String getName() {
        return m_sName;
    }

    public UserControl.EPermission getUserControlPermission() {
        return m_cUCPermission;
    }

    public PermissionControl.Permission getPermission() { return m_cPermission; }

    public int getCallTypeId() { return m_iCallTypeId; }
}
