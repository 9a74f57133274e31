/*
 * Starts the app as its host would: builds LauncherActivity through its lifecycle under
 * Robolectric and prints what the screen shows. Kept out of the default test run; the README's
 * start command runs it. The tests share its helpers.
 */
package io.github.bralavio.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws InterruptedException {
        LauncherActivity activity = launcher();
        // Lets the background GPU query report back before the screen is printed.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        System.out.print(screen(activity));
    }

    /** The host's part: its shared storage, which Environment.isExternalStorageManager reads. */
    static void sharedStorage() {
        ShadowEnvironment.addExternalDir("shared");
    }

    static LauncherActivity launcher() {
        sharedStorage();
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Every visible text, one a line; selected rows marked [x], other clickable ones [ ]. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.isSelected() ? "  [x] " : view.isClickable() ? "  [ ] " : "")
                    .append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Clicks the index-th visible view whose text starts with text. */
    static void click(Activity activity, String text, int index) {
        java.util.List<View> found = new java.util.ArrayList<>();
        find(activity.getWindow().getDecorView(), text, found);
        if (found.size() <= index) throw new AssertionError("No \"" + text + "\" on\n" + screen(activity));
        found.get(index).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, String text) {
        click(activity, text, 0);
    }

    private static void find(View view, String text, java.util.List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && view.isClickable()
                && ((TextView) view).getText().toString().startsWith(text)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** Answers the picker the last click opened, as the system's document picker would. */
    static Intent answer(Activity activity, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("No picker was opened");
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
        return request.intent;
    }

    static Intent answer(Activity activity, java.io.File picked) {
        return answer(activity, new Intent().setData(Uri.fromFile(picked)));
    }

    static void deleteTree(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) for (java.io.File child : children) deleteTree(child);
        file.delete();
    }
}
