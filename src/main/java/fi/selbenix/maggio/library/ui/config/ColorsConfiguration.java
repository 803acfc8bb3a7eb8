/*
 * Reads the library's color, dimension and drawable resources and turns them into values and
 * styling for views. Most getters return a single resource color. The background getters build
 * top-to-bottom gradient drawables with rounded card corners. The button and action-bar methods
 * apply these resources directly to the widgets they are given. Both public button methods go
 * through one private helper and differ only in the background drawable and text color they pick
 * for the ButtonsStyle from UIConfiguration.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import fi.selbenix.maggio.library.R;

public class ColorsConfiguration {
    private final Resources mResources;

    public ColorsConfiguration(Resources resources){
        mResources = resources;
    }

    public int getColorPrimary(){
        return mResources.getColor(R.color.m_default_color_primary);
    }

    public int getColorPrimaryDark(){
        return mResources.getColor(R.color.m_default_color_primary_dark);
    }

    public int getColorAccent(){
        return mResources.getColor(R.color.m_default_color_accent);
    }

    public int getColorTabBarSelectedTitle(){
        return mResources.getColor(R.color.m_tab_bar_title);
    }

    public int getColorTabBarNonSelectedTitles(){
        return mResources.getColor(R.color.m_tab_bar_title_unselected);
    }

    public int getColorTabBarBackground(){
        return mResources.getColor(R.color.m_tab_bar_background);
    }

    public int getColorTabBarIndicator(){
        return mResources.getColor(R.color.m_tab_bar_indicator);
    }

    public int getMainLatestIssuesIssueTitleColor(){
        return mResources.getColor(R.color.m_main_latest_issues_issue_title_color);
    }

    public int getSecondaryLatestIssuesIssueTitleColor(){
        return mResources.getColor(R.color.m_secondary_latest_issues_issue_title_color);
    }

    public int getSecondaryLatestIssuesTitleColor(){
        return mResources.getColor(R.color.m_secondary_latest_issues_title_color);
    }

    public int getLatestIssuesNewsTitleColor(){
        return mResources.getColor(R.color.m_latest_issues_news_title_color);
    }

    /**
     * Each call builds a new drawable that fades from the first gradient color at the top to the
     * second at the bottom, with corners rounded by the card radius dimension.
     */
    public Drawable getMainLatestIssuesBackground(){
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                mResources.getColor(R.color.m_main_latest_issues_gradient_background_1),
                mResources.getColor(R.color.m_main_latest_issues_gradient_background_2)
        });
        gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
       return gd;
    }

    public Drawable getSecondaryLatestIssuesBackground(){
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_1),
                mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_2)
        });
        gd.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
        return gd;
    }

    /**
     * Uses the gradient's bottom color alone, so a flat fill matches the lower edge of the
     * gradient background.
     */
    public int getMainLatestIssuesSolidBackgroundColor(){
        return mResources.getColor(R.color.m_main_latest_issues_gradient_background_2);
    }

    public int getSecondaryLatestIssuesSolidBackgroundColor(){
        return mResources.getColor(R.color.m_secondary_latest_issues_gradient_background_2);
    }

    public void setButtonStyleNormal(Button button, @UIConfiguration.ButtonsStyle int style){
        // Every style other than BUTTON_STYLE_BORDER, which in practice means BUTTON_STYLE_FILL,
        // gets the filled background.
        int backgroundResource = style == UIConfiguration.BUTTON_STYLE_BORDER ? R.drawable.m_button_outline : R.drawable.m_button;
        int textColor = R.color.m_button_text;

        setButtonStyle(button, backgroundResource, textColor);
    }

    /**
     * Makes the same border-or-fill choice as setButtonStyleNormal, but with the special drawables
     * and the special text color.
     */
    public void setButtonSpecialStyle(Button button, @UIConfiguration.ButtonsStyle int style){
        int backgroundResource = style == UIConfiguration.BUTTON_STYLE_BORDER ? R.drawable.m_button_outline_special : R.drawable.m_button_special;
        int textColor = R.color.m_special_button_text;

        setButtonStyle(button, backgroundResource, textColor);
    }

    /**
     * textColor is a color resource id that is resolved here, not an ARGB value.
     */
    private void setButtonStyle(Button button, int backgroundResource, int textColor){
        // setBackground exists only from API 16 (JELLY_BEAN). Older versions use the deprecated
        // setBackgroundDrawable, which has the same effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            button.setBackground(mResources.getDrawable(backgroundResource));
        } else {
            button.setBackgroundDrawable(mResources.getDrawable(backgroundResource));
        }

        button.setTextColor(mResources.getColor(textColor));
        // Force the normal typeface for buttons, ignoring any bold traits of the theme font.
        button.setTypeface(Typeface.DEFAULT);
        // Clearing the transformation method shows the label as written and undoes, for example,
        // all-caps applied by the theme.
        button.setTransformationMethod(null);
    }

    public void setActionBarStyle(ActionBar actionBar) {
        actionBar.setElevation(mResources.getDimension(R.dimen.m_action_bar_elevation));
        // Uses the tab bar background color, so the action bar and the tabs share one color.
        actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground()));

        Drawable upArrow = mResources.getDrawable(R.drawable.ic_arrow_back_black_24dp);
        if (upArrow != null) {
            // SRC_ATOP keeps the arrow's shape but paints its pixels in the accent color.
            upArrow.setColorFilter(getColorAccent(), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);
        }

        int titleColor = getColorAccent();
        // The current title is rewrapped with a span over its full length. A title set after this
        // call loses the accent color unless the method runs again.
        Spannable text = new SpannableString(actionBar.getTitle());
        text.setSpan(new ForegroundColorSpan(titleColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(text);
    }
}
