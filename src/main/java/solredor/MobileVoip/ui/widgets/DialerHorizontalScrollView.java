/*
 * When its size changes, asks the first DialerEditText child to lay out again. That child takes
 * its width from this view.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class DialerHorizontalScrollView extends HorizontalScrollView {

	/**
	 * The Runnable reads this field when it runs, not when it was posted, so it acts on whatever
	 * child the field holds then.
	 */
	private View viewDialerEditText = null;
	
	public DialerHorizontalScrollView(Context context) {
		super(context);
	}

	public DialerHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DialerHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public DialerHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		for (int iCounter = 0; iCounter < this.getChildCount(); iCounter++) {
			viewDialerEditText = this.getChildAt(iCounter);
			if (viewDialerEditText instanceof DialerEditText) {
				// Request a new layout of the DialerEditText asynchronously, so it is
				// measured again against the new size of this scroll view.
				this.post(new Runnable() {
					
					@Override
					public void run() {
						viewDialerEditText.requestLayout();
					} 
					
				});
				// Only the first DialerEditText child is handled.
				break;
			}
		}
	}

}
