/*
 * Lets the user choose which controller button acts as each game button and stores the choice in
 * the `pad_button_map` setting. onCreate loads the stored bindings through parse, then builds two
 * preset buttons and one row per INPUTS entry; refresh redraws every row and the hint from map and
 * listeningRow. Tapping a row starts listening. The next usable key from dispatchKeyEvent, or
 * trigger or d-pad hat deflection from dispatchGenericMotionEvent, goes to assign, which records
 * it and calls save to write and redraw. A touch while listening cancels.
 */
package io.github.bralavio.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Assigns a controller button to each game button. The bindings
 * are stored in the `pad_button_map` setting.
 */
public class ControlsActivity extends Activity
{
	/** The Nintendo preset: swaps A/B and X/Y. */
	private static final String NINTENDO_LAYOUT =
	    "a=b,b=a,x=y,y=x";

	/** The game buttons: the keys used in the setting and the
	    labels shown to the user. */
	private static final String[][] INPUTS = {
	    {"a", "A"}, {"b", "B"}, {"x", "X"}, {"y", "Y"},
	    {"lb", "LB"}, {"rb", "RB"},
	    {"lt", "LT"}, {"rt", "RT"},
	    {"back", "Back"}, {"start", "Start"},
	    {"ls", "Left stick click"},
	    {"rs", "Right stick click"},
	    {"up", "D-pad up"}, {"down", "D-pad down"},
	    {"left", "D-pad left"}, {"right", "D-pad right"}
	};

	/**
	 * Maps a game button key to the controller button key that drives it. A missing key means the
	 * same-named controller button. Insertion order sets the order in which save writes the pairs.
	 */
	private final Map<String, String> map = new LinkedHashMap<>();
	/**
	 * Indexed like INPUTS; refresh relabels rows[i] from INPUTS[i].
	 */
	private final Button[] rows = new Button[INPUTS.length];
	private TextView hint;
	/// the INPUTS row currently waiting for a press, -1 = idle
	private int listeningRow = -1;
	/// whether a trigger or d-pad hat is currently deflected,
	/// used to capture exactly one binding per deflection
	private boolean axisHeld;
	/**
	 * Whether a trigger or hat deflection may bind. It is cleared when listening starts while an
	 * axis is held, and set once every axis reads centered.
	 */
	private boolean axisArmed;

	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// This has to run before the first refresh, which reads map to label the rows.
		parse(GameSettings.getText(this, GameSettings.BUTTON_MAP));

		LinearLayout content = Ui.page(this);
		Ui.header(this, content, "Controls",
		    "Which controller button acts as which game button");
		hint = Ui.card(this, content);

		Ui.section(this, content, "Layout");
		// Clearing the map makes every game button fall back to its own controller button, so save
		// writes an empty setting.
		addButton(content, "Xbox layout (default)", () -> {
			map.clear();
			save();
		});
		// parse clears first, so custom bindings are replaced by the preset rather than merged
		// with it.
		addButton(content, "Nintendo layout (swap A/B and X/Y)", () -> {
			parse(NINTENDO_LAYOUT);
			save();
		});

		Ui.section(this, content, "Buttons");
		for (int i = 0; i < INPUTS.length; i++) {
			final int row = i;
			// Each lambda captures its own final copy of the index; the loop variable itself
			// cannot be captured.
			rows[i] = addButton(content, "", () -> {
				listeningRow = row;
				// A trigger or d-pad still held down must
				// be released before it can be bound --
				// otherwise the first stray axis event
				// binds it instead of the intended button.
				axisArmed = !axisHeld;
				refresh();
			});
		}
		Ui.section(this, content, " ");
		// Done only closes the screen, because every change has already been saved.
		Ui.button(this, content, "Done", true, v -> finish());

		refresh();
	}

	private Button addButton(LinearLayout content, String text,
	    Runnable onClick)
	{
		return Ui.button(this, content, text, false,
		    v -> onClick.run());
	}

	/** Seeds the map from the setting; only pairs of known
	    names with a key=value separator count. */
	private void parse(String value)
	{
		map.clear();
		// Example: "a=b,zz=a,=x,b,a=b=c" keeps only a→b. "zz" is not a known key, "=x" has its
		// separator at index 0, "b" has no separator, and "b=c" is not a known key. An empty
		// string yields one empty piece and leaves the map empty.
		for (String pair : value.split(",")) {
			int separator = pair.indexOf('=');
			if (separator <= 0)
				continue;
			if (label(pair.substring(0, separator)) == null)
				continue;
			if (label(pair.substring(separator + 1)) == null)
				continue;
			map.put(pair.substring(0, separator),
			    pair.substring(separator + 1));
		}
	}

	/** @return the display label of a controller button key,
	            or null for unknown keys */
	private static String label(String key)
	{
		// Game buttons and controller buttons share one key set, so this lookup both validates
		// keys in parse and gives labels in refresh.
		for (String[] input : INPUTS)
			if (input[0].equals(key))
				return input[1];
		return null;
	}

	private void refresh()
	{
		for (int i = 0; i < INPUTS.length; i++) {
			// An unbound game button is shown as driven by its own controller button.
			String pressed = map.getOrDefault(INPUTS[i][0],
			    INPUTS[i][0]);
			rows[i].setText(i == listeningRow ?
			    "Game " + INPUTS[i][1] +
			    ": press a button..." :
			    "Game " + INPUTS[i][1] +
			    ": controller " + label(pressed));
		}
		hint.setText(listeningRow >= 0 ?
		    "Press the controller button that should act as " +
		    INPUTS[listeningRow][1] + ". Touch the screen to cancel." :
		    "Choose a game button, then press the controller button to use for it.");
	}

	private void save()
	{
		StringBuilder out = new StringBuilder();
		// Example: {a=b, b=b, x=y} is written as "a=b,x=y". The comma goes in only once something
		// has already been appended.
		for (Map.Entry<String, String> pair : map.entrySet()) {
			// identity pairs carry no information
			if (pair.getKey().equals(pair.getValue()))
				continue;
			out.append(out.length() > 0 ? "," : "")
			    .append(pair.getKey()).append('=')
			    .append(pair.getValue());
		}
		try {
			GameSettings.setText(this, GameSettings.BUTTON_MAP,
			    out.toString());
		} catch (IOException error) {
			// The failure message takes the place of the hint and refresh is skipped. The map
			// keeps the change in memory even though it was not stored.
			hint.setText(error.getMessage() != null ?
			    error.getMessage() : error.toString());
			return;
		}
		refresh();
	}

	/** Binds the given controller button to the row currently
	    listened for and stops listening. */
	private void assign(String controllerKey)
	{
		// Callers invoke this only while listeningRow is at least 0.
		map.put(INPUTS[listeningRow][0], controllerKey);
		// Listening is reset before save so that save's refresh draws the row with its new
		// binding.
		listeningRow = -1;
		save();
	}

	/** @return the controller button key a key code stands
	            for, or null for keys not usable as bindings */
	private static String nameForKey(int keyCode)
	{
		// Any other key code returns null, so dispatchKeyEvent passes it on to normal handling
		// even while listening.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:     return "a";
		case KeyEvent.KEYCODE_BUTTON_B:     return "b";
		case KeyEvent.KEYCODE_BUTTON_X:     return "x";
		case KeyEvent.KEYCODE_BUTTON_Y:     return "y";
		case KeyEvent.KEYCODE_BUTTON_L1:    return "lb";
		case KeyEvent.KEYCODE_BUTTON_R1:    return "rb";
		case KeyEvent.KEYCODE_BUTTON_L2:    return "lt";
		case KeyEvent.KEYCODE_BUTTON_R2:    return "rt";
		case KeyEvent.KEYCODE_BUTTON_SELECT:return "back";
		case KeyEvent.KEYCODE_BUTTON_START: return "start";
		case KeyEvent.KEYCODE_BUTTON_THUMBL:return "ls";
		case KeyEvent.KEYCODE_BUTTON_THUMBR:return "rs";
		case KeyEvent.KEYCODE_DPAD_UP:      return "up";
		case KeyEvent.KEYCODE_DPAD_DOWN:    return "down";
		case KeyEvent.KEYCODE_DPAD_LEFT:    return "left";
		case KeyEvent.KEYCODE_DPAD_RIGHT:   return "right";
		default:                            return null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if(listeningRow < 0)
			return super.dispatchKeyEvent(event);
		String name = nameForKey(event.getKeyCode());
		if(name == null)
			return super.dispatchKeyEvent(event);
		// Both the down and up events of a usable key are consumed, but only the first down binds.
		// Auto-repeat while held therefore cannot rebind.
		if(event.getAction() == KeyEvent.ACTION_DOWN &&
		  event.getRepeatCount() == 0)
			assign(name);
		return true;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Only joystick sources are inspected. Other motion events go straight to normal handling.
		if((event.getSource() & InputDevice.SOURCE_JOYSTICK) == 0)
			return super.dispatchGenericMotionEvent(event);
		// strongest deflection per trigger wins
		float lt = Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
		    event.getAxisValue(MotionEvent.AXIS_BRAKE));
		// A controller may report the right trigger on either axis, so the larger value is used.
		float rt = Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
		    event.getAxisValue(MotionEvent.AXIS_GAS));
		float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		String found = null;
		// Triggers are checked before the hat, and each needs more than half deflection. Example:
		// lt 0.8 with hat y -1 binds "lt".
		if(lt > 0.5f)
			found = "lt";
		else if(rt > 0.5f)
			found = "rt";
		else if(y < -0.5f)
			found = "up";
		else if(y > 0.5f)
			found = "down";
		else if(x < -0.5f)
			found = "left";
		else if(x > 0.5f)
			found = "right";
		// This is updated even when idle, so a row tap can tell whether an axis is already held
		// down.
		axisHeld = found != null;
		if(listeningRow < 0)
			return super.dispatchGenericMotionEvent(event);
		// bind once per deflection: wait for the return to
		// center, then take the next push in any direction
		if(found == null)
			axisArmed = true;
		else if(axisArmed)
			assign(found);
		// Joystick motion is consumed while listening, so it does not reach the views.
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// The touch-down that cancels is consumed, so the touched button does not also fire. Later
		// events of the same gesture reach super because listeningRow is already -1.
		if(listeningRow >= 0 &&
		  event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			listeningRow = -1;
			refresh();
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
}
