/*
 * Holds a contact filter's icon and name, both fixed at construction, and a selection flag that
 * starts false and changes only through setSelected.
 */
package solredor.MobileVoip.NonWidgets;

import android.graphics.drawable.Drawable;

public class ContactFilterAction {

    private Drawable	m_sDrawable;
    private String     	m_sName;
    private boolean     m_bSelected;

    public ContactFilterAction(Drawable sDrawable, String sName) {
        m_sDrawable = sDrawable;
        m_sName = sName;
        m_bSelected = false;
    }

    public Drawable getDrawable() {
        return m_sDrawable;
    }

    public String getName() {
        return m_sName;
    }

    public boolean isSelected() { return m_bSelected; }

    public void setSelected( boolean select ) { m_bSelected = select; }
}
