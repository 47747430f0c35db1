/*
 * Shows a menu screen whose fixed rows sit in a list header above a paged list of entries fetched
 * from the more_about service. The user id "-1" marks a logged-out user. That value picks which
 * header rows appear, whether the title bar gets a logout button, and how the back key behaves.
 * Header row taps go through onClick. Each fetched page arrives in OnGetJson, which appends its
 * maps to the shared list; ListAdapter shows each entry's name and image, and tapping an entry
 * opens its url in WebViewActivty.
 */
package com.taldario.ddsignup.activity.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.activity.WebViewActivty;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.my.MyInfoModifiedActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.SettingManager;
import com.taldario.ddsignup.util.Tools;
import com.taldario.ddsignup.util.UrlUtil;
import com.taldario.ddsignup.weibo.LoginWeiboActivity;
import com.taldario.framework.util.ILoginCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class MoreActivity extends PageingListViewActivity implements
		View.OnClickListener {
	SharedPreferences preferences;
	View listItem;
    ProgressBar progressBarO;
	ImageSDDownloader imageSDownloader;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base service address gets a fixed query string naming the app type and app.
		url = UrlUtil.getServiceUrl(mthis, R.string.more_about)+"?apptype=A&app=sign";
		listItem = LayoutInflater.from(this).inflate(R.layout.more_list, null);
		setContentView(R.layout.more);
		preferences = DdUtil.getPreferences(mthis);
		listView = (BouncyListView) findViewById(R.id.listView);
		// The header goes in before super.onCreate, because on older Android a ListView header
		// must be added before any adapter is set.
		listView.addHeaderView(listItem);
		super.onCreate(savedInstanceState);
		RelativeLayout more_edit = (RelativeLayout) listItem.findViewById(R.id.more_edit);
		RelativeLayout more_login = (RelativeLayout) listItem.findViewById(R.id.more_login);
		// A logged-out user sees the login row and not the edit row. A logged-in user instead gets
		// a title-bar button that asks for confirmation before logging out.
		if ("-1".equals(DdUtil.getUserId(mthis))) {
			
			changebut(MORE);
			DdUtil.setTitle(mthis, "更多", null);
			more_login.setVisibility(View.VISIBLE);
			findViewById(R.id.more_login_line).setVisibility(View.VISIBLE);
			more_edit.setVisibility(View.GONE);
			findViewById(R.id.more_edit_line).setVisibility(View.GONE);
		} else {
			findViewById(R.id.but_v2).setVisibility(View.GONE);
			DdUtil.setTitle(mthis, "更多", "注销", new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(mthis).setMessage("确定要注销吗？")
					.setTitle( "友情提示").setPositiveButton(
							 "确定", new AlertDialog.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {
									SignService.delNewMessage(mthis, 100);
									// After logout this activity starts a fresh copy of itself and
									// finishes, so onCreate runs again and re-checks the user id
									// to build the logged-out layout.
									Intent it = new Intent(mthis,
											com.taldario.ddsignup.activity.more.MoreActivity.class);
									UserManager user = UserManager.getInstance(mthis);
									user.userQuit(MoreActivity.this);
									
									startActivity(it);
									finish();
								}

							}).setNegativeButton( "取消",
							new AlertDialog.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							}).create().show();
				}
			});
		}
		progressBarO = (ProgressBar) findViewById(R.id.progress_horizontal);
		// Only the "name" key is bound as text here; getView adds the "image" download for each
		// row.
		adapter = new ListAdapter(this, list, R.layout.more_item,
				new String[] { "name" },
				new int[] {R.id.about_text });
		RelativeLayout mysuggestion = (RelativeLayout) listItem.findViewById(R.id.more_suggestion);
		RelativeLayout aboutus = (RelativeLayout) listItem.findViewById(R.id.more_about);
		RelativeLayout more_sync = (RelativeLayout) listItem.findViewById(R.id.more_sync);
		RelativeLayout ddlife = (RelativeLayout) listItem.findViewById(R.id.ddlife);
		RelativeLayout more_upApp = (RelativeLayout) listItem.findViewById(R.id.more_upApp);
		RelativeLayout more_clear = (RelativeLayout) listItem.findViewById(R.id.more_clear);
		// Header and list images are cached under this more/ subfolder.
		imageSDownloader= DdUtil.getImageDownloader(mthis, "/taldario/cache/ddsignup/more/");
		more_edit.setOnClickListener(this);
		mysuggestion.setOnClickListener(this);
		aboutus.setOnClickListener(this);
		more_sync.setOnClickListener(this);
		more_upApp.setOnClickListener(this);
		more_clear.setOnClickListener(this);
		more_login.setOnClickListener(this);
	}
	/**
	 * One listener serves every header row, and the clicked view's id picks the action.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_login: {
			// Once login succeeds, this screen is swapped for the profile screen rather than
			// refreshed in place.
			DdUtil.userLogin(mthis, new ILoginCallBack() {
				
				public void OnLogin() {
					Intent intent = new Intent(mthis, MyInfoActivity.class);
					startActivity(intent);
					finish();
				}
			});
			break;
		}
		case R.id.more_edit: {
			Intent intent = new Intent(this, MyInfoModifiedActivity.class);
			startActivityForResult(intent, 10);
			break;
		}

		case R.id.more_sync: {
			Intent intent = new Intent(this, LoginWeiboActivity.class);
			startActivity(intent);
 
			break;
		}
		case R.id.more_suggestion: {
			Intent in = new Intent(this, FeedBackListActivity.class);
			startActivity(in);

			break;
		}
		case R.id.more_about: {
			Intent in = new Intent(this, AboutActivity.class);
			startActivity(in);
			break;
		}
		case R.id.more_upApp: {
			// A client that has never stored a data version sends "0.0.0", so its first check
			// always asks for full settings.
			String dataversion = DdUtil.readPreferences(mthis, "dataversion", "0.0.0");
			String url=UrlUtil.getServiceUrl(mthis, R.string.version_update)+"?dataversion="+dataversion+"&clienttype=android&appversion="+DdUtil.appversionStr;
			
			DdUtil.userCommonAsyncTask(url, true, new ICommonAsyCallBack() {
				
				
				public void OnGetJson(String jsonbk, CommonBeanResult rs) {
					// hasappnew records whether the update dialog was shown. If rs is null, as
					// after a failed request, it stays false and the "no new version" tip still
					// appears. For example, rsapp "1" with rs "0" shows the dialog but keeps the
					// stored settings, then reloads them.
					boolean hasappnew=false;
					if (rs!=null) {
						String rsapp=(String)rs.getInfoMap().get("rsapp");
						
							if ("1".equals(rsapp)) {
								hasappnew=true;
								DdUtil.showAppUpdate(mthis, rs.getInfoMap(),false);
							}
							if ("1".equals(rs.getInfoMap().get("rs"))) {
								// When rs is "1", the new data version and the whole response JSON
								// are saved together, and SettingManager.reloadSetting then reads
								// them.
								DdUtil.writePreferences(mthis, "dataversion", (String)rs.getInfoMap().get("version"));
								DdUtil.writePreferences(mthis, "settingAll", jsonbk);
							}
							SettingManager.reloadSetting(mthis);
					}
					if (!hasappnew) {
						DdUtil.showTip(mthis, "没有新版本");
					}
				}
			}, mthis);
			break;
		}
		case R.id.more_clear: {
			AlertDialog.Builder b = new AlertDialog.Builder(mthis)
					.setTitle("提示：").setMessage("是否清除缓存？");
			b.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							 // Deleting files runs on a worker thread so the UI stays responsive.
							 // The final progress, the hiding of the bar and the tip go back
							 // through runOnUiThread, because views must be changed on the UI
							 // thread.
							 progressBarO.setVisibility(View.VISIBLE);
							 new Thread()
							  {
								  @Override
								public void run() {
										// Both calls use the whole taldario/cache/ root of the storage
										// that ImageSDDownloader caches in (Tools.getSysDir). That
										// is wider than this screen's more/ subfolder, so other
										// screens' caches such as focus/images are removed too.
										DdUtil.getcount(mthis, Tools.getSysDir(mthis) + "/taldario/cache/");
										DdUtil.delAllFile(mthis,Tools.getSysDir(mthis) + "/taldario/cache/",progressBarO);
										runOnUiThread(new Runnable() {
											  public void run() {
												 progressBarO.setProgress(100);
												 progressBarO.setVisibility(View.GONE);
												 DdUtil.showTip(mthis, "已删除本地图片缓存");
											  }
										});
								}
							  }.start();
							

						}
					}).setNegativeButton("取消", null);
			b.create();
			b.show();
			break;
		}

		default:
			break;
		}
	}
    
	
	/**
	 * Parses the fetched page and appends each result map to list. It calls super.OnGetJson only
	 * when parsing succeeded, so a failed parse leaves the base class's post-load step unrun.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void OnGetJson() {
		
		rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<HashMap>>() {});
		if (rs != null) {
			for (Object obj : rs.getResultList()) {
				HashMap map = (HashMap) obj;
				list.add(map);
			}
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position 0 is the header view
					if ((position - 1) >= 0) {
						// The list index is one less than the row position. For example, tapping
						// row 3 opens list.get(2).
						HashMap  softlist = (HashMap) list.get(position - 1);
						Uri.parse(softlist.get("url").toString());
						Intent intent = new Intent(mthis, WebViewActivty.class);
						intent.putExtra("url",softlist.get("url").toString());
						startActivity(intent);
					}
				}
			});
			
			super.OnGetJson();
		}
	}
	
	/**
	 * For a logged-out user, the first back press (repeat count 0) goes to DdUtil.isExit and skips
	 * the default back handling. Logged-in users get the normal behavior.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 && "-1".equals(DdUtil.getUserId(mthis))) {
			DdUtil.isExit(mthis);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * SimpleAdapter fills the text fields; getView then starts an async image load into R.id.life.
	 */
	@SuppressWarnings("rawtypes")
	public class ListAdapter extends SimpleAdapter {
        Context context;
        List<? extends Map<String, ?>> data;
		public ListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.data = data;
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
					final	View view = super.getView(position, convertView, parent);
					ImageView imageView = (ImageView) view.findViewById(R.id.life);
					// getView reads the activity's list, which is the same list passed in as data,
					// so positions line up.
					Object imgpath=((Map) list.get(position)).get("image");
					// Images are skipped when the value is missing, empty or the literal text
					// "null".
					if (imgpath!=null&&((String)imgpath).length()>0&&!"null".equals((String)imgpath)) {
						imageSDownloader.downloadAsync(imgpath.toString(),imageView);
					}
					
				return view;
			}
		}
}
