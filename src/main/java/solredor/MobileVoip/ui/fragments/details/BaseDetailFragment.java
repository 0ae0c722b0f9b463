package solredor.MobileVoip.ui.fragments.details;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Abstract BaseFragment subtype that adds no members of its own.
 */
public abstract class BaseDetailFragment extends BaseFragment {

}
