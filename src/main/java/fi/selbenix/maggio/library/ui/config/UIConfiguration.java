/*
 * Reads layout settings from resources: the selected tab indicator height, and the buttons style,
 * which is checked against the two ButtonsStyle constants.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.support.annotation.IntDef;

import fi.selbenix.maggio.library.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UIConfiguration {
    private final Resources mResources;

    public static final int BUTTON_STYLE_BORDER = 0;
    public static final int BUTTON_STYLE_FILL = 1;

    /**
     * With source retention the annotation exists only for lint checks of the int values passed
     * around.
     */
    @IntDef(value = {BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL}) @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonsStyle {}

    public UIConfiguration(Resources resources) {
        mResources = resources;
    }

    public float getTabBarSelectedIndicatorHeight() {
        return mResources.getDimension(R.dimen.m_tab_bar_indicator_height);
    }

    @ButtonsStyle
    public int getButtonStyle() {
        @ButtonsStyle int buttonsStyle;
        // The integer resource must be 0 (border) or 1 (fill). Any other value throws
        // IllegalStateException.
        switch (mResources.getInteger(R.integer.m_buttons_style)) {
            case BUTTON_STYLE_BORDER:
                buttonsStyle = BUTTON_STYLE_BORDER;
                break;
            case BUTTON_STYLE_FILL:
                buttonsStyle = BUTTON_STYLE_FILL;
                break;
            default:
                throw new IllegalStateException("Button style not supported");
        }
        return buttonsStyle;
    }
}
