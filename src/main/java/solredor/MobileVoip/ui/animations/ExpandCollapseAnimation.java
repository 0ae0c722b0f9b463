package solredor.MobileVoip.ui.animations;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height between 0 and its layout-params height. The direction is fixed
 * at construction: a GONE or INVISIBLE view expands, a VISIBLE one collapses.
 */
public class ExpandCollapseAnimation extends Animation
{
    private View mAnimatedView;
    private int mEndHeight;
    private int mStartVisibility;

    /**
     * Initialize the animation
     * @param view The layout we want to animate
     * @param duration The duration of the animation, in ms
     */
    public ExpandCollapseAnimation(View view, int duration)
    {
        setDuration(duration);
        mAnimatedView = view;
        // The target height is read before it is zeroed below. toggleExpandCollapse sets a
        // measured height first when the view is GONE or INVISIBLE.
        mEndHeight = mAnimatedView.getLayoutParams().height;
        mStartVisibility = mAnimatedView.getVisibility();
        if ((mStartVisibility == View.GONE) || (mStartVisibility == View.INVISIBLE))
        {
            // Shown at zero height right away, so the first frame grows from 0.
            mAnimatedView.setVisibility(View.VISIBLE);
            mAnimatedView.getLayoutParams().height = 0;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f)
        {
            if ((mStartVisibility == View.GONE) || (mStartVisibility == View.INVISIBLE))
            {
                // For example, with mEndHeight 300 and interpolatedTime 0.5 the height is 150.
                mAnimatedView.getLayoutParams().height = (int) (mEndHeight * interpolatedTime);
            }
            else
            {
                mAnimatedView.getLayoutParams().height =    mEndHeight - (int) (mEndHeight * interpolatedTime);
            }
            mAnimatedView.requestLayout();
        }
        else
        {
            if ((mStartVisibility == View.GONE) || (mStartVisibility == View.INVISIBLE))
            {
                mAnimatedView.getLayoutParams().height = mEndHeight;
                mAnimatedView.requestLayout();
            }
            else
            {
                // At the end of a collapse the view is hidden, then its original height is
                // restored so a later expand has the full target.
                mAnimatedView.getLayoutParams().height = 0;
                mAnimatedView.setVisibility(View.GONE);
                mAnimatedView.requestLayout();
                mAnimatedView.getLayoutParams().height = mEndHeight;
            }
        }
    }

    /**
     * Replaces the layout height with the measured height, giving the expand a fixed pixel target.
     */
    private static void setHeightForWrapContent(Activity activity, View v)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int width = metrics.widthPixels;
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        v.measure(widthSpec, heightSpec);
        final int totalHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = totalHeight;
    }

    /**
     * This is the method to call if you want to expand or collapse a view
     * @param activity The activity used to measure the screen width
     * @param owner The view which owns the layout we want to animate
     */
    public static void toggleExpandCollapse(Activity activity, View owner)
    {
        toggleExpandCollapse(activity, owner, 200);
    }

    public static void toggleExpandCollapse(Activity activity, View owner, int duration)
    {
        // The owner's tag must hold a ViewHolder whose dropdown is set.
        ViewHolder viewHolder = (ViewHolder) owner.getTag();
        View viewDetail = viewHolder.getDropdown();
        // Only a view that is about to expand gets its height measured.
        if ((viewDetail.getVisibility() == View.GONE) || (viewDetail.getVisibility() == View.INVISIBLE))
        {
            setHeightForWrapContent(activity, viewDetail);
        }
        ExpandCollapseAnimation a = new ExpandCollapseAnimation(viewDetail, duration);
        viewDetail.startAnimation(a);
    }

    public static class ViewHolder
    {
        private View mDropdown;

        public View getDropdown()
        {
            return mDropdown;
        }

        public void setDropdown(View view)
        {
            mDropdown = view;
        }
    }
}
