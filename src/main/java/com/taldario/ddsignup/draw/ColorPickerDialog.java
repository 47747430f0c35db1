package com.taldario.ddsignup.draw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Pen colour picker: the current colour on top, a grid of colours below; tapping one hands it to
 * the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = {
			Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
			0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00,
			0xFF00C000, 0xFF00FFFF, 0xFF0080FF, 0xFF0000FF,
			0xFF8000FF, 0xFFFF00FF, 0xFFFF0080, 0xFF804000 };
	private static final int COLUMNS = 4;

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		setTitle("选择颜色");
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		View current = new View(context);
		current.setBackgroundColor(initialColor);
		grid.addView(current, new LinearLayout.LayoutParams(size * COLUMNS, size / 2));
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			final int color = COLORS[i];
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(2, 2, 2, 2);
			row.addView(swatch, lp);
		}
		setContentView(grid);
	}
}
