/*
 * Espresso view actions for UI tests; the one here moves a SeekBar straight to a fixed progress
 * value instead of simulating a touch drag.
 */
package custom.helper.classes;

import android.view.View;
import android.widget.SeekBar;

import androidx.test.espresso.UiController;
import androidx.test.espresso.ViewAction;

import org.hamcrest.Matcher;

import static androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom;

public final class CustomActions {

    /**
     * Sets a SeekBar to the given progress, as SeekBar.setProgress does (the listener gets
     * fromUser false).
     */
    public static ViewAction setProgress(final int progress) {
        return new ViewAction() {
            @Override
            public Matcher<View> getConstraints() {
                // Espresso checks this before perform, so the cast to SeekBar below is only
                // reached for SeekBar views.
                return isAssignableFrom(SeekBar.class);
            }

            @Override
            public String getDescription() {
                // Shown in Espresso failure messages, so it names the target value.
                return "Set SeekBar progress to " + progress;
            }

            @Override
            public void perform(UiController uiController, View view) {
                ((SeekBar) view).setProgress(progress);
            }
        };
    }
}
