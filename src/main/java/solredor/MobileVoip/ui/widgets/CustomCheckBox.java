/*
 * Swaps in the app's checkbox drawable in every constructor. Check boxes created in code look the
 * same as ones inflated from XML.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import solredor.MobileVoip.R;

public class CustomCheckBox extends CheckBox {

	public CustomCheckBox(Context context) {
		super(context);
		this.setButtonDrawable(R.drawable.checkbox);
	}
	
	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setButtonDrawable(R.drawable.checkbox);
	}
	
	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setButtonDrawable(R.drawable.checkbox);
	}

}
