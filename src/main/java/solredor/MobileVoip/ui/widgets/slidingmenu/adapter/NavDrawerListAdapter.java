/*
 * Binds a list of NavDrawerItem objects to the rows of the slide menu's list view. Each call to
 * getView reuses a recycled row view when there is one, then fills its icon, title and counter
 * from the item at that position. The constructor keeps the caller's list itself, so updateItem
 * writes into that same list and then asks the attached list view to redraw.
 */
package solredor.MobileVoip.ui.widgets.slidingmenu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.ui.widgets.slidingmenu.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Rows of the slide menu: icon, title and, when above zero, the item's counter.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * This is the list the caller passed in, and row positions index straight into it.
     */
    private ArrayList<NavDrawerItem> mNavDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        mContext = context;
        mNavDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return mNavDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not item identities, which matches BaseAdapter's default
        // hasStableIds of false.
        return position;
    }

    /**
     * Replaces the item at the position; the list shows it once it redraws.
     */
    public void updateItem(NavDrawerItem item, int position) {
        // set throws IndexOutOfBoundsException for a position outside 0..size-1, so this can only
        // replace an existing row, never append one.
        mNavDrawerItems.set(position, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given. A recycled row keeps its old
        // contents until the fields below overwrite them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_row_drawer_item, parent, false);
        }

        NavDrawerItem item = mNavDrawerItems.get(position);

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.hamburger_item_icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.hamburger_item_title);
        TextView txtCount = (TextView) convertView.findViewById(R.id.hamburger_item_counter);

        imgIcon.setImageResource(item.getIcon());
        txtTitle.setText(item.getDrawerTitle());

        // A counter of zero or less hides the counter view with GONE, which also clears a count
        // left in a recycled row. With Locale.US a counter of 7 shows as "7".
        if (item.getCounter() > 0) {
            txtCount.setText(String.format(Locale.US, "%d", item.getCounter()));
            txtCount.setVisibility(View.VISIBLE);
        } else {
            txtCount.setVisibility(View.GONE);
        }

        return convertView;
    }
}
