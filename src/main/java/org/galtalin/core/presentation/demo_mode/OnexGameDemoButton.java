/*
 * An image view that shows one of two drawables depending on a demo-mode flag, and fades to half
 * opacity while disabled.
 */
package org.galtalin.core.presentation.demo_mode;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.fastpari.client.R;

/**
 * Image button that shows whether demo mode is enabled.
 */

public final class OnexGameDemoButton extends AppCompatImageView {

    /**
     * Assigning this field directly does not redraw; only the setter refreshes the image.
     */
    public boolean demoModeEnabled;

    public OnexGameDemoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The flag is still false here, so a new button always starts with the disabled-demo
        // image.
        setImageResource(getImageRes());
    }

    private int getImageRes() {
        if (demoModeEnabled) return R.drawable.demo_mode_enabled;
        return R.drawable.demo_mode_disabled;
    }

    public final boolean getDemoModeEnabled() {
        return demoModeEnabled;
    }

    public final void setDemoModeEnabled(boolean demoModeEnabled) {
        this.demoModeEnabled = demoModeEnabled;
        setImageResource(getImageRes());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            animate().alpha(1f);
        } else {
            // Disabled buttons animate to half opacity, while enabled ones return to full opacity.
            animate().alpha(0.5f);
        }
    }
}
