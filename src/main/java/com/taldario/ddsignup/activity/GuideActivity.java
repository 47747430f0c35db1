package com.taldario.ddsignup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.poi.PoiListActivity;
import com.taldario.ddsignup.util.DdUtil;

/**
 * 引导页: shown by LogoActivity on the first launch. The button turns the pages page_1..page_4;
 * after the last it marks the guide as seen ("isshowguide") and opens the place list, as
 * LogoActivity does on later launches.
 */
public class GuideActivity extends Activity {
	private static final int[] PAGES = { R.drawable.page_1, R.drawable.page_2, R.drawable.page_3,
			R.drawable.page_4 };
	int page;
	ImageView body;
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page);
		body = (ImageView) findViewById(R.id.body);
		button = (Button) findViewById(R.id.button_yd);
		showPage(0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (page < PAGES.length - 1) {
					showPage(page + 1);
				} else {
					toMain();
				}
			}
		});
	}

	private void showPage(int index) {
		page = index;
		body.setImageResource(PAGES[index]);
		button.setText(index < PAGES.length - 1 ? "下一页" : "开始签到");
	}

	private void toMain() {
		DdUtil.writePreferences(this, "isshowguide", "1");
		if (!"-1".equals(DdUtil.getUserId(this))) {
			SignService.getNewMessage(this);
		}
		startActivity(new Intent(this, PoiListActivity.class));
		finish();
	}
}
