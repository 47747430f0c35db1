/*
 * Runs a finger-drawing screen whose tools all change one Paint, the same object handed to
 * MyView.init in onCreate. The pencil, eraser, palette and five size buttons each set that paint's
 * colour or stroke width and swap the toolbar icons. colorVal remembers the pen colour, so the
 * pencil and palette can bring it back after the eraser has switched the paint to white.
 * ColorPickerDialog reports a new colour through colorChanged. The finish button puts MyView's
 * bitmap into the static Preferences.drawBitmap and opens SignUpActivity with type "fp" plus the
 * pid and poiname extras.
 */
package com.taldario.ddsignup.activity;

import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.signup.SignUpActivity;
import com.taldario.ddsignup.draw.ColorPickerDialog;
import com.taldario.ddsignup.draw.GraphicsActivity;
import com.taldario.ddsignup.draw.MyView;

/**
 * 手绘
 */
public class FingerPaint extends GraphicsActivity implements ColorPickerDialog.OnColorChangedListener {
	ImageView leftimage;
	ImageView rightimage;
	ImageView rightimage2;
	MyView myView;
	Button draw_finish;
	String pid;
	String poiname;
	ImageView round0;
	ImageView round1;
	ImageView round2;
	ImageView round3;
	ImageView round4;
	/**
	 * Shows the icon set with the pen selected. The pencil and every size button call it.
	 */
	public void changePaint() {
		leftimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.pen));
		rightimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.rubber1));
		rightimage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.color));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_panel);
		Intent it =getIntent(); 
		pid=it.getStringExtra("pid");
		poiname=it.getStringExtra("poiname");
		leftimage = (ImageView)findViewById(R.id.leftimage);
		rightimage = (ImageView)findViewById(R.id.rightimage);
		rightimage2 = (ImageView)findViewById(R.id.rightimage2);
		round0 = (ImageView)findViewById(R.id.round0);
		round1 = (ImageView)findViewById(R.id.round1);
		round2 = (ImageView)findViewById(R.id.round2);
		round3 = (ImageView)findViewById(R.id.round3);
		round4 = (ImageView)findViewById(R.id.round4);
		// 初始画笔
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// Opaque red. colorVal copies it, so the pencil has a colour to restore even before any
		// other tool is used.
		mPaint.setColor(0xFFFF0000);
		colorVal = mPaint.getColor();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);
		myView = (MyView)findViewById(R.id.MyView);
		// MyView gets this paint object, so later changes to mPaint made by the buttons reach it
		// without another init call.
		myView.init(mPaint);
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
		mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
		draw_finish = (Button)findViewById(R.id.draw_finish);
		draw_finish.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 将当前图片放入全局静态变量
				Preferences.drawBitmap = myView.mBitmap;
				// The bitmap goes through the static field rather than the intent, and only the
				// ids and the "fp" type are sent as extras.
				Intent intent = new Intent(FingerPaint.this, SignUpActivity.class);
				intent.putExtra("type", "fp");
				intent.putExtra("pid", pid);
				intent.putExtra("poiname", poiname);
				startActivityForResult(intent, 100);
			}
		});
		// 铅笔
		leftimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changePaint();
				// Restores the color saved when the eraser was picked, the starting red until the
				// eraser, a color pick or the options menu sets it.
				mPaint.setColor(colorVal);
				// Each pencil tap resets the width to 12, so a size picked earlier does not carry
				// over.
				mPaint.setStrokeWidth(12);
			}
		});
		// 橡皮
		rightimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves the current pen colour before the eraser overwrites it, so the pencil and
				// palette can restore it.
				colorVal = mPaint.getColor();
				leftimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.pen1));
				rightimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.rubber));
				rightimage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.color));
				// The eraser paints opaque white with a 66-pixel stroke rather than clearing
				// pixels.
				mPaint.setColor(Color.WHITE);
				mPaint.setStrokeWidth(66);
			}
		});
		// 调色板
		rightimage2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Puts the saved pen colour back first, so the picker opens on the pen colour
				// instead of the eraser's white.
				mPaint.setColor(colorVal);
				leftimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.pen1));
				rightimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.rubber1));
				rightimage2.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_1));
				new ColorPickerDialog(FingerPaint.this, FingerPaint.this, mPaint.getColor()).show();
			}
		});
		// The five size buttons set widths of 2, 15, 20, 25 and 30. They change only the width and
		// leave the current colour as it is.
		round0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(2);
				changePaint();
			}
		});
		round1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(15);
				changePaint();
			}
		});
		round2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(20);
				changePaint();
			}
		});
		round3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(25);
				changePaint();
			}
		});
		round4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPaint.setStrokeWidth(30);
				changePaint();
			}
		});
	}
	/**
	 * Called by ColorPickerDialog. It resets the width to 12 and records the chosen colour in
	 * colorVal for the pencil and palette.
	 */
	public void colorChanged(int color) {
		mPaint.setStrokeWidth(12);
		mPaint.setColor(color);
		colorVal = mPaint.getColor();
	}
	private Paint mPaint;
	private MaskFilter mEmboss;
	private MaskFilter mBlur;
	/**
	 * Menu ids are offsets from Menu.FIRST, so each one stays distinct from the others.
	 */
	private static final int COLOR_MENU_ID = Menu.FIRST;
	private static final int EMBOSS_MENU_ID = Menu.FIRST + 1;
	private static final int BLUR_MENU_ID = Menu.FIRST + 2;
	private static final int ERASE_MENU_ID = Menu.FIRST + 3;
	private static final int SRCATOP_MENU_ID = Menu.FIRST + 4;
	int colorVal;
	/**
	 * Adds a single "change colour" item with the shortcuts '3' and 'c', and records the current
	 * colour in colorVal.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		colorVal = mPaint.getColor();
		menu.add(0, COLOR_MENU_ID, 0, "修改颜色").setShortcut('3', 'c');
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each selection first drops any transfer mode and restores full alpha, so effects from an
		// earlier choice are undone before the new one applies.
		mPaint.setXfermode(null);
		mPaint.setAlpha(0xFF);
		colorVal = mPaint.getColor();
		switch (item.getItemId()) {
			case COLOR_MENU_ID:
				new ColorPickerDialog(this, this, mPaint.getColor()).show();
				return true;
			case EMBOSS_MENU_ID:
				if (mPaint.getMaskFilter() != mEmboss) {
					mPaint.setMaskFilter(mEmboss);
				} else {
					mPaint.setMaskFilter(null);
				}
				return true;
			case BLUR_MENU_ID:
				if (mPaint.getMaskFilter() != mBlur) {
					mPaint.setMaskFilter(mBlur);
				} else {
					mPaint.setMaskFilter(null);
				}
				return true;
			case ERASE_MENU_ID:
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				return true;
			case SRCATOP_MENU_ID:
				mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				mPaint.setAlpha(0x80);
				return true;
		}
		// Ids not handled here go to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
