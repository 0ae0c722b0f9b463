/*
 * Sizes itself without calling super.onMeasure, so the length of its text never affects its size.
 * Its width follows its parent when that parent is a HorizontalScrollView.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

public class DialerEditText extends EditText {

	public DialerEditText(Context context) {
		super(context);
	}
	
	public DialerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DialerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public DialerEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Take the width of the enclosing HorizontalScrollView, if any
		View parentScrollView = (View) this.getParent();
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		
		if (parentScrollView != null && parentScrollView instanceof HorizontalScrollView) {
			// Reads the parent's last measured width, so the result lags until the parent has been
			// measured at its new size.
			measuredWidth = parentScrollView.getMeasuredWidth();
		}
		
        // Height is the spec size whatever its mode.
        this.setMeasuredDimension(measuredWidth, View.MeasureSpec.getSize(heightMeasureSpec));
	}

}
