/*
 * Hosts three message tabs, system, private messages and comments, each backed by its own activity
 * and shown with a custom indicator inflated from tab_indicator. onCreate registers the tabs,
 * selects the one named by the optional tab extra, styles the indicators through onTabSelected,
 * and shows a dot on each tab whose count in Preferences.MESSAGE_INFO is positive. onTabSelected
 * is also called from the tab-change listener, so the highlighted indicator follows the user's
 * choice.
 */
package com.taldario.ddsignup.activity.my;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.util.DdUtil;

public class MessageTabAcitivity extends TabActivity {
	private TabHost mTabHost;
	private TabWidget tabWidget;
	private Intent it1;
	private Intent it2;
	private Intent it3;

	private RelativeLayout tabIndicator1;
	private RelativeLayout tabIndicator2;
	private RelativeLayout tabIndicator3;
	private TextView tvTab1, tvTab2, tvTab3;
	private ImageView image1, image2, image3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_tab);
		SignService.delNewMessage(this, 100);
		DdUtil.setTitle(this, "消息", null);
		it1 = new Intent(this, SystemListActivity.class);
		it2 = new Intent(this, MessageListActivity.class);
		it3 = new Intent(this, CommentListActivity.class);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = mTabHost.getTabWidget();
		tabIndicator1 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		// The indicator layout is read by position: child 0 is the dot image and child 1 the
		// label, so reordering tab_indicator breaks these casts.
		tvTab1 = (TextView) tabIndicator1.getChildAt(1);
		tvTab1.setText("系统");
		tvTab1.setTextColor(Color.BLACK);
		image1 = (ImageView) tabIndicator1.getChildAt(0);
		tabIndicator2 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		tvTab2 = (TextView) tabIndicator2.getChildAt(1);
		tvTab2.setText("私信");
		image2 = (ImageView) tabIndicator2.getChildAt(0);
		tabIndicator3 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		tvTab3 = (TextView) tabIndicator3.getChildAt(1);
		tvTab3.setText("评论");
		image3 = (ImageView) tabIndicator3.getChildAt(0);
		// 注册tab1
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(tabIndicator1)
				.setContent(it1));
		// 注册tab2
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(tabIndicator2)
				.setContent(it2));
		// 注册tab3
		mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(tabIndicator3)
				.setContent(it3));
		// 设置tab改变时的监听器
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				onTabSelected(tabId);
			}
		});
		// The tab extra is a 1-based number string: "2" selects index 1 and styles tab2; with no
		// extra the first tab stays current and tab1 is styled.
		String tab="1";
		if(getIntent().getStringExtra("tab")!=null){
			tab=getIntent().getStringExtra("tab");
			mTabHost.setCurrentTab(Integer.parseInt(tab)-1);
		}		
		// Called explicitly so the starting tab is styled even when no tab change invokes the
		// listener.
		onTabSelected("tab"+tab);
		// MESSAGE_INFO must hold at least three comma-separated integers, mapped in order to the
		// system, private and comment dots; for example "0,3,1" hides the first dot and shows the
		// other two.
		if (Preferences.MESSAGE_INFO.length() > 0) {
			String messageNew[] = Preferences.MESSAGE_INFO.split(",");
			if (Integer.parseInt(messageNew[0]) > 0) {
				image1.setVisibility(View.VISIBLE);
			} else {
				image1.setVisibility(View.INVISIBLE);
			}
			if (Integer.parseInt(messageNew[1]) > 0) {
				image2.setVisibility(View.VISIBLE);
			} else {
				image2.setVisibility(View.INVISIBLE);
			}
			if (Integer.parseInt(messageNew[2]) > 0) {
				image3.setVisibility(View.VISIBLE);
			} else {
				image3.setVisibility(View.INVISIBLE);
			}
		}
		// Cleared after use, so these counts drive the dots only on this opening.
		Preferences.MESSAGE_INFO = "";
	}
	/**
	 * Gives the selected tab black text on a white background and resets the others to white text
	 * with no background; an unknown tabId leaves all three unselected.
	 */
	private void onTabSelected(String tabId) {
		if ("tab1".equals(tabId)) {
			tvTab1.setTextColor(Color.BLACK);
			tvTab2.setTextColor(Color.WHITE);
			tvTab3.setTextColor(Color.WHITE);
			tabIndicator1.setBackgroundColor(Color.WHITE);
		} else {
			tvTab1.setTextColor(Color.WHITE);
			tabIndicator1.setBackgroundDrawable(null);
		}
		if ("tab2".equals(tabId)) {
			tvTab2.setTextColor(Color.BLACK);
			tvTab1.setTextColor(Color.WHITE);
			tvTab3.setTextColor(Color.WHITE);
			tabIndicator2.setBackgroundColor(Color.WHITE);
		} else {
			tvTab2.setTextColor(Color.WHITE);
			tabIndicator2.setBackgroundDrawable(null);
		}
		if ("tab3".equals(tabId)) {
			tvTab3.setTextColor(Color.BLACK);
			tvTab1.setTextColor(Color.WHITE);
			tvTab2.setTextColor(Color.WHITE);
			tabIndicator3.setBackgroundColor(Color.WHITE);
		} else {
			tvTab3.setTextColor(Color.WHITE);
			tabIndicator3.setBackgroundDrawable(null);
		}
	}
}
