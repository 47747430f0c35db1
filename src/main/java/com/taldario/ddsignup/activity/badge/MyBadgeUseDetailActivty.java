/*
 * Shows the details of one badge use, taken from the title, imgurl, content and sid extras of the
 * launching Intent, and lets the user leave only after confirming in a dialog. onCreate fills the
 * title bar and the three text views, then starts loading the badge icon. The button opens
 * badgeDialog, which sets result code 1 and finishes on the positive choice, or just dismisses on
 * the negative one.
 */
package com.taldario.ddsignup.activity.badge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ImageSDDownloader;

public class MyBadgeUseDetailActivty extends TaldarioActivity {

	/**
	 * Kept as a field because badgeDialog reuses it as the dialog title after onCreate returns.
	 */
	private String mTitle;
	private ImageSDDownloader mImageSDownloader;
	private String url;
	private String mContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybadge_use_detail);
		mTitle = getIntent().getStringExtra("title");
		String imgUrl =  getIntent().getStringExtra("imgurl");
		mContent = getIntent().getStringExtra("content");
		String sid = getIntent().getStringExtra("sid");
		
		TextView gTitleText = (TextView) findViewById(R.id.top_title);
		gTitleText.setText(mTitle);
		
		TextView nameView = (TextView) findViewById(R.id.mybadge_use_detail_tv1);
		nameView.setText(mTitle);		
		
		
		TextView contentView = (TextView) findViewById(R.id.mybadge_use_detail_tv2);
		contentView.setText(mContent);
		
		
		TextView sidView = (TextView) findViewById(R.id.mybadge_use_detail_tv4);
		sidView.setText(sid);		
		
		ImageView badgeImg = (ImageView) findViewById(R.id.mybadge_use_detail_ico);
		// The downloader is obtained with a directory path for these images, and the icon load
		// below goes through it.
		mImageSDownloader = DdUtil.getImageDownloader(mthis, "/taldario/cache/userhead/images/");
		// The image is downloaded only when the URL is longer than one character. A missing, empty
		// or one-character value leaves the icon as the layout draws it.
		if(imgUrl!=null&&imgUrl.length()>1){
			mImageSDownloader.downloadAsync(imgUrl,badgeImg);
		}
		
		Button imgBut = (Button)findViewById(R.id.mybadge_use_detail_but);
		imgBut.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				badgeDialog();
			}
		});
		
	}
	
	/**
	 * Builds and shows a dialog with two buttons that asks the user to confirm the badge use is
	 * finished. Only the positive button ends the screen. Back from the dialog or the negative
	 * button leaves the activity open, with no result set here.
	 */
	private void badgeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.sign_tab_2);
		//设置对话框标题
		builder.setTitle(mTitle);
		//设置对话框内容
		builder.setMessage("离开此页面确认徽章使用完成，确认是否已提交店员记录序列号");
		//添加按钮并添加按钮被点击的监听器
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The caller gets result code 1 with an Intent that carries no extras. The
						// component named in it is not started by setResult.
						Intent intent = new Intent(MyBadgeUseDetailActivty.this,MyBadgeUseActivty.class);
						setResult(1, intent);
						finish();
					}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}
