/*
 * Shows CallTypeAction entries in a Spinner, each row an icon and a name from
 * spinner_row_calltype. getView builds the closed spinner's row and getDropDownView builds the
 * rows of the open list. Both reuse convertView when given, else inflate a row, then fill it from
 * mItems at the position, tinting the icon with DropdownlistIcon.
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

public class SpinnerActionAdapter extends ArrayAdapter<CallTypeAction> {
    /**
     * The same list handed to the super constructor, kept to read items by position.
     */
    private ArrayList<CallTypeAction> mItems;
    Context mContext;

    /**
     * textViewResourceId goes only to ArrayAdapter; the rows drawn here always use
     * spinner_row_calltype.
     */
    public SpinnerActionAdapter(Context context, int textViewResourceId, ArrayList<CallTypeAction> objects) {
        super(context, textViewResourceId, objects);
        this.mItems = objects;
        mContext = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused and only refilled, avoiding an inflate on every call.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (view != null) {
            CallTypeAction action = mItems.get(position);
            // A null entry leaves the row as it was, showing its previous content or the layout
            // defaults.
            if (action != null) {
                // here we get the require item from the list and populate the list
                ImageView ivIcon = ((ImageView) view.findViewById(R.id.calltype_action_image));
                TextView tvAction = ((TextView) view.findViewById(R.id.calltype_action_name));
                ivIcon.setImageDrawable(action.getDrawable());
                // The same tint is applied to every icon, whatever its drawable.
                ivIcon.setColorFilter(ContextCompat.getColor(mContext,R.color.DropdownlistIcon));
                tvAction.setText(action.getName());
            }
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Same steps as getDropDownView, for the row shown while the spinner is closed.
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.spinner_row_calltype, parent, false);
        }

        if (view != null) {
            CallTypeAction action = mItems.get(position);
            if (action != null) {
                // here we get the require item from the list and populate the list
                ImageView ivIcon = ((ImageView) view.findViewById(R.id.calltype_action_image));
                TextView tvAction = ((TextView) view.findViewById(R.id.calltype_action_name));
                ivIcon.setImageDrawable(action.getDrawable());
                ivIcon.setColorFilter(ContextCompat.getColor(mContext,R.color.DropdownlistIcon));
                tvAction.setText(action.getName());
            }
        }

        return view;
    }
}
