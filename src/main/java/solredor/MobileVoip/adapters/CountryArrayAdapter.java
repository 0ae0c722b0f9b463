/*
 * Supplies countries to an auto-complete drop-down through a filter that ignores the constraint.
 * performFiltering reports the adapter's own list and its size, and publishResults redraws the
 * rows from it. When a row is picked, convertResultToString writes the country's Name field into
 * the text field.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import solredor.MobileVoip.controls.ConfigurationControl.Country;

import java.util.ArrayList;

/**
 * Drop-down of CountryTextView. The view builds a new adapter with the matching countries on
 * every text change, so the filter keeps all of them. Rows show Country.toString(), the name.
 */
public class CountryArrayAdapter extends ArrayAdapter<Country> {
    private ArrayList<Country> mItems;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter mFilter = null;

    public CountryArrayAdapter(Context context, int textViewResourceId, ArrayList<Country> objects) {
        super(context, textViewResourceId, objects);
        this.mItems = objects;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // The constraint is never read: typing "ne" with three countries in the list
                    // still yields all three, with count 3.
                    results.values = mItems;
                    results.count = mItems.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // An empty list (count 0) invalidates the data set instead of reporting a
                    // change.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    return ((Country) resultValue).Name;
                }
            };
        }
        return mFilter;
    }
}
