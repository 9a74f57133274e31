/*
 * Starts the app as its host would: builds LauncherActivity through its lifecycle under
 * Robolectric and prints what the screen shows. Kept out of the default test run; the README's
 * start command runs it.
 */
package io.github.bralavio.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    /** The host's shared storage, which Environment.isExternalStorageManager reads. */
    static void sharedStorage() {
        ShadowEnvironment.addExternalDir("shared");
    }

    @Test
    public void start() throws InterruptedException {
        sharedStorage();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Lets the background GPU query report back before the screen is printed.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println((view.isSelected() ? "  [x] " : view.isClickable() ? "  [ ] " : "") + text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
