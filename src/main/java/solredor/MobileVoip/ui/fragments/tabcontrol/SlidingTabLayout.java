package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip above a ViewPager: one tab per page, titled by the adapter's getPageTitle, with a
 * line under the current tab that follows the pager while it scrolls. Tapping a tab shows its
 * page. setViewPager must be called again after the adapter's pages changed.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private static final int TAB_PADDING_DIPS = 16;
	private static final int TAB_TEXT_SIZE_SP = 14;
	private static final int INDICATOR_THICKNESS_DIPS = 3;

	private final TabStrip mTabStrip;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	private final InternalViewPagerListener mPageListener = new InternalViewPagerListener();

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		// The tabs share the whole width
		setFillViewport(true);

		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The listener hears the page changes of the pager set with setViewPager.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * Builds the tabs from the pager's adapter and follows the pager from now on.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(mPageListener);
		}
		mTabStrip.removeAllViews();

		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(mPageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		PagerAdapter adapter = mViewPager.getAdapter();
		if (adapter == null) {
			return;
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tabView = createTabView(getContext());
			tabView.setText(adapter.getPageTitle(i));

			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});

			mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}

		mTabStrip.onPageScrolled(mViewPager.getCurrentItem(), 0f);
	}

	private TextView createTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setAllCaps(true);

		TypedValue outValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
			textView.setBackgroundResource(outValue.resourceId);
		}

		int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}

	/**
	 * Scrolls so that the tab at the position, moved by the offset (0..1 towards the next tab),
	 * is in view.
	 */
	private void scrollToTab(int position, float positionOffset) {
		if (position < 0 || position >= mTabStrip.getChildCount()) {
			return;
		}
		View selectedChild = mTabStrip.getChildAt(position);
		int targetScrollX = selectedChild.getLeft() + (int) (positionOffset * selectedChild.getWidth());
		scrollTo(targetScrollX, 0);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mTabStrip.onPageScrolled(position, positionOffset);
			scrollToTab(position, positionOffset);

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mTabStrip.onPageScrolled(position, 0f);
			scrollToTab(position, 0f);

			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}
	}

	/**
	 * The row of tabs; draws the line under the current tab.
	 */
	private static class TabStrip extends LinearLayout {

		private final Paint mIndicatorPaint = new Paint();
		private final int mIndicatorThickness;
		private int mSelectedPosition = 0;
		private float mSelectionOffset = 0f;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);

			mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);

			// The theme's accent colour, when it has one
			TypedValue outValue = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, outValue, true)
					&& outValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && outValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				mIndicatorPaint.setColor(outValue.data);
			} else {
				mIndicatorPaint.setColor(Color.WHITE);
			}
		}

		void onPageScrolled(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(i == position);
			}
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			if (mSelectedPosition < 0 || mSelectedPosition >= getChildCount()) {
				return;
			}

			View selectedTab = getChildAt(mSelectedPosition);
			float left = selectedTab.getLeft();
			float right = selectedTab.getRight();

			// Slides towards the next tab while the pager scrolls
			if (mSelectionOffset > 0f && mSelectedPosition < (getChildCount() - 1)) {
				View nextTab = getChildAt(mSelectedPosition + 1);
				left = mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left;
				right = mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right;
			}

			int height = getHeight();
			canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
		}
	}
}
