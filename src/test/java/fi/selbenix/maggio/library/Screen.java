package fi.selbenix.maggio.library;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and taps what a screen shows, for the tests and the start example.
 */
public final class Screen {
    private Screen() {
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        addTexts(view, texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown text view with this text, or null. */
    public static TextView find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text, or the clickable view it sits in; the main looper runs after. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** Shows the pager's page at the position and returns its view. */
    public static View page(FragmentActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.m_library_pager);
        pager.setCurrentItem(position, false);
        AppHost.idle();
        String tag = "android:switcher:" + pager.getId() + ":" + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(position);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
