/*
 * Subclasses start with cameraGet or albumGet, which delete imgpath and launch the camera or the
 * image picker; onActivityResultDD then decodes the image, may pass it through a crop activity
 * first, rotates wide images, writes a JPEG to imgpath and calls onActivityResultCamera and then
 * selPicCallback. Uploading is a separate step: set uploadUrl and fill values, then doSubmit runs
 * UploadPic, which posts values and the file at imgpath as multipart data and stores the reply in
 * result. The fields bitmap, imgpath, uploadUrl, values and result carry state between these
 * steps.
 */
package com.taldario.ddsignup.util;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.taldario.ddsignup.activity.TaldarioActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Takes or picks a photo, saves it as JPEG at imgpath and can upload it. selPicCallback runs once
 * the image is saved. submitFinishCallback runs after the upload task ends, unless the upload failed.
 */
public abstract class CameraActivity extends TaldarioActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResultDD.
	 */
	public static final int TAKE_PICTURE = 6; // 拍照
	public static final int ALBUM_PICTURE = 7; // 选择相册
	public static final int CUT_PICTURE = 8; // 裁剪图片
	Bitmap bitmap;
	private String imageUrl;
	ProgressDialog progressDialog;
	String uploadUrl;
	protected String result = "";
	protected Map<String, String> values = new HashMap<String, String>();
	String BOUNDARY = UUID.randomUUID().toString();
	String PREFIX = "--";
	String LINEND = "\r\n";
	String MULTIPART_FROM_DATA = "multipart/form-data";
	String CHARSET = "UTF-8";

	/**
	 * Single image file shared by capture, saving and upload; cameraGet and albumGet delete it
	 * before each new pick.
	 */
	protected String imgpath = DdUtil.SIGNUPFILEPATH + "upload.jpg";
	protected boolean isNeedCut = false;

	public abstract void selPicCallback();

	public abstract void submitFinishCallback(int arg0);

	public String SaveStream(Bitmap bitmap, String _stringPath) {
		byte[] _bytePath = toStream(bitmap, true);
		return SaveStream(_bytePath, _stringPath);
	}

	/**
	 * Nothing is written for null bytes, and write errors are only printed; the return value is
	 * imgpath whatever path was given.
	 */
	public String SaveStream(byte[] by, String _stringPath) {
		FileOutputStream fout;
		if (by != null) {
			try {
				fout = new FileOutputStream(_stringPath);
				fout.write(by);
				fout.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return imgpath;
	}

	/**
	 * Both branches produce JPEG at quality 50, because Bitmap2Bytes uses the same settings.
	 */
	public byte[] toStream(Bitmap bitmap, boolean picSmall) {
		byte[] bs;
		if (picSmall) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			bs = baos.toByteArray();
		} else {
			bs = Bitmap2Bytes(bitmap);
		}
		return bs;
	}

	@Override
	protected void onActivityResultDD(int requestCode, int resultCode, Intent data) {
		boolean hasimgcallback = false;
		switch (requestCode) {
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// 读取拍照结果
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height, e.g. a 3264x2448 photo becomes
				// 816x612.
				opts.inSampleSize = 4;
				bitmap = BitmapFactory.decodeFile(imgpath, opts);
				// With no image at imgpath, the most recently modified file in a fixed DCIM folder
				// is copied as upload.jpg into DdUtil.SIGNUPFILEPATH_CAMERA and imgpath is decoded
				// again; a missing or empty folder throws, is caught and leaves bitmap null, so
				// nothing is saved.
				if (bitmap == null) {

					try {
						File dir = new File("/sdcard/DCIM/100ANDRO/");
						File[] files = dir.listFiles();
						File latestFile = files[0];
						for (File file : files) {
							if (file.lastModified() > latestFile
									.lastModified()) {
								latestFile = file;
							}
						}
						DdUtil.copyFile(latestFile.getAbsolutePath(),
								DdUtil.SIGNUPFILEPATH_CAMERA, "upload.jpg");
						bitmap = BitmapFactory.decodeFile(imgpath, opts);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bitmap != null) {
					if (!isNeedCut) {
						hasimgcallback = true;
					} else {					
						File mFile;
						Intent mIntent;
						try {
							mFile = new File(imgpath);
							mIntent = new Intent("com.android.camera.action.CROP");
						} catch (Exception e2) {
							hasimgcallback = true;
							e2.printStackTrace();
							// break leaves the switch, so the uncropped bitmap is saved below.
							break;
						}

						// Crop targets are tried in order until startActivityForResult does not
						// throw, and that crop returns later as CUT_PICTURE. Once the first target
						// fails hasimgcallback is already set, so the uncropped photo is also
						// saved and selPicCallback runs in this call.
						try {							
							toCut(mIntent, mFile, "com.cooliris.media", "com.cooliris.media.CropImage");
						} catch (Exception e) {
							hasimgcallback = true;
							try {
								toCut(mIntent, mFile, "com.android.gallery", "com.android.gallery.ui.CropImage");
							} catch (Exception e1) {
								try {
									toCut(mIntent, mFile, "com.google.android.gallery3d", "com.cooliris.media.CropImage");
								} catch (Exception e2) {
									try {
										toCut(mIntent, mFile, "com.htc.album", "com.htc.album.TabPluginDevice.CropImage");
									} catch (Exception e3) {
									}
								}

							}

						}

					}
				}
			}
			break;
		case ALBUM_PICTURE:
			// The picker was asked for return-data, so the cropped image arrives as a Bitmap in
			// the data extra rather than as a file.
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null)
					if (extras.get("data") != null) {
						bitmap = (Bitmap) data.getExtras().get("data");
						hasimgcallback = true;
					}
			}
			break;
		case CUT_PICTURE:
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null)
					if (extras.get("data") != null) {
						bitmap = (Bitmap) data.getExtras().get("data");
						hasimgcallback = true;
					}
			}
			break;
		}
		if (hasimgcallback) {
			// Wider-than-tall images are rotated 90 degrees, e.g. 350x200 becomes 200x350.
			if(bitmap.getWidth()>bitmap.getHeight())
			{
				Matrix matrix = new Matrix();  
				matrix.postRotate(90); 
				  
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);				    
			}
			// Overwrites imgpath with the quality-50 JPEG, which is the file UploadPic later
			// sends; the extension hook runs before selPicCallback.
			byte[] by = toStream(bitmap, true);
			SaveStream(by, imgpath);
			// 对相机操作做扩展  如果需要
			onActivityResultCamera(requestCode, resultCode, data);
			selPicCallback();
		}

	}

	/**
	 * Points the intent at one named crop activity; startActivityForResult throws when it is not
	 * installed, which drives the fallback chain above. The crop is square, with a 350x350 output
	 * returned as data.
	 */
	private void toCut(Intent mIntent, File mFile, String packageName, String clz) {
		mIntent.setClassName(packageName, clz);
		mIntent.setData(Uri.fromFile(mFile));
		mIntent.putExtra("aspectX", 1);
		mIntent.putExtra("aspectY", 1);
		mIntent.putExtra("outputX", 350);
		mIntent.putExtra("outputY", 350);
		mIntent.putExtra("scale", true);
		mIntent.putExtra("noFaceDetection", true);
		mIntent.putExtra("return-data", true);
		startActivityForResult(mIntent, CUT_PICTURE);
	}

	/**
	 * Empty by default; subclasses override it to act on the raw result before selPicCallback.
	 */
	protected void onActivityResultCamera(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * Shows a progress dialog that onPostExecute dismisses, then starts the upload; requestCode is
	 * handed back to submitFinishCallback.
	 */
	protected void doSubmit(int requestCode,String type) {

		progressDialog = new ProgressDialog(mthis);
		progressDialog.setProgress(0);
		progressDialog.setTitle("请稍候");
		progressDialog.setMessage("正在提交中...");
		progressDialog.show();
		UploadPic task = new UploadPic(requestCode,type);
		// The three null arguments are not read by doInBackground.
		task.execute(new Void[] { null, null, null });

	}

	public class UploadPic extends AsyncTask<Void, Void, String> {

		Bitmap mBitmap;
		Camera mCamera;
		int requestCode;
		String type;

		public UploadPic(int requestCode,String type) {
			this.requestCode = requestCode;
			this.type=type;
		}

		public void takePicture() {

		}

		/**
		 * Runs off the UI thread. When uploadUrl is null nothing is sent and "1" is still
		 * returned, so submitFinishCallback runs while result keeps its previous value.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			// 把这些参数放在一个 map 中，参数的key 要与服务端保持一致。

			if (uploadUrl != null) {
				Map<String, File> files = null;

				try {
					System.out.println("-----------" + imgpath);
					File fl = new File(imgpath);
					// A missing file leaves files null, so only values are posted.
					if (fl.exists()) {
						files = new HashMap<String, File>();
						// The map key is the file name with its leading slash, e.g. "/upload.jpg".
						files.put(imgpath.substring(imgpath.lastIndexOf("/")),
								new File(imgpath));
					}
					// Posts values and the file under the form field uploadfile; any exception
					// returns null, which onPostExecute reports with a toast.
					result = NetUtil.postMultiParams(uploadUrl, values, files,"uploadfile");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Eorry", e.toString());
					return null;
				}
			}
			// "1" unless the upload failed. The server reply is in the activity's result field, not
			// this value.
			return "1";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only "1" counts as success; the reply text is in the activity's result field, which
			// this parameter shadows.
			if (result != null && result.equals("1")) {
				System.out.println(result);
				submitFinishCallback(requestCode);
			} else {
				Toast toast = Toast.makeText(CameraActivity.this, "上传失败，请检查网络是否通畅",
						2);
				toast.show();
			}
			super.onPostExecute(result);
		}

	}

	protected byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

		return baos.toByteArray();
	}

	/**
	 * Deleting the old file first makes the decode in onActivityResultDD fail, and so take the
	 * DCIM fallback, when the camera ignores EXTRA_OUTPUT.
	 */
	public void cameraGet() {
		DdUtil.deleteFile(imgpath);
		// 拍照取图片
		Intent intent_camera = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		intent_camera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(imgpath)));
		startActivityForResult(intent_camera, TAKE_PICTURE);

	}

	/**
	 * Asks the picker for a square crop scaled to 350x350 and returned in the result intent.
	 */
	public void albumGet() {
		DdUtil.deleteFile(imgpath);
		// 选择图片库
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 350);
		intent.putExtra("outputY", 350);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, ALBUM_PICTURE);

	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Last bitmap decoded or rotated by onActivityResultDD; null until one arrives.
	 */
	public Bitmap getB() {
		return bitmap;
	}

	/**
	 * Reply text of the last finished upload; empty until then.
	 */
	public String getResult() {
		return result;
	}

}
