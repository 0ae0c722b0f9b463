/*
 * Holds a public, nullable fragmentId for other code to set and read. It can only be built with
 * attributes.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class SettingsCardview extends CardView {

	public Integer fragmentId;

	public SettingsCardview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
