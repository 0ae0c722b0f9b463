/*
 * Watches for the soft keyboard during measurement. After each measure pass it works out whether
 * the keyboard is showing. It compares the display height with the bottom of the window's visible
 * frame. When that state flips, it tells the hosting BaseActivity, which must be the context.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.InflateException;

import androidx.drawerlayout.widget.DrawerLayout;

import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.BaseActivity;

public class KeyboardDrawerLayout extends DrawerLayout {

	public static final String INTENT_SOFTKEYBOARD = "solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout.KeyboardStateChanged";
	public static final String SOFTKEYBOARD_VISIBLE = "Visible";
	
	/**
	 * Only the one-argument constructor sets this from the current state. The XML constructors
	 * leave it false, so an open keyboard is reported on the first measure.
	 */
	private boolean keyboardVisible;
	private DisplayMetrics metrics = new DisplayMetrics();
	private Rect rect = new Rect();
	
	public KeyboardDrawerLayout(Context context) {
		super(context);
		keyboardVisible = isKeyboardVisible();
	}
	
	public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public KeyboardDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			boolean kb = isKeyboardVisible();
			if (kb != keyboardVisible) {
				keyboardVisible = kb;

				// Throws ClassCastException if the context is not a BaseActivity.
				BaseActivity activity = ((BaseActivity) this.getContext());
				activity.onKeyboardVisibilityChanged(kb);
			}

		} catch (IllegalStateException illegal) {
			CrashlyticsWrapper.log(getClass().getName() + "::onMeasure() > Exception: " + illegal.getMessage());
			// Rethrows a new exception of the same type carrying only the message, after logging
			// it.
			throw new IllegalStateException(illegal.getMessage());
		} catch (InflateException inflate) {
			CrashlyticsWrapper.log(getClass().getName() + "::onMeasure() > Exception: " + inflate.getMessage());
			throw new InflateException(inflate.getMessage());
		}
  }

	private boolean isKeyboardVisible() {
		try {
			
			Activity activity = (Activity) this.getContext();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); 
			// Example: heightPixels 1920 and rect.bottom 1200 leave a 720-pixel gap, which is over
			// 128, so the keyboard counts as visible. A bottom of 1850 leaves 70, which counts as
			// hidden, and a bottom of 0 counts as hidden.
			return (rect.bottom > 0 && (metrics.heightPixels - rect.bottom) > 128);
		} catch (ClassCastException cce) {
			// A context that is not an Activity counts as no keyboard.
			return false;
		}
	}

}
