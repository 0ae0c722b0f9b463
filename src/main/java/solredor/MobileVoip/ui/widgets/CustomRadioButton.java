/*
 * Swaps in the app's radio button drawable in every constructor. Buttons created in code match
 * those inflated from XML.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import solredor.MobileVoip.R;

public class CustomRadioButton extends RadioButton {

	public CustomRadioButton(Context context) {
		super(context);
		this.setButtonDrawable(R.drawable.radiobutton);
	}
	
	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setButtonDrawable(R.drawable.radiobutton);
	}
	
	public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setButtonDrawable(R.drawable.radiobutton);
	}

}
