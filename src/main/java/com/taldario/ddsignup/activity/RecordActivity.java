/*
 * Records a short voice clip while the record button is held down, then hands it to
 * SignUpActivity. A long press shows a translucent dialog, starts the Recorder writing upload.wav
 * under DdUtil.SIGNUPFILEPATH, and starts a one-second daemon timer that updates the dialog's
 * seconds counter. Lifting the finger, or reaching the tenth tick, runs reFinish, which stops the
 * recorder and shows the duration. Confirming that, or tapping the title's finish button, runs
 * toSign, and this activity finishes when SignUpActivity returns.
 */
package com.taldario.ddsignup.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.signup.SignUpActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.Recorder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 
 * 录制语音界面
 * 
 *
 */
public class RecordActivity extends TaldarioActivity {
	
	/**
	 * Non-null only from a successful start until reFinish; reFinish checks it, so a second call
	 * does nothing, such as the finger lifting after the 10-second stop.
	 */
	Recorder mr;
	AlertDialog dialog;
	String filename;
	String pid;
	String poiname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		Intent it=getIntent();
		pid=it.getStringExtra("pid");
		poiname=it.getStringExtra("poiname");
		
		DdUtil.setTitle(mthis, "录音", "完成");
		// 完成按钮
		Button finishbtn = (Button) findViewById(R.id.titBtn);
		finishbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toSign();
			}
		});
		
		Button recordbtn=(Button) findViewById(R.id.recordbtn);
		
		//录音提示
		View DialogView = LayoutInflater.from(mthis).inflate(R.layout.record_mark, null);
		final TextView timetxt=(TextView) DialogView.findViewById(R.id.timetxt);
		dialog=new AlertDialog.Builder(mthis).setView(DialogView).create();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.alpha = 0.8f;  
		dialog.getWindow().setAttributes(lp);  
		
		recordbtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				dialog.show();
				// Every recording reuses the name upload.wav, so the previous file is deleted by
				// name before recording again; filename is null only before the first long press.
				if (filename!=null) {
					DdUtil.deleteFile(filename);
				}
				filename = "upload.wav";
				// A TimerTask runs on one Timer only, so each recording gets a new one, counting
				// from 0.
				audiotime = 0;
				task = new TimerTask() {
					@Override
					public void run() {
						audiotime++;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								timetxt.setText(audiotime+"秒");
								// The task is scheduled with no delay, so the first tick sets
								// audiotime to 1 at once and the tenth tick, about 9 seconds
								// later, shows 10 and ends the recording.
								if (audiotime==10) {
									reFinish();
								}
							}
						});
					}
				};
				try {
					mr = Recorder.getInstanse(false);
					mr.setOutputFile(DdUtil.SIGNUPFILEPATH+ filename);
					mr.prepare();
					mr.start();

					// A daemon timer, so its thread does not keep the process alive.
					timer=new Timer(true);
					timer.schedule(task, 0, 1000);
				} catch (Exception e) {
					e.printStackTrace();
					// Undoes the partial start so that mr is null again and the reFinish triggered
					// by lifting the finger stays a no-op.
					if (mr != null) {
						mr.release();
						mr.reset();
						mr = null;
					}
					if (timer != null) {
						timer.cancel();
					}
					task.cancel();
					dialog.dismiss();
					DdUtil.showTip(mthis, "抱歉,录音失败");
					e.printStackTrace();
					return true;
				}
				DdUtil.showTip(mthis,"录音中……");
				// Returning true consumes the long press so that no ordinary click follows it.
				return true;
			}
		});
		recordbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					reFinish();
				}
				// Returning false leaves the event to the button, so its long-press detection
				// still runs.
				return false;
			}
		});
	}
	
	private void reFinish(){
		if (mr != null) {
			mr.stop();
			mr.release();
			mr=null;
			timer.cancel();
			task.cancel();
			dialog.dismiss();
			AlertDialog.Builder b =new AlertDialog.Builder(mthis).setTitle("提示：").setMessage("录音完毕,录音时长:"+audiotime+"秒");
			b.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					toSign();
				}
			}).create();
			b.show();
		}
	}
	
	Timer timer;
	TimerTask task;
	int audiotime;
	/**
	 * Sends filename as refile, which is null if finish is tapped before any recording, together
	 * with the seconds counted.
	 */
	private void toSign(){
		Intent intent=new Intent(mthis,SignUpActivity.class);
		intent.putExtra("type", "re");
		intent.putExtra("refile", filename);
		intent.putExtra("pid", pid);
		intent.putExtra("poiname", poiname);
		intent.putExtra("audiotime", audiotime);
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Finishes for any request or result code, so returning from SignUpActivity always closes
		// this screen as well.
		finish();
	}
}
