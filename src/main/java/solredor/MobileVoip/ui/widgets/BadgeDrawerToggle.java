package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle whose hamburger icon carries a small badge, e.g. the number of unread
 * notifications. The badge starts disabled and empty.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

	private BadgeDrawerArrowDrawable mBadgeDrawable;

	public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

		// The icon is drawn in the action bar's theme, as the default arrow drawable is.
		Context context = activity;
		if ((activity instanceof AppCompatActivity) && (((AppCompatActivity) activity).getSupportActionBar() != null)) {
			context = ((AppCompatActivity) activity).getSupportActionBar().getThemedContext();
		}
		mBadgeDrawable = new BadgeDrawerArrowDrawable(context);
		setDrawerArrowDrawable(mBadgeDrawable);
	}

	public void setBadgeEnabled(boolean enabled) {
		mBadgeDrawable.setEnabled(enabled);
	}

	public void setBadgeText(String text) {
		mBadgeDrawable.setText(text);
	}

	public void setBadgeColor(int color) {
		mBadgeDrawable.setBackgroundColor(color);
	}

	/**
	 * The drawer arrow with a filled circle and text in its top right corner.
	 */
	private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

		// Diameter of the badge, relative to the icon
		private static final float SIZE_FACTOR = .4f;
		private static final float HALF_SIZE_FACTOR = SIZE_FACTOR / 2;

		private Paint mBackgroundPaint;
		private Paint mTextPaint;
		private String mText = "";
		private boolean mEnabled = false;

		BadgeDrawerArrowDrawable(Context context) {
			super(context);

			mBackgroundPaint = new Paint();
			mBackgroundPaint.setColor(Color.RED);
			mBackgroundPaint.setAntiAlias(true);

			mTextPaint = new Paint();
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setTextSize(.75f * SIZE_FACTOR * getIntrinsicHeight());
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);

			if (!mEnabled) {
				return;
			}

			final Rect bounds = getBounds();
			final float x = (1 - HALF_SIZE_FACTOR) * bounds.width();
			final float y = HALF_SIZE_FACTOR * bounds.height();
			canvas.drawCircle(x, y, HALF_SIZE_FACTOR * bounds.width(), mBackgroundPaint);

			if (mText == null || mText.length() == 0) {
				return;
			}

			// Centres the text vertically on the circle
			final Rect textBounds = new Rect();
			mTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);
			canvas.drawText(mText, x, y + textBounds.height() / 2, mTextPaint);
		}

		void setEnabled(boolean enabled) {
			if (mEnabled != enabled) {
				mEnabled = enabled;
				invalidateSelf();
			}
		}

		void setText(String text) {
			if (mText == null || !mText.equals(text)) {
				mText = text;
				invalidateSelf();
			}
		}

		void setBackgroundColor(int color) {
			if (mBackgroundPaint.getColor() != color) {
				mBackgroundPaint.setColor(color);
				invalidateSelf();
			}
		}
	}
}
