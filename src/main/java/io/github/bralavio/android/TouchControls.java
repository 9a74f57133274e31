/*
 * Draws a gamepad overlay of shoulder, face and system keys, a D-pad and two floating analog
 * sticks, and turns multi-touch input into a packed button mask plus stick and trigger values for
 * a Listener. Touches go through onTouchEvent to press, move and release on Control objects, and
 * update gathers their state and reports it only when something changed. onSizeChanged lays
 * everything out in proportion to the view height, then applies saved drag offsets. In edit mode,
 * touches move controls instead of pressing them, and the offsets are kept as fractions of the
 * height so that saveLayout and loadOffsets can bring the layout back at any screen size.
 */
package io.github.bralavio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Semi-transparent on-screen touch controls. */
final class TouchControls extends View {
  /**
   * Gets the whole pad state on every change: buttons holds the bits below without LT and RT,
   * which arrive as leftTrigger and rightTrigger of exactly 0 or 1, and the stick axes each lie in
   * -1..1.
   */
  interface Listener {
    void onPadState(int buttons, float moveX, float moveY, float aimX, float aimY,
        float leftTrigger, float rightTrigger);
  }

  /**
   * Each button is a distinct bit so that update can OR the controls' masks together; LT and RT
   * are private because they never leave this class as bits.
   */
  static final int A = 1;
  static final int B = 2;
  static final int X = 4;
  static final int Y = 8;
  static final int BACK = 16;
  static final int START = 0x40;
  static final int LB = 0x200;
  static final int RB = 0x400;
  static final int UP = 0x800;
  static final int DOWN = 0x1000;
  static final int LEFT = 0x2000;
  static final int RIGHT = 0x4000;
  private static final int LT = 0x100000;
  private static final int RT = 0x200000;

  private static final int GREEN = 0xFF4CAF50;
  private static final int RED = 0xFFD11A22;
  private static final int BLUE = 0xFF2196F3;
  private static final int YELLOW = 0xFFF2C14E;

  /**
   * Called from update on the UI thread whenever the combined state differs from the last one it
   * sent.
   */
  private final Listener listener;
  private final boolean vibrate;
  private final List<Control> controls = new ArrayList<>();
  private final List<Key> keys = new ArrayList<>();
  private final Dpad dpad = new Dpad();
  private final Stick moveStick = new Stick("Move");
  private final Stick punchStick = new Stick("Punch");
  private final RectF toggle = new RectF();
  /**
   * Maps a pointer id to the control it pressed, so ACTION_MOVE and ACTION_UP reach that control
   * even after the finger leaves its bounds.
   */
  private final SparseArray<Control> pointers = new SparseArray<>();
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint caption = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF opacityButton = new RectF();

  private boolean shown = true;
  /**
   * Starts at -1, which no OR of the positive button bits can equal, so the first update always
   * reaches the listener.
   */
  private int sentButtons = -1;
  private float sentMoveX;
  private float sentMoveY;
  private float sentPunchX;
  private float sentPunchY;

  // --- Layout editor ---------------------------------------------------------------------
  private static final String LAYOUT_PREFS = "touch_layout";
  /**
   * Key is a control id from id(); the value is a {dx, dy} offset in units of view height.
   */
  private final Map<String, float[]> offsets = new HashMap<>();
  private boolean editing;
  /**
   * Holds a Key, a Stick or the Dpad during an edit drag, or null when nothing is grabbed.
   */
  private Object dragged;
  private float dragX;
  private float dragY;
  private Runnable opacityListener;

  TouchControls(Context context, boolean vibrate, Listener listener) {
    super(context);
    this.listener = listener;
    this.vibrate = vibrate;
    outline.setStyle(Paint.Style.STROKE);
    text.setTextAlign(Paint.Align.CENTER);
    text.setFakeBoldText(true);
    caption.setTextAlign(Paint.Align.CENTER);

    // Each row is label, action caption (null marks a face button), bit, fill colour, and whether
    // the key is round; the Stick.VOID colour gives the plain keys their neutral fill.
    Object[][] specs = {
      {"LT", "Lean / Body", LT, Stick.VOID, false},
      {"LB", "Push", LB, Stick.VOID, false},
      {"RB", "Power", RB, Stick.VOID, false},
      {"RT", "Block", RT, Stick.VOID, false},
      {"A", null, A, GREEN, true},
      {"B", null, B, RED, true},
      {"X", null, X, BLUE, true},
      {"Y", null, Y, YELLOW, true},
      {"Back", "Camera", BACK, Stick.VOID, false},
      {"Start", "Pause", START, Stick.VOID, false},
    };
    for (Object[] spec : specs) {
      keys.add(new Key((String) spec[0], (String) spec[1], (Integer) spec[2],
          (Integer) spec[3], (Boolean) spec[4]));
    }
    // Keys come first in controls, so press gives them priority over the D-pad and over the large
    // stick zones that can overlap them.
    controls.addAll(keys);
    controls.add(dpad);
    controls.add(moveStick);
    controls.add(punchStick);
    // Only offsets are read here; they take effect in onSizeChanged once the view has a size.
    loadOffsets();
  }

  void setOpacityListener(Runnable listener) {
    opacityListener = listener;
  }

  boolean isEditing() {
    return editing;
  }

  /**
   * Releases every control so nothing stays held down across the switch between playing and
   * editing.
   */
  void setEditing(boolean value) {
    editing = value;
    releaseAll();
    invalidate();
  }

  private void loadOffsets() {
    offsets.clear();
    SharedPreferences prefs = getContext().getSharedPreferences(LAYOUT_PREFS, Context.MODE_PRIVATE);
    for (String id : prefs.getAll().keySet()) {
      // Entries are stored as "x,y"; a missing comma, a bad number or a non-string value all throw
      // RuntimeException and drop only that entry.
      String[] parts = prefs.getString(id, "0,0").split(",");
      try {
        offsets.put(id, new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1])});
      } catch (RuntimeException ignored) {
        // Corrupt entry; drop it.
      }
    }
  }

  void saveLayout() {
    // Clearing first makes the stored file mirror offsets exactly, so ids no longer in the map do
    // not linger; apply writes in the background.
    SharedPreferences.Editor editor =
        getContext().getSharedPreferences(LAYOUT_PREFS, Context.MODE_PRIVATE).edit().clear();
    for (Map.Entry<String, float[]> entry : offsets.entrySet()) {
      editor.putString(entry.getKey(), entry.getValue()[0] + "," + entry.getValue()[1]);
    }
    editor.apply();
  }

  void resetLayout() {
    // The stored preferences stay as they were until saveLayout is called.
    offsets.clear();      // forget positions entirely
    // Works because place, placeRound and setStick set absolute positions, and applyOffsets then
    // finds an empty map and moves nothing.
    onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());  // rebuild defaults
    invalidate();
  }

  /**
   * Ids come from the labels, so two keys sharing a label would share one saved offset.
   */
  private static String id(Object control) {
    if (control instanceof Key) return "key_" + ((Key) control).label;
    if (control instanceof Stick) return "stick_" + ((Stick) control).label;
    return "dpad";
  }

  private void shift(Object control, float dx, float dy) {
    if (control instanceof Key) {
      ((Key) control).bounds.offset(dx, dy);
    } else if (control instanceof Stick) {
      Stick stick = (Stick) control;
      stick.restX += dx;
      stick.restY += dy;
      stick.zone.offset(dx, dy);
      // Release moves the floating center onto the new rest point, so the stick is drawn where it
      // was dropped.
      stick.release();
    } else {
      dpad.centerX += dx;
      dpad.centerY += dy;
    }
  }

  /**
   * Scales stored offsets back into pixels; for example 0.05 becomes 54 px at a height of 1080 and
   * 36 px at a height of 720.
   */
  private void applyOffsets(float unit) {
    for (Key key : keys) {
      float[] offset = offsets.get(id(key));
      if (offset != null) shift(key, offset[0] * unit, offset[1] * unit);
    }
    // Each of these is looked up and shifted once per layout pass, after the default positions
    // have been set.
    for (Object control : new Object[] {dpad, moveStick, punchStick}) {
      float[] offset = offsets.get(id(control));
      if (offset != null) shift(control, offset[0] * unit, offset[1] * unit);
    }
  }

  /**
   * Uses the same search order as press: keys, then D-pad, then sticks, which are grabbed within
   * 1.1 times their radius of the rest point and not anywhere in their zone.
   */
  private Object editHit(float x, float y) {
    for (Key key : keys) if (key.hit(x, y)) return key;
    if (dpad.hit(x, y)) return dpad;
    for (Stick stick : new Stick[] {moveStick, punchStick}) {
      if (Math.hypot(x - stick.restX, y - stick.restY) <= stick.radius * 1.1f) return stick;
    }
    return null;
  }

  private boolean onEditTouch(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    // Kept at least 1 so the pixel-to-height division below never divides by zero before layout.
    float height = Math.max(1, getHeight());

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        dragged = editHit(x, y);
        dragX = x;
        dragY = y;
        break;
      case MotionEvent.ACTION_MOVE:
        // Each move applies only the change since the last event, so the control and its stored
        // offset advance together and do not drift.
        if (dragged != null) {
          float dx = x - dragX;
          float dy = y - dragY;
          shift(dragged, dx, dy);
          float[] offset = offsets.get(id(dragged));
          if (offset == null) {
            offset = new float[2];
            offsets.put(id(dragged), offset);
          }
          // Stored in height units; a 54 px drag on a 1080 px tall view adds 0.05.
          offset[0] += dx / height;
          offset[1] += dy / height;
          dragX = x;
          dragY = y;
        }
        break;
      default:
        // UP, CANCEL and any other action drop the grab, and the last offset stays in place.
        dragged = null;
    }
    invalidate();
    return true;
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    // Every size is a fraction of the height; at 1080 px, pad is 43.2, gap is 27 and button is
    // 108.
    float h = height;
    float pad = h * 0.04f;
    float gap = h * 0.025f;

    // Shoulders sit just inside the top corners, split around the Touch toggle so the
    // top row stays clear and symmetric.
    float half = width / 2f;
    float button = h * 0.1f;
    // Capped so that two shoulders and a gap fit between the edge padding and the centre buttons;
    // on a 2400 x 1080 screen, half is 1200 and the cap (1200 - 178.2) / 2 = 510.9 is larger, so
    // the width is 259.2.
    float shoulderW = Math.min(h * 0.24f, (half - pad - button - gap) / 2f);
    float shoulderH = h * 0.11f;
    place(LT, pad, pad, shoulderW, shoulderH);
    place(LB, pad + shoulderW + gap, pad, shoulderW, shoulderH);
    place(RT, width - pad - shoulderW, pad, shoulderW, shoulderH);
    place(RB, width - pad - shoulderW * 2 - gap, pad, shoulderW, shoulderH);
    // Toggle + opacity buttons share the top-center gap, between the shoulder groups.
    float toggleW = h * 0.17f;
    // The two buttons sit gap / 4 on either side of the vertical centre line, so they mirror each
    // other.
    toggle.set(half - toggleW - gap / 4f, pad, half - gap / 4f, pad + h * 0.06f);
    opacityButton.set(half + gap / 4f, pad, half + toggleW + gap / 4f, pad + h * 0.06f);

    // D-pad: up/down = head butt / low blow, sides = stance / taunt.
    dpad.centerX = pad + h * 0.26f;
    dpad.centerY = h * 0.36f;
    dpad.radius = button;
    // Arm is the half-width of each D-pad bar and also sets the dead zone in Dpad.move.
    dpad.arm = pad;

    float faceX = width - pad - h * 0.2f;
    float faceY = h * 0.34f;
    float r = h * 0.052f;
    float spread = h * 0.085f;
    // A, B, X and Y sit one spread below, right of, left of and above a shared centre.
    placeRound(A, faceX, faceY + spread, r);
    placeRound(B, faceX + spread, faceY, r);
    placeRound(X, faceX - spread, faceY, r);
    placeRound(Y, faceX, faceY - spread, r);

    float smallW = h * 0.16f;
    float smallH = h * 0.065f;
    float midY = h - pad - smallH;
    place(BACK, half - gap / 2 - smallW, midY, smallW, smallH);
    place(START, half + gap / 2, midY, smallW, smallH);

    // Two analog sticks, each with a touch zone covering most of its side of the lower half.
    float stickR = h * 0.14f;
    // The move zone covers the left 45% of the lower half and the punch zone the right 45%,
    // leaving a middle strip that neither stick claims.
    setStick(moveStick, 0, h * 0.5f, width * 0.45f, h, pad + stickR, h - pad - stickR,
        stickR, width, height);
    setStick(punchStick, width * 0.55f, h * 0.5f, width, h, width - pad - stickR,
        h - pad - stickR, stickR, width, height);

    // Slop widens hit tests; at 1080 px it is 27 * 0.4 = 10.8 px.
    for (Key key : keys) key.slop = gap * 0.4f;
    text.setTextSize(h * 0.042f);
    caption.setTextSize(h * 0.028f);
    outline.setStrokeWidth(Math.max(2f, h * 0.004f));
    // Runs last, because every earlier line resets positions to their defaults.
    applyOffsets(h);
  }

  private static void setStick(Stick stick, float left, float top, float right, float bottom,
      float restX, float restY, float radius, int width, int height) {
    stick.zone.set(left, top, right, bottom);
    stick.restX = restX;
    stick.restY = restY;
    stick.radius = radius;
    stick.screenWidth = width;
    stick.screenHeight = height;
    // A stick held by a finger keeps its current centre, and only an idle stick is sent back to
    // rest.
    if (stick.pointer < 0) stick.release();
  }

  private void placeRound(int bit, float centerX, float centerY, float radius) {
    Key key = key(bit);
    key.bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
  }

  private void place(int bit, float left, float top, float width, float height) {
    key(bit).bounds.set(left, top, left + width, top + height);
  }

  /**
   * Linear search over a dozen keys; an unknown bit means the specs table and the layout code
   * disagree.
   */
  private Key key(int bit) {
    for (Key key : keys) if (key.bit == bit) return key;
    throw new IllegalArgumentException("no key " + bit);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The toggle is hidden while editing, and edit mode always draws the controls, even when they
    // are hidden for play.
    if (!editing) drawToggle(canvas);
    if (!shown && !editing) return;
    drawStick(canvas, moveStick);
    drawStick(canvas, punchStick);
    drawDpad(canvas);
    for (Key key : keys) drawKey(canvas, key);
  }

  private void drawToggle(Canvas canvas) {
    fill.setColor(0xFF0D0D0F);
    fill.setAlpha(170);
    outline.setColor(0xFF26262C);
    outline.setAlpha(255);
    float corner = toggle.height() / 3f;
    canvas.drawRoundRect(toggle, corner, corner, fill);
    canvas.drawRoundRect(toggle, corner, corner, outline);
    caption.setColor(0xFFF2F2F0);
    caption.setAlpha(230);
    centered(canvas, shown ? "Hide" : "Touch", toggle.centerX(), toggle.centerY(), caption);
    // The opacity button appears only when a listener exists and the controls are showing, the
    // same conditions onTouchEvent checks before running it.
    if (opacityListener != null && shown) {
      canvas.drawRoundRect(opacityButton, corner, corner, fill);
      canvas.drawRoundRect(opacityButton, corner, corner, outline);
      centered(canvas, "Opacity", opacityButton.centerX(), opacityButton.centerY(), caption);
    }
  }

  private void drawKey(Canvas canvas, Key key) {
    boolean pressed = key.pointer >= 0;
    fill.setColor(pressed ? 0xFFB3121C : key.color);
    // Neutral VOID keys are drawn fainter than coloured face keys, and any pressed key turns red
    // and more opaque.
    fill.setAlpha(pressed ? 210 : key.color == Stick.VOID ? 100 : 140);
    outline.setColor(0xFFF2F2F0);
    outline.setAlpha(pressed ? 210 : 150);
    // Face keys get a corner of half their height, which turns a square into a circle.
    float corner = key.round ? key.bounds.height() / 2f : key.bounds.height() / 4f;
    canvas.drawRoundRect(key.bounds, corner, corner, fill);
    canvas.drawRoundRect(key.bounds, corner, corner, outline);

    text.setColor(0xFFF2F2F0);
    text.setAlpha(pressed ? 255 : 220);
    if (key.action == null) {
      // Face button: just the letter.
      centered(canvas, key.label, key.bounds.centerX(), key.bounds.centerY(), text);
    } else if (key.bit == BACK || key.bit == START) {
      // System buttons: caption above the small button.
      centered(canvas, key.label, key.bounds.centerX(), key.bounds.centerY(), text);
      caption.setColor(0xFFA0A0AB);
      caption.setAlpha(220);
      centered(canvas, key.action, key.bounds.centerX(),
          key.bounds.top - caption.getTextSize() * 0.9f, caption);
    } else {
      // Shoulder: identifier on top, function below, both inside the button.
      float offset = key.bounds.height() / 4.5f;
      centered(canvas, key.label, key.bounds.centerX(), key.bounds.centerY() - offset, text);
      caption.setColor(pressed ? 0xFFF2F2F0 : 0xFFA0A0AB);
      caption.setAlpha(pressed ? 255 : 220);
      centered(canvas, key.action, key.bounds.centerX(), key.bounds.centerY() + offset, caption);
    }
  }

  private void drawDpad(Canvas canvas) {
    float cx = dpad.centerX;
    float cy = dpad.centerY;
    float r = dpad.radius;
    float a = dpad.arm;

    // The cross is two rounded bars, one tall and one wide, drawn with all fills before the
    // outlines so that no bar's outline is hidden under the other's fill.
    fill.setColor(Stick.VOID);
    fill.setAlpha(100);
    outline.setColor(0xFFF2F2F0);
    outline.setAlpha(150);
    RectF plus1 = new RectF(cx - a, cy - r, cx + a, cy + r);
    RectF plus2 = new RectF(cx - r, cy - a, cx + r, cy + a);
    canvas.drawRoundRect(plus1, a / 2, a / 2, fill);
    canvas.drawRoundRect(plus2, a / 2, a / 2, fill);
    canvas.drawRoundRect(plus1, a / 2, a / 2, outline);
    canvas.drawRoundRect(plus2, a / 2, a / 2, outline);

    int arm = dpad.buttons();
    if (arm != 0) {
      fill.setColor(0xFFB3121C);
      fill.setAlpha(210);
      RectF lit;
      // Dpad.buttons returns at most one direction, so the last branch can only be RIGHT.
      if (arm == UP) lit = new RectF(cx - a, cy - r, cx + a, cy - a);
      else if (arm == DOWN) lit = new RectF(cx - a, cy + a, cx + a, cy + r);
      else if (arm == LEFT) lit = new RectF(cx - r, cy - a, cx - a, cy + a);
      else lit = new RectF(cx + a, cy - a, cx + r, cy + a);
      canvas.drawRoundRect(lit, a / 2, a / 2, fill);
    }

    caption.setColor(0xFFA0A0AB);
    caption.setAlpha(220);
    float label = caption.getTextSize();
    centered(canvas, "Head butt", cx, cy - r - label * 0.8f, caption);
    centered(canvas, "Low blow", cx, cy + r + label * 0.8f, caption);
    // The shared caption paint is switched to right and left alignment so side labels grow away
    // from the pad, then set back to CENTER, which the other drawing code relies on.
    caption.setTextAlign(Paint.Align.RIGHT);
    centered(canvas, "Stance", cx - r - label * 0.5f, cy, caption);
    caption.setTextAlign(Paint.Align.LEFT);
    centered(canvas, "Taunt", cx + r + label * 0.5f, cy, caption);
    caption.setTextAlign(Paint.Align.CENTER);
  }

  private void drawStick(Canvas canvas, Stick stick) {
    boolean pressed = stick.pointer >= 0;
    fill.setColor(Stick.VOID);
    fill.setAlpha(pressed ? 130 : 100);
    outline.setColor(0xFFF2F2F0);
    outline.setAlpha(150);
    // Stick positions are the floating centre, which sits at the rest point unless a finger is
    // down.
    canvas.drawCircle(stick.centerX, stick.centerY, stick.radius, fill);
    canvas.drawCircle(stick.centerX, stick.centerY, stick.radius, outline);

    // The knob moves by the normalised axes times the radius, so full deflection puts its centre
    // on the rim.
    float knobX = stick.centerX + stick.x * stick.radius;
    float knobY = stick.centerY + stick.y * stick.radius;
    fill.setColor(pressed ? 0xFFB3121C : 0xFFF2F2F0);
    fill.setAlpha(pressed ? 210 : 120);
    canvas.drawCircle(knobX, knobY, stick.radius * 0.42f, fill);
    caption.setColor(0xFF0D0D0F);
    caption.setAlpha(230);
    centered(canvas, stick.label, knobX, knobY, caption);
  }

  private static void centered(Canvas canvas, String label, float x, float y, Paint paint) {
    // Ascent is negative, so subtracting half of (descent + ascent) moves the baseline down until
    // the glyphs are centred on y.
    canvas.drawText(label, x, y - (paint.descent() + paint.ascent()) / 2, paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (editing) return onEditTouch(event);
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        float x = event.getX(index);
        float y = event.getY(index);
        // The toggle is checked even while hidden; it is the only way back, and setShown clears
        // any held controls.
        if (toggle.contains(x, y)) {
          setShown(!shown);
        } else if (shown && opacityListener != null && opacityButton.contains(x, y)) {
          opacityListener.run();
        } else if (shown) {
          // A touch that hits nothing is ignored, and update still runs but sends nothing when the
          // state is unchanged.
          press(event.getPointerId(index), x, y);
        }
        update();
        return true;
      }
      case MotionEvent.ACTION_MOVE:
        // Every pointer is forwarded, because one MOVE event batches all fingers and some of them
        // may not belong to a control.
        for (int i = 0; i < event.getPointerCount(); i++) {
          Control control = pointers.get(event.getPointerId(i));
          if (control != null) control.move(event.getX(i), event.getY(i));
        }
        update();
        return true;
      case MotionEvent.ACTION_POINTER_UP:
        release(event.getPointerId(index));
        update();
        return true;
      case MotionEvent.ACTION_UP:
        release(event.getPointerId(index));
        update();
        return true;
      case MotionEvent.ACTION_CANCEL:
        // The system took the gesture, so every control is released and the listener gets the
        // neutral state.
        releaseAll();
        update();
        return true;
      default:
        return true;
    }
  }

  private void press(int pointerId, float x, float y) {
    for (Control control : controls) {
      // Each control holds at most one finger; a second finger on a held key falls through to the
      // next control it hits, or to none.
      if (control.pointer < 0 && control.hit(x, y)) {
        control.pointer = pointerId;
        pointers.put(pointerId, control);
        control.press(x, y);
        // Sticks get no haptic tap, because they are pressed anywhere in a wide zone.
        if (vibrate && !(control instanceof Stick)) {
          performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
        break;
      }
    }
  }

  private void release(int pointerId) {
    Control control = pointers.get(pointerId);
    pointers.remove(pointerId);
    // The pointer check makes sure a control is released only by the finger that pressed it.
    if (control != null && control.pointer == pointerId) {
      control.pointer = -1;
      control.release();
    }
  }

  private void releaseAll() {
    pointers.clear();
    for (Control control : controls) {
      control.pointer = -1;
      control.release();
    }
  }

  private void setShown(boolean value) {
    shown = value;
    releaseAll();
  }

  /**
   * Also redraws on every touch, so pressed highlights and knobs follow the fingers even when no
   * new state is sent.
   */
  private void update() {
    invalidate();
    int buttons = 0;
    for (Control control : controls) buttons |= control.buttons();
    // Exact float comparison is enough here: only a real change in stick position sends a new
    // callback.
    if (buttons == sentButtons && moveStick.x == sentMoveX && moveStick.y == sentMoveY
        && punchStick.x == sentPunchX && punchStick.y == sentPunchY) {
      return;
    }
    sentButtons = buttons;
    sentMoveX = moveStick.x;
    sentMoveY = moveStick.y;
    sentPunchX = punchStick.x;
    sentPunchY = punchStick.y;
    listener.onPadState(buttons & ~(LT | RT), moveStick.x, moveStick.y, punchStick.x, punchStick.y,
        (buttons & LT) != 0 ? 1f : 0f, (buttons & RT) != 0 ? 1f : 0f);
  }

  // --- Controls --------------------------------------------------------------------------

  private abstract static class Control {
    int pointer = -1;
    abstract boolean hit(float x, float y);
    abstract int buttons();
    void press(float x, float y) {}
    void move(float x, float y) {}
    void release() {}
  }

  private static final class Key extends Control {
    final RectF bounds = new RectF();
    final String label;
    final String action;  // function caption, or null for face buttons
    final int bit;
    final int color;
    final boolean round;
    float slop;

    Key(String label, String action, int bit, int color, boolean round) {
      this.label = label;
      this.action = action;
      this.bit = bit;
      this.color = color;
      this.round = round;
    }

    /**
     * A round key at radius 52 with slop 10.8 accepts touches up to 57.4 px from its centre; a
     * rectangular key gets the full slop on each side.
     */
    @Override boolean hit(float x, float y) {
      // Round buttons use a circular hit test widened by half the slop.
      if (round) {
        return Math.hypot(x - bounds.centerX(), y - bounds.centerY())
            <= (bounds.width() / 2f) + slop / 2f;
      }
      return x >= bounds.left - slop && x <= bounds.right + slop
          && y >= bounds.top - slop && y <= bounds.bottom + slop;
    }
    @Override int buttons() { return pointer >= 0 ? bit : 0; }
  }

  private static final class Dpad extends Control {
    float centerX;
    float centerY;
    float radius;
    float arm;
    int direction;  // UP, DOWN, LEFT, RIGHT, or 0

    /**
     * The square hit area reaches 1.15 times the arm length, so touches just past the bar ends
     * still count.
     */
    @Override boolean hit(float x, float y) {
      return Math.abs(x - centerX) <= radius * 1.15f && Math.abs(y - centerY) <= radius * 1.15f;
    }
    @Override void press(float x, float y) { move(x, y); }
    @Override void move(float x, float y) {
      float dx = x - centerX;
      float dy = y - centerY;
      // A dead zone of a quarter of the arm width gives no direction, and ties between dx and dy
      // go to UP or DOWN.
      if (Math.max(Math.abs(dx), Math.abs(dy)) < arm * 0.25f) {
        direction = 0;
      } else if (Math.abs(dx) > Math.abs(dy)) {
        direction = dx < 0 ? LEFT : RIGHT;
      } else {
        direction = dy < 0 ? UP : DOWN;
      }
    }
    @Override void release() { direction = 0; }
    /**
     * The direction is reported only while a finger holds the pad, and release clears it as well.
     */
    @Override int buttons() { return pointer >= 0 ? direction : 0; }
  }

  private static final class Stick extends Control {
    /**
     * Also serves as the neutral fill colour for keys and the D-pad.
     */
    static final int VOID = 0xFF16161A;

    final RectF zone = new RectF();
    final String label;
    float centerX;
    float centerY;
    float restX;
    float restY;
    float radius;
    /**
     * Set by setStick and used only to clamp the floating centre in press.
     */
    int screenWidth;
    int screenHeight;
    float x;  // -1..1, right positive
    float y;  // -1..1, down positive

    Stick(String label) { this.label = label; }

    @Override boolean hit(float px, float py) { return zone.contains(px, py); }

    /**
     * Pressing near the screen edge makes the clamped centre differ from the touch point, so the
     * stick starts deflected toward the edge.
     */
    @Override void press(float px, float py) {
      // Clamp the floating center to the screen so the whole stick stays visible.
      centerX = Math.max(radius, Math.min(screenWidth - radius, px));
      centerY = Math.max(radius, Math.min(screenHeight - radius, py));
      move(px, py);
    }

    @Override void move(float px, float py) {
      // Deflection is in radii; with a radius of 100, a finger 150 px right of centre gives dx
      // 1.5, which is scaled by its magnitude down to x = 1, y = 0.
      float dx = (px - centerX) / radius;
      float dy = (py - centerY) / radius;
      float magnitude = (float) Math.hypot(dx, dy);
      if (magnitude > 1f) {
        dx /= magnitude;
        dy /= magnitude;
      }
      x = dx;
      y = dy;
    }

    /**
     * Also called from shift and setStick to place an idle stick at its rest point.
     */
    @Override void release() {
      centerX = restX;
      centerY = restY;
      x = 0f;
      y = 0f;
    }
    /**
     * Sticks add no bits; update reads their x and y directly.
     */
    @Override int buttons() { return 0; }
  }
}
