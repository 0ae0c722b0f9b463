/*
 * A token input that shows each picked contact number as a chip displaying its Name, and turns
 * free text into a contact number when no suggestion is chosen.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.CommunicationControl;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsTextView extends TokenCompleteTextView<CommunicationControl.ContactNumber> {
    public ContactsTextView(Context context) {
        super(context);
    }

    public ContactsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ContactsTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View getViewForObject(CommunicationControl.ContactNumber object) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; attachToRoot is false, so the returned
        // view is not added to it here.
        TextView view = (TextView)inflater.inflate(R.layout.contactslistview_selected, (ViewGroup) getParent(), false);
        view.setText(object.Name);

        return view;
    }

    @Override
    protected CommunicationControl.ContactNumber defaultObject(String completionText) {
        // The typed text fills both of the first two fields, and the third is left null.
        return new CommunicationControl.ContactNumber(completionText, completionText, null);
    }
}
