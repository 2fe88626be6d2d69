package uni.app.UNI333C9F9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashConsentOpensHomeWithBuiltInCategories() throws Exception {
        // Nothing listens there, so the home request fails at once and the built-in home shows.
        System.setProperty("api.base.url", "http://127.0.0.1:1");
        MainActivity main = startToMain();
        List<String> texts = visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                "小微", "微主页", "朋友圈", "工具", "长图拼接", "九宫格切图", "首页", "我的")));

        // Each tab's title is centred under its icon.
        ViewGroup tabs = main.findViewById(R.id.bottom_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            TextView title = (TextView) tab.getChildAt(1);
            // The centre of the first drawn line in the tab's coordinates: the view's left, plus
            // its padding, plus the midpoint of the line's extent.
            float textCentre = title.getLeft() + title.getTotalPaddingLeft()
                    + (title.getLayout().getLineLeft(0) + title.getLayout().getLineRight(0)) / 2;
            View icon = tab.getChildAt(0);
            // Each tab must hold its icon at child 0 and its title at child 1. The centres may
            // differ by at most 1 px.
            assertEquals(icon.getLeft() + icon.getWidth() / 2f, textCentre, 1f);
        }

        tabs.getChildAt(1).performClick();
        texts = visibleTexts(main.getWindow().getDecorView());
        // "小微" must be gone because visibleTexts skips views that are not shown.
        assertTrue(texts.toString(), texts.contains("清理小应用缓存") && !texts.contains("小微"));
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(0).isSelected());
    }

    /** Launches the splash, agrees to the privacy prompt when it asks, and starts the MainActivity it opens. */
    static MainActivity startToMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The prompt only appears while consent is not granted. A consent stored earlier skips the
        // click.
        if (!App.isPrivacyConsentGranted()) {
            Button agree = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
            assertEquals("同意并继续", agree.getText().toString());
            agree.performClick();
        }
        // A one-element array lets the lambda keep the intent, because captured locals must be
        // effectively final. getNextStartedActivity consumes the intent, so it is stored on the
        // first non-null poll.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // Setup alone does not finish loading the home. This waits until its content, from the
        // backend or built in, has children.
        waitFor(() -> ((ViewGroup) main.findViewById(R.id.home_content)).getChildCount() > 0);
        return main;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("condition not met in 10 s", waitFor(condition, 10_000));
    }

    /** Runs the main looper until the condition holds or millis have passed; whether it held. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even with 0 millis. The sleep lets background
        // work post to the looper before the looper idles again.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Clicks the nearest holder with a click listener of the visible text under root, then runs the looper. */
    static void click(View root, String text) throws InterruptedException {
        View view = find(root, text);
        assertNotNull(text, view);
        // Reaching the top without a listener ends in an exception, not in a false result.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
        // Idles the looper once, so work posted by the click runs.
        waitFor(() -> true);
    }

    /** The first text view under view with that text, passing over views that are not visible. */
    static View find(View view, String text) {
        // Only the view's own visibility counts here. Stopping at a hidden view also hides its
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible text views under view, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks ancestors. Empty texts are skipped.
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
