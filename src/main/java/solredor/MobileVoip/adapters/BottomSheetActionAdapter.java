/*
 * Turns each CallTypeAction into a row: an icon and a name. getView reuses the recycled row when
 * one is passed in, otherwise it inflates the layout given to the constructor, then fills the
 * views with ids calltype_action_image and calltype_action_name. That layout must contain both
 * ids.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.CallTypeAction;
import solredor.MobileVoip.R;

import java.util.ArrayList;

/**
 * Rows of the call-type bottom sheet: each CallTypeAction as an icon plus a name, in the row
 * layout given to the constructor.
 */
public class BottomSheetActionAdapter extends ArrayAdapter<CallTypeAction> {
    /**
     * The same list that is passed to the ArrayAdapter superclass, so getView reads the items the
     * superclass holds.
     */
    private ArrayList<CallTypeAction> mItems;
    private int mResource;
    Context mContext;

    public BottomSheetActionAdapter(Context context, int resource, ArrayList<CallTypeAction> objects) {
        super(context, resource, objects);
        this.mItems = objects;
        this.mResource = resource;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false because the list view adds the row to itself.
            view = vi.inflate(mResource, parent, false);
        }

        CallTypeAction action = mItems.get(position);
        if (action != null) {
            ImageView ivIcon = ((ImageView) view.findViewById(R.id.calltype_action_image));
            TextView tvAction = ((TextView) view.findViewById(R.id.calltype_action_name));
            ivIcon.setImageDrawable(action.getDrawable());
            // Every icon gets the same tint, whatever the drawable's own colours are.
            ivIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.DropdownlistIcon));
            tvAction.setText(action.getName());
        }

        return view;
    }
}
