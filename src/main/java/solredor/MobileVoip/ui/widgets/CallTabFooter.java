/*
 * Wires the dialpad, contacts and history buttons of a tab fragment's footer to tab switching, and
 * tints the button of the active tab. One shared instance keeps the fragment and button references
 * from the most recent setFooter call. The click listeners map a button id back to a
 * BodyFragmentType through those same fields. Switching is delegated to the nearest ancestor
 * fragment whose class is exactly CallTabControlFragment, found by walking up the parent
 * fragments. showTabFragment performs the same switch for any fragment, without using the footer
 * buttons.
 */
package solredor.MobileVoip.ui.widgets;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import solredor.MobileVoip.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;

public class CallTabFooter {
    // region Members
    private static CallTabFooter m_cInstance = null;
    private ImageButton m_btnDialpad = null;
    private ImageButton m_btnContacts = null;
    private ImageButton m_btnHistory = null;
    /**
     * Fragment whose view holds the footer. setFooter sets it, and it supplies the body type, the
     * context for colours and the starting point of the parent search.
     */
    private BaseFragment m_cFragment = null;
    // endregion

    // region Constructor
    public static CallTabFooter getInstance() {
        if (m_cInstance == null) {
            m_cInstance = new CallTabFooter();
        }

        return m_cInstance;
    }

    private CallTabFooter() {
    }
    // endregion

    // region Methods
    public void setFooter(BaseFragment oFragment) {
        // Set fragment and get ids
        m_cFragment = oFragment;

        // getView() is dereferenced directly, so setFooter expects the fragment's view to exist
        // already. With a null fragment, the button fields keep whatever the previous call stored.
        if (m_cFragment != null) {
            m_btnDialpad  = (ImageButton) m_cFragment.getView().findViewById(R.id.imagebuttondialer);
            m_btnContacts = (ImageButton) m_cFragment.getView().findViewById(R.id.imagebuttoncontacts);
            m_btnHistory  = (ImageButton) m_cFragment.getView().findViewById(R.id.imagebuttonhistory);
        }

        // Set click listeners
        if (m_btnDialpad != null) {
            m_btnDialpad.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Dialpad");
                    // The view id is passed rather than a tab type; goToSubTab maps it back by
                    // comparing it against the stored buttons.
                    goToSubTab(view.getId());
                }
            });
        }

        if (m_btnContacts != null) {
            m_btnContacts.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto Contacts (id: ");
                    goToSubTab(view.getId());
                }
            });
        }

        if (m_btnHistory != null) {
            m_btnHistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.d("CONTAINER", "[" + getClass().getName() + "] > onClick() -> Goto History");
                    goToSubTab(view.getId());
                }
            });
        }

        // Update sub tab state (color of buttons...)
        updateTabState();
    }

    private void updateTabState() {
        // Get fragment type = current sub tab in container
        if (m_cFragment != null) {
            // Every case touches all three buttons, so the footer layout must contain all three
            // ids. The active tab's icon gets HeaderIcon and the others get FooterIcon. mutate()
            // gives each button its own drawable state, so the tint does not spread to other users
            // of the same image. Other body types leave the buttons unchanged.
            switch (m_cFragment.getBodyFragmentType()) {
                case Dialer:
                    m_btnDialpad.setSelected(true);
                    m_btnContacts.setSelected(false);
                    m_btnHistory.setSelected(false);
                    m_btnDialpad.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    m_btnContacts.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    m_btnHistory.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    break;
                case Contacts:
                    m_btnDialpad.setSelected(false);
                    m_btnContacts.setSelected(true);
                    m_btnHistory.setSelected(false);
                    m_btnDialpad.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    m_btnContacts.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    m_btnHistory.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    break;
                case History:
                    m_btnDialpad.setSelected(false);
                    m_btnContacts.setSelected(false);
                    m_btnHistory.setSelected(true);
                    m_btnDialpad.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    m_btnContacts.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.FooterIcon), PorterDuff.Mode.SRC_ATOP);
                    m_btnHistory.getDrawable().mutate().setColorFilter(ContextCompat.getColor(m_cFragment.getContext(), R.color.HeaderIcon), PorterDuff.Mode.SRC_ATOP);
                    break;
                default:
                    break;
            }
        }
    }

    private void goToSubTab(int iButtonID) {
        // Try to send fragment type to CallTabControlFragment to force tab change
        CallTabControlFragment cTabFragment = (CallTabControlFragment) findFragmentInParent(m_cFragment, CallTabControlFragment.class);

        // With no CallTabControlFragment ancestor the click does nothing. An id that matches none
        // of the three buttons throws a ClassCastException with the id in its message.
        if (cTabFragment != null) {
            if (m_btnDialpad != null && iButtonID == m_btnDialpad.getId()) {
                cTabFragment.goToTab(BodyFragmentType.Dialer);
            } else if (m_btnContacts != null && iButtonID == m_btnContacts.getId()) {
                cTabFragment.goToTab(BodyFragmentType.Contacts);
            } else if (m_btnHistory != null && iButtonID == m_btnHistory.getId()) {
                cTabFragment.goToTab(BodyFragmentType.History);
            } else {
                throw new ClassCastException("Button " + Integer.toString(iButtonID) + " not implemented");
            }
        }
    }

    public void showTabFragment(Fragment currentFragment, BodyFragmentType oType) {
        // Try to send fragment type to CallTabControlFragment to force tab change
        CallTabControlFragment cTabFragment = (CallTabControlFragment) findFragmentInParent(currentFragment, CallTabControlFragment.class);
        // The lookup result is used directly here, so currentFragment must sit inside a
        // CallTabControlFragment.
        cTabFragment.goToTab(oType);
    }

    private BaseFragment findFragmentInParent(Fragment currentFragment, Class<?> clFindFragment)
    {
        // The search starts at the parent, so currentFragment itself is never returned, even if it
        // is of the wanted class.
        Fragment cFragment = currentFragment.getParentFragment();

        if (cFragment != null)
        {
            do
            {
                if (cFragment != null)
                {
                    // The match uses class identity, not instanceof, so a subclass of the wanted
                    // class does not match and the walk continues upwards.
                    if (cFragment.getClass() == clFindFragment)
                    {
                        break;
                    }
                }

                cFragment = cFragment.getParentFragment();
            } while (cFragment != null);
        }

        // The value is either the matching ancestor or null once the top of the chain is passed;
        // the cast requires a match to be a BaseFragment.
        return (BaseFragment)cFragment;
    }
    // endregion
}
