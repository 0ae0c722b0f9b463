package solredor.MobileVoip.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.ContactFilterAction;
import solredor.MobileVoip.R;

import java.util.ArrayList;

/**
 * Rows of the contact filter dialog: a radio image in front of the filter name. The row layout
 * given to the constructor must have a TextView as its root (e.g. simple_spinner_item). Exactly
 * the item passed to setSelectedItem shows a checked radio.
 */
public class ContactFilterAdapter extends ArrayAdapter<ContactFilterAction> {
    private ArrayList<ContactFilterAction> mItems;
    Context mContext;

    public ContactFilterAdapter(Context context, int textViewResourceId, ArrayList<ContactFilterAction> objects) {
        super(context, textViewResourceId, objects);
        this.mItems = objects;
        mContext = context;
    }

    /**
     * Moves the selection to the position; the caller redraws with notifyDataSetChanged.
     */
    public void setSelectedItem(int position) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setSelected(i == position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates the row and sets the item's toString; the name replaces it.
        TextView view = (TextView) super.getView(position, convertView, parent);

        ContactFilterAction action = mItems.get(position);
        if (action != null) {
            Drawable drawable;
            if (action.isSelected()) {
                drawable = ContextCompat.getDrawable(mContext, R.drawable.btn_radio_checked_24dp);
            } else {
                drawable = action.getDrawable();
            }
            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            view.setCompoundDrawablePadding((int) (8 * mContext.getResources().getDisplayMetrics().density));
            view.setText(action.getName());
        }

        return view;
    }
}
