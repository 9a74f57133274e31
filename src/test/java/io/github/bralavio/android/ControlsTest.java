/*
 * Robolectric tests of the Controls screen, opened either through the launcher's Controls button
 * or directly. They drive it with key presses, left-trigger motion and touches, then check the
 * button map stored under GameSettings.BUTTON_MAP and the text on screen. The stored map is a
 * comma list of game=controller pairs, and an empty string stands for the default mapping. Clicks
 * and screen text go through StartScreen's helpers, which pick a view by its text.
 */
package io.github.bralavio.android;

import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static io.github.bralavio.android.StartScreen.click;
import static io.github.bralavio.android.StartScreen.launcher;
import static io.github.bralavio.android.StartScreen.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Controls screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Uses the Intent the launcher actually started, so the screen opens just as a tap on Controls
     * would open it.
     */
    private static ControlsActivity open() {
        LauncherActivity launcher = launcher();
        click(launcher, "Controls");
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(ControlsActivity.class, intent).setup().get();
    }

    /**
     * A down and an up event, as a real button press sends them.
     */
    private static void press(ControlsActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * A one-pointer joystick move with only the left trigger axis set, so every other axis reads
     * zero.
     */
    private static void trigger(ControlsActivity activity, float left) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_LTRIGGER, left);
        long now = SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    private static String map(ControlsActivity activity) {
        return GameSettings.getText(activity, GameSettings.BUTTON_MAP);
    }

    @Test
    public void bindsButtonsAndAppliesPresets() {
        ControlsActivity activity = open();
        click(activity, "Game A: controller A");
        press(activity, KeyEvent.KEYCODE_BUTTON_B);
        click(activity, "Game Start: controller Start");
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("a=b,start=up", map(activity));
        assertTrue(screen(activity).contains("Game Start: controller D-pad up"));

        click(activity, "Nintendo layout");
        assertEquals("a=b,b=a,x=y,y=x", map(activity));
        click(activity, "Xbox layout");
        assertEquals("", map(activity));
        click(activity, "Done");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedMapKeepsOnlyKnownPairs() throws IOException {
        LauncherActivity launcher = launcher();
        GameSettings.setText(launcher, GameSettings.BUTTON_MAP, "a=b,zz=a,=x,b,a=b=c,y=x");
        ControlsActivity activity = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        String shown = screen(activity);
        assertTrue(shown.contains("Game A: controller B"));
        assertTrue(shown.contains("Game Y: controller X"));
        assertTrue(shown.contains("Game B: controller B"));
        // Saving writes the kept pairs only.
        click(activity, "Game X");
        press(activity, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals("a=b,y=x", map(activity));
    }

    @Test
    public void heldTriggerBindsOnlyAfterReturningToCenter() {
        ControlsActivity activity = open();
        trigger(activity, 1f);
        click(activity, "Game LB");
        trigger(activity, 1f);
        assertTrue(screen(activity).contains("Game LB: press a button..."));
        trigger(activity, 0f);
        trigger(activity, 0.9f);
        trigger(activity, 0.9f);
        assertEquals("lb=lt", map(activity));
    }

    @Test
    public void touchWhileListeningCancels() {
        ControlsActivity activity = open();
        click(activity, "Game B");
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        press(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(screen(activity).contains("Game B: controller B"));
        assertEquals("", map(activity));
    }
}
