/*
 * Binds a click on one launcher row to LauncherActivity.chooseRow. The constructor stores the
 * activity, the shared views and this row's index, and each click passes all of them unchanged,
 * together with the clicked view.
 */
package io.github.bralavio.android;

import android.view.View;
import android.widget.TextView;

public final class LauncherActivityClickListener implements View.OnClickListener {
	public final LauncherActivity activity;
	/**
	 * The arrays are kept by reference, so any change the caller makes to them later is seen when
	 * a click arrives.
	 */
	public final int[] indices;
	public final int index;
	public final TextView[] rows;
	public final TextView header;
	public final View separator;
	public final LauncherActivity.IndexAction action;
	public final LauncherActivity.IndexNote note;
	public final TextView footer;

	public LauncherActivityClickListener(LauncherActivity activity, int[] indices, int index, TextView[] rows,
			TextView header, View separator, LauncherActivity.IndexAction action, LauncherActivity.IndexNote note,
			TextView footer) {
		this.activity = activity;
		this.indices = indices;
		this.index = index;
		this.rows = rows;
		this.header = header;
		this.separator = separator;
		this.action = action;
		this.note = note;
		this.footer = footer;
	}

	@Override
	public final void onClick(View view) {
		LauncherActivity.chooseRow(activity, indices, index, rows, header, separator, action, note, footer, view);
	}
}
