/*
 * Shows one sign-up picture full size and lets the user save a copy of it. onCreate reads the
 * "signupimag" extra and prefixes the fixed image base when it holds no "http:". It then shows a
 * loading dialog and starts an ImageSDDownloader that caches the file under the big-image cache
 * folder and fills the largerImage view. The download callback closes the dialog and keeps the
 * bitmap in bmp, which onDestroy recycles. The title button copies the cached file, found by
 * imgName, into the taldarioPic folder on external storage.
 */
package com.taldario.ddsignup.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.Tools;

import java.io.File;
import java.io.IOException;

/**
 * Shows a large sign-up image downloaded to the SD card cache. The title button copies it into the
 * taldarioPic folder.
 */
public class DrawSaveActivity extends TaldarioActivity {
	ImageSDDownloader imageSDDownloader;
	ImageView mZoomView;
	TextView txt_content;
	String imgName;
	android.graphics.Bitmap bmp;
	String cont;
	ProgressDialog mProgressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be present, because indexOf is called on it straight away; a bare file
		// name gets the base prefix, while a full URL is used as is.
		String signupimag = getIntent().getStringExtra("signupimag");
		setContentView(R.layout.save_draw);
		if (signupimag.indexOf("http:") < 0) {
			signupimag = "http://img.example/mobile/signup/" + signupimag;
		}
		// The same name locates the cached source and names the copy, so the save button depends
		// on the downloader storing the file under it.
		imgName = Tools.getImageName(signupimag);
		mProgressDialog = new ProgressDialog(mthis);
		mProgressDialog.setMessage("载入中....");
		mProgressDialog.show();
		DdUtil.setTitle(mthis, "查看大图", "保存");
		DdUtil.setTitleOnClick(mthis, new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Creates the folder named by the DdUtil constant if it is missing, before the
					// copy runs.
					File mDirectory = new File(DdUtil.SIGNUPFILEPATH_CAMERA_TUYA);
					if (!mDirectory.exists()) {
						mDirectory.mkdirs();
					}
					// The source is the file the downloader below cached. A failed copy (for example
					// before the image has arrived) shows a tip instead of the saved message.
					DdUtil.doCopyFile(Tools.getSysDir(mthis) + "/taldario/cache/ddsignupnearsignuplist/images/big/" + imgName, Environment.getExternalStorageDirectory().getPath() + "/taldarioPic/"  + imgName);
				} catch (IOException e) {
					e.printStackTrace();
					DdUtil.showTip(mthis, "抱歉,图片保存失败");
					// Returning here skips the success dialog, so the user sees only the failure
					// tip.
					return;
				}
				new AlertDialog.Builder(mthis).setTitle("友情提示").setMessage("图片已保存到SD卡根目录下的ddmapPic目录内").setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
				return;
			}
		});
		imageSDDownloader = new ImageSDDownloader(mthis, "/taldario/cache/ddsignupnearsignuplist/images/big/");
		imageSDDownloader.readBitMapFromLocal(false);
		mZoomView = (ImageView)findViewById(R.id.largerImage);
		imageSDDownloader.downloadAsync(signupimag, mZoomView, new IdownloadAsyncCallBack() {
			public void getCallBackImage(Bitmap bit, ImageView theview) {
				// Only a non-null bitmap closes the loading dialog; with a null result the dialog
				// stays open and bmp stays null.
				if (bit != null) {
					try {
						mProgressDialog.dismiss();
						bmp = bit;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;
	boolean isfirst = true;
	/**
	 * Frees the bitmap taken from the download callback. Exceptions are swallowed so that
	 * super.onDestroy always runs.
	 */
	protected void onDestroy() {
		try{
			if(bmp!=null){
				bmp.recycle();
				System.gc();
			}
			mZoomView.setOnTouchListener(null);
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
