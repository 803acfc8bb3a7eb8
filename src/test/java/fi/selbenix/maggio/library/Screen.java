package fi.selbenix.maggio.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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
        // A hidden view hides its whole subtree, so none of its texts are collected.
        if (!view.isShown()) {
            return;
        }
        // Empty text views are skipped, so layout placeholders add no blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The views under the root, the root included, that the condition picks, in layout order. */
    public static List<View> views(View root, Predicate<View> which) {
        List<View> found = new ArrayList<>();
        if (which.test(root)) {
            found.add(root);
        }
        // Parents come before their children, which gives layout order. Views that are not
        // ViewGroups end the recursion here.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), which));
        }
        return found;
    }

    /** The views of the class under the root, in layout order. */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> views(View root, Class<T> cls) {
        // The cast holds because the predicate admits only instances of cls.
        return (List<T>) (List<?>) views(root, cls::isInstance);
    }

    /** The first view under the root that the condition picks, or null. */
    public static View first(View root, Predicate<View> which) {
        List<View> found = views(root, which);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first view of the class under the root, or null. */
    public static <T extends View> T first(View root, Class<T> cls) {
        // cls.cast(null) returns null, so no match gives null rather than an exception.
        return cls.cast(first(root, cls::isInstance));
    }

    /** The shown text view with this text, or null. */
    public static TextView find(View root, String text) {
        return (TextView) first(root, view -> view.isShown() && view instanceof TextView
                && text.equals(((TextView) view).getText().toString()));
    }

    /** The shown view with this content description (an icon), or null. */
    public static View described(View root, String description) {
        // String.valueOf turns a missing description into the text "null" instead of throwing.
        return first(root, view -> view.isShown() && description.equals(String.valueOf(view.getContentDescription())));
    }

    /** Waits until the root shows the text. */
    public static void waitFor(View root, String text) throws Exception {
        AppHost.waitFor("\"" + text + "\"", () -> find(root, text) != null);
    }

    /** Types into the text field with this hint. */
    public static void type(View root, String hint, String text) {
        ((EditText) first(root, view -> view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))))
                .setText(text);
    }

    /** Taps the shown text, or the clickable view it sits in; the main looper runs after. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // The message lists the shown texts, so a failure reveals what the screen held
            // instead.
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        tap(view);
    }

    /** Taps the view, or the clickable view it sits in; the main looper runs after. */
    public static void tap(View view) {
        // Climbs to the nearest clickable ancestor, for labels that sit inside a clickable row or
        // button.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the main looper so the click's effects are visible when this returns.
        AppHost.idle();
    }

    /** Shows the pager's page at the position and returns its view. */
    public static View page(FragmentActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.m_library_pager);
        // false skips the smooth scroll, so the page is current at once.
        pager.setCurrentItem(position, false);
        AppHost.idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>". This
        // throws if the page's fragment has not been created.
        String tag = "android:switcher:" + pager.getId() + ":" + ((FragmentPagerAdapter) pager.getAdapter()).getItemId(position);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The pager's page at the position once it shows the text (its loaders and downloads run meanwhile). */
    public static View page(FragmentActivity activity, int position, String text) throws Exception {
        View page = page(activity, position);
        waitFor(page, text);
        return page;
    }

    /** Whether the colours are the same but for the rounding of a 16-bit or JPEG image. */
    public static boolean near(int expected, int colour) {
        // Each colour channel may differ by at most 7, and alpha is ignored. For example, 0x336699
        // and 0x3A6699 are near, since red differs by 7.
        return Math.abs(Color.red(expected) - Color.red(colour)) < 8 && Math.abs(Color.green(expected) - Color.green(colour)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(colour)) < 8;
    }

    /** Waits until the middle of the activity's screen, as drawn, shows the colour. */
    public static void waitForColour(String what, Activity activity, int colour) throws Exception {
        View screen = activity.getWindow().getDecorView();
        AppHost.waitFor(what, () -> {
            // Each poll draws into a fresh bitmap, so it sees the screen as it is now.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            // Only the centre pixel is checked.
            return near(colour, shot.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        });
    }
}
