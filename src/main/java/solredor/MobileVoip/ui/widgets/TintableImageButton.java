/*
 * Gives direct press feedback. On touch down it paints the pressed background and, unless
 * configured otherwise, tints the image. On release or cancel it clears both.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.R;

public class TintableImageButton extends ImageButton {

    /**
     * Read from the ignorePressedTextColor attribute. When true, a press only changes the
     * background and leaves the image untinted. The one-argument constructor skips init, so there
     * it stays false.
     */
    boolean bIgnorePressedTextColor=false;

    public TintableImageButton(Context context) {
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Only 0 is ever passed as defStyle, so just the XML attributes and theme apply.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyle, 0);
        bIgnorePressedTextColor = a.getBoolean(R.styleable.TintableImageButton_ignorePressedTextColor, false);
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                if (!bIgnorePressedTextColor) {
                    //Tint the image
                    this.setColorFilter(ContextCompat.getColor(getContext(), R.color.ButtonPressedTextTint));
                }

                //Change background color
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DialpadPressed));

                break;

            case MotionEvent.ACTION_UP:
            // Cancel is handled like release, so a gesture taken over by a parent doesn't leave
            // the button highlighted.
            case MotionEvent.ACTION_CANCEL:

                if (!bIgnorePressedTextColor) {
                    this.clearColorFilter();
                }

                //Change background color
                setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                break;
        }

        // Passing every event to super keeps click and long-click handling working.
        return super.onTouchEvent(event);
    }

}
