package solredor.MobileVoip.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Keeps a position-to-fragment map of the pages currently alive, so callers can reach a live page
 * without recreating it.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    // Sparse array to keep track of registered fragments in memory
    private SparseArray<BaseFragment> registeredFragments = new SparseArray<BaseFragment>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("ADAPTER", "[" + getClass().getName() + "] instantiateItem (" + Integer.toString(position) +")");
        // Subclasses must supply BaseFragment instances from getItem, or this cast throws.
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        // put replaces any earlier entry at this position.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d("ADAPTER", "[" + getClass().getName() + "] destroyItem (" + Integer.toString(position) +")");
        // Removed before the base class destroys the page, so getRegisteredFragment stops
        // returning it.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public BaseFragment getRegisteredFragment(int position) {
        Log.d("ADAPTER", "[" + getClass().getName() + "] getRegisteredFragment (" + Integer.toString(position) +")");
        // Null when the page at this position has not been instantiated yet or was destroyed.
        return registeredFragments.get(position);
    }
}
