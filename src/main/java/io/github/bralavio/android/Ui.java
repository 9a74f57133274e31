/*
 * Builds the launcher's and the Controls screen's views in code, in the look GameActivity gives
 * its own overlay: dark panels with a thin border, light text, muted captions and a red accent
 * for primary buttons.
 */
package io.github.bralavio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Static helpers; all but page and panel add the view they make to the end of the given column, so
 * calls appear in call order.
 */
final class Ui {
    /**
     * ARGB colours; PANEL's alpha of 0xE6 lets a little of what is behind it show through.
     */
    static final int BACKGROUND = 0xFF0B0B0E;
    static final int PANEL = 0xE616161A;
    static final int BORDER = 0xFF26262C;
    static final int MUTED = 0xFFA0A0AB;
    static final int TEXT = 0xFFF2F2F0;
    static final int ACCENT = 0xFFB3121C;

    private Ui() {}

    static int dp(Context context, int value) {
        // Rounds to whole pixels. Example: at density 2.75, 16 dp gives 44 px and 1 dp gives 3 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A scrolling page set as the activity's content; the returned column holds the screen. */
    static LinearLayout page(Activity activity) {
        // The ScrollView holds one column, so a long page scrolls as a whole.
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(BACKGROUND);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(scroll);
        return content;
    }

    static void header(Context context, LinearLayout content, String title, String subtitle) {
        TextView titleView = text(context, content, title, TEXT, 24);
        titleView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // The subtitle's bottom padding sets the gap before the first section.
        text(context, content, subtitle, MUTED, 14).setPadding(0, 0, 0, dp(context, 12));
    }

    /** A boxed text, written into later by the caller. */
    static TextView card(Context context, LinearLayout content) {
        // Starts empty; the caller sets the text and may add a click listener, as picker does for
        // its rows.
        TextView card = text(context, content, "", TEXT, 14);
        int pad = dp(context, 12);
        card.setPadding(pad, pad, pad, pad);
        card.setBackground(panel(context, PANEL));
        return card;
    }

    static void section(Context context, LinearLayout content, String text) {
        text(context, content, text, MUTED, 13).setPadding(0, dp(context, 16), 0, dp(context, 4));
    }

    static Button button(Context context, LinearLayout content, String text, boolean primary,
            android.view.View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(TEXT);
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the pressed state must be
        // added before the empty default that matches everything.
        states.addState(new int[]{android.R.attr.state_pressed}, panel(context, BORDER));
        states.addState(new int[0], panel(context, primary ? ACCENT : PANEL));
        button.setBackground(states);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin spaces consecutive buttons apart.
        params.topMargin = dp(context, 4);
        content.addView(button, params);
        return button;
    }

    static TextView text(Context context, LinearLayout content, String text, int colour, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(colour);
        // The one-argument setTextSize takes scaled pixels, so sizes follow the user's font scale.
        view.setTextSize(sp);
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Builds a new drawable on each call, with a 1 dp border in BORDER and 6 dp rounded corners.
     */
    static GradientDrawable panel(Context context, int colour) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(colour);
        background.setStroke(dp(context, 1), BORDER);
        background.setCornerRadius(dp(context, 6));
        return background;
    }
}
