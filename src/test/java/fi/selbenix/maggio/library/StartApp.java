/*
 * Drives the launch flow, then waits on what the screen shows rather than on fixed steps: every
 * shown cover must have a drawable, and a further 300 ms of uptime lets the covers fade in before
 * the decor view is drawn. The tab strip and each pager page are then read through Screen and
 * printed.
 */
package fi.selbenix.maggio.library;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import fi.selbenix.maggio.library.service.IssueDownloadService;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/**
 * The start command (README, "Start"): runs the app in Robolectric against the stand-in server,
 * from LaunchActivity to the library screen, prints what each tab shows and writes a PNG of the
 * first tab to target/start.png. It asserts nothing and is left out of the normal test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.start(IssueDownloadService.class);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // follow yields the activity that LaunchActivity started, typed here as LibraryActivity.
        LibraryActivity library = AppHost.follow(launch);
        View screen = library.getWindow().getDecorView();
        AppHost.waitFor("the covers", () -> {
            // Ready only when at least one cover is shown and every shown cover has a drawable; an
            // empty list never counts as ready.
            List<View> covers = Screen.views(screen, view -> view.isShown()
                    && (view.getId() == R.id.m_image || view.getId() == R.id.m_news_image));
            return !covers.isEmpty() && covers.stream().allMatch(cover -> ((ImageView) cover).getDrawable() != null);
        });
        // The deadline is fixed once, outside the lambda, so with uptime t it is t + 300 however
        // often the condition is polled.
        long fadedIn = SystemClock.uptimeMillis() + 300;
        AppHost.waitFor("the covers to fade in", () -> SystemClock.uptimeMillis() > fadedIn);
        System.out.println("LaunchActivity finished: " + launch.isFinishing() + "; now showing " + library.getClass().getSimpleName());

        // The tab layout's first child is taken as the strip with one view per tab; a tab that is
        // not a TextView prints as [icon].
        ViewGroup strip = (ViewGroup) ((ViewGroup) library.findViewById(R.id.m_library_tabs)).getChildAt(0);
        StringBuilder tabs = new StringBuilder("Tabs:");
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tabs.append(tab instanceof TextView ? " [" + ((TextView) tab).getText() + "]" : " [icon]");
        }
        System.out.println(tabs);
        // The PNG is taken before the page loop, because Screen.page changes the pager's current
        // item.
        File png = new File("target/start.png");
        // The bitmap matches the decor view's laid-out size; w360dp-h640dp-xhdpi means a 720 by
        // 1280 pixel screen at density 2, and NATIVE graphics mode makes the draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ViewPager pager = library.findViewById(R.id.m_library_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Screen.page jumps without smooth scrolling and runs the main looper, so the page's
            // fragment view exists before its texts are read.
            View page = Screen.page(library, i);
            System.out.println("Tab " + (i + 1) + " (" + pager.getAdapter().getPageTitle(i) + "):");
            for (String text : Screen.texts(page)) {
                // Newlines are flattened so each text prints as one indented line.
                System.out.println("  " + text.replace('\n', ' '));
            }
        }
        System.out.println("PNG of the first tab: " + png.getAbsolutePath());
    }
}
