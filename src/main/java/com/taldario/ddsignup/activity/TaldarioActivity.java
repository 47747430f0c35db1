/*
 * Base activity that gives its subclasses JSON loading, generated list rows, a confirm dialog and
 * search-intent handling. getJson starts a TaldarioActivityAsyncTask that fetches the URL by GET
 * or POST off the UI thread, stores the text in json, and reports back through OnGetJson or
 * OnGetJsonError. createListItem adds clickable rows to a LinearLayout and routes each click to
 * both OnClickListItem overloads. systemDialog shows an OK/Cancel prompt that can launch an intent
 * action. Many empty methods are hooks that subclasses override.
 */
package com.taldario.ddsignup.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.NetUtil;

public class TaldarioActivity extends BaseActivity {
	/**
	 * A fixed reference to this activity, used by the inner task and by subclasses to build
	 * dialogs and views.
	 */
	public final TaldarioActivity mthis = this;
	private boolean needdefalutmenu = false;
	private boolean needshowbuttom = false;
	private boolean needsearch = false;
	/**
	 * The task takes its URL from the constructor, so execute() is called with no arguments.
	 * doInBackground returns 1 on success and 2 when the request throws.
	 */
	public class TaldarioActivityAsyncTask extends AsyncTask<String, Void, Integer> {
		ProgressDialog mProgressDialog;
		AlertDialog.Builder mBuilder;
		boolean showLoading;
		String url;
		boolean isPost;
		/**
		 * isPost keeps its default of false here, so this constructor always uses GET.
		 */
		public TaldarioActivityAsyncTask(String url, boolean showLoading) {
			this.showLoading = showLoading;
			this.url = url;
			// Without showLoading no dialog or builder is made, and every later dialog call is
			// guarded by the same flag.
			if (showLoading) {
				mProgressDialog = new ProgressDialog(mthis);
				mProgressDialog.setMessage("载入中....");
				mBuilder = new AlertDialog.Builder(mthis).setPositiveButton("确定", null);
			}
		}
		public TaldarioActivityAsyncTask(String url,boolean showLoading,boolean isPost) {
			this.showLoading = showLoading;
			this.url = url;
			this.isPost=isPost;
			if (showLoading) {
				mProgressDialog = new ProgressDialog(mthis);
				mProgressDialog.setMessage("加载中.....");
				mBuilder = new AlertDialog.Builder(mthis).setPositiveButton("确定", null);
			}
		}
		protected void onPreExecute() {
			if (showLoading) {
				mProgressDialog.show();
				// Closing the loading dialog cancels the task; AsyncTask then skips onPostExecute,
				// so neither callback runs for a request the user abandoned.
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						TaldarioActivityAsyncTask.this.cancel(true);
					}
				});
			}

		}
		protected Integer doInBackground(String... urls) {
			try {
				if(isPost){
					// The URL is split at its first '?': "a.do?x=1&y=2" posts x=1 and y=2 to
					// "a.do". With no '?', indexOf gives -1, substring throws inside the try, and
					// the result is 2.
					json = NetUtil.getSourceByPOST(url.substring(0,url.indexOf("?")), DdUtil.getNameValuePairList(url.substring(url.indexOf("?")+1)));
				}else{
					json = NetUtil.getSourceByGET(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 2;
			}
			return 1;
		}
		protected void onPostExecute(Integer result) {
			if (showLoading) {
				try {
					// Any failure to dismiss the dialog is ignored, so the callbacks below still
					// run.
					mProgressDialog.dismiss();
				} catch (Exception e) {
				}
			}

			// OnGetJson runs only for result 1 with non-null json. Every other outcome goes to
			// OnGetJsonError.
			switch (result) {
				case 1:
					if (mthis.json != null) {
						System.out.println(mthis.json);
						// OnGetJson always runs before OnGetJsonMessage.
						OnGetJson();
						OnGetJsonMessage();
					} else {
						OnGetJsonError();
					}

					break;
				case 2:
					OnGetJsonError();
					break;
				case 3:
					OnGetJsonError();
					break;
				case 4:
					OnGetJsonError();
					break;
				default:
					OnGetJsonError();
					break;
			}

		}
	}
	@Override
	public void getJson(String url, boolean showLoading) {
		TaldarioActivityAsyncTask dtAsyncTask = new TaldarioActivityAsyncTask(url, showLoading);
		dtAsyncTask.execute();
	}
	public void getJson(String url, boolean showLoading,boolean isPost) {
		TaldarioActivityAsyncTask dtAsyncTask = new TaldarioActivityAsyncTask(url, showLoading,isPost);
		dtAsyncTask.execute();
	}
	public void OnGetJson() {

	}
	public void OnGetJsonError() {

	}
	/**
	 * 获得创建的列表的点击方法
	 * 
	 * @param listId
	 * @param txt
	 * @param data
	 */
	public void OnClickListItem(int listId, String txt, String data) {

	}
	/**
	 * 获得创建的列表的点击方法
	 * 
	 * @param listId
	 * @param txt
	 * @param data
	 * @param tv
	 *            列表标题的TextView
	 */
	public void OnClickListItem(int listId, String txt, String data, TextView tv) {

	}
	/**
	 * 创建标准的div样式（带右边小箭头 标准字体）
	 * 
	 * @param mthis
	 * @param listId
	 * @param txt
	 * @param data
	 */
	public void createListItem(Activity mthis, int listId, String txt, String data, int color) {

		// Fixed size 18 with the underline shown, in the given colour (0 for the default grey).
		createListItem(mthis, listId, txt, data, 18, true, color);
	}
	/**
	 * 创建div
	 * 
	 * @param mthis
	 * @param listId
	 *            列表Id
	 * @param txt
	 *            列表标题内容
	 * @param data
	 *            列表内容
	 * @param fontsize
	 *            内容大小
	 * @param showLine
	 *            是否显示下划线
	 */
	public void createListItem(Activity mthis, int listId, String txt, String data, int fontsize, boolean showLine) {
		createListItem(mthis, listId, txt, data, fontsize, showLine, 0);
	}
	RelativeLayout l ;
	/**
	 * l holds only the row most recently built by createListItem, so this empties that one row
	 * rather than the whole list.
	 */
	protected void clearListItem(){
		l.removeAllViews();
	}
	/**
	 * Builds one row and appends it to the LinearLayout whose id is listId. The title is cut by
	 * DdUtil.subMost to 40 and drawn grey through HTML when color is 0. The row also gets a
	 * right-aligned arrow, a hidden TextView holding data and an optional divider. The title view
	 * is stored as the row's tag so the click handler can pass it on.
	 */
	public void createListItem(Activity mthis, final int listId, final String txt, final String data, int fontsize, boolean showLine, int color) {
		//创建列表的Item
		l = new RelativeLayout(mthis);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		l.setLayoutParams(p);
		//创建标题显示内容
		String newText=DdUtil.subMost(txt,40);
		TextView tv = new TextView(mthis);
		if (color == 0) {
			tv.setText(Html.fromHtml("<font color='#636363'>"+newText+"</font>"));
		} else {
			tv.setTextColor(color);
			tv.setText(newText);
		}
		tv.setLayoutParams(p);
		tv.setTextSize(fontsize);
		tv.setPadding(15, 15, 15, 15);
		l.addView(tv);
		//创建右边箭头
		ImageView img = new ImageView(mthis);
		img.setImageResource(R.drawable.arrow);
		img.setPadding(15, 0, 15, 0);
		RelativeLayout.LayoutParams pi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pi.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		pi.addRule(RelativeLayout.CENTER_VERTICAL);
		img.setLayoutParams(pi);
		l.addView(img);
		//创建文字内容
		TextView txt_data = new TextView(mthis);
		txt_data.setText(data);
		txt_data.setVisibility(View.GONE);
		l.addView(txt_data);
		//创建下划线
		if (showLine) {
			ImageView txt_line = new ImageView(mthis);
			RelativeLayout.LayoutParams pline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			txt_line.setBackgroundResource(R.drawable.listline);
			txt_line.setLayoutParams(pline);
			l.addView(txt_line);
		}
		l.setTag(tv);
		l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both overloads are called, the shorter one first, so a subclass can override
				// either one.
				OnClickListItem(listId, txt, data);
				OnClickListItem(listId, txt, data, (TextView)v.getTag());
			}
		});
		((LinearLayout)mthis.findViewById(listId)).addView(l,p);
	}
	/**
	 * Keeps the soft keyboard hidden when the window opens.
	 */
	public void inti(){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	protected CommonBeanResult rs;
	public void systemDialog(Activity mthis,String txt,String action){
		// The two-argument form always makes OK launch the action.
		systemDialog(mthis,txt,action,true);
	}
	private boolean needjump;
	public void systemDialog(Activity mthis,String txt,final String action,Boolean needjump){
		// The flag is stored on the activity, so the OK button reads the value set by the latest
		// systemDialog call.
		this.needjump=needjump;
		AlertDialog.Builder b = new AlertDialog.Builder(mthis).setTitle("提示：").setMessage(txt);
		b.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				if(TaldarioActivity.this.needjump){
					// The action string alone forms the intent, started with request code 0.
					Intent intent = new Intent(action);
					TaldarioActivity.this.startActivityForResult(intent, 0);
				}
			}});
		b.setNeutralButton("取消", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				// Runs the subclass hook before closing the dialog.
				systemDialogCancel();
				dialog.cancel();
			}
		});
		final AlertDialog d = b.create();
		d.show();
	}
	protected void systemDialogCancel(){
		
	}
	protected void needDefalutMenu(){
		needdefalutmenu=true;
	}
	//是否显示底部菜单
	protected void needshowbuttom(){
		needshowbuttom=true;
	}
	protected void needsearch(){
		needsearch=true;
	}
	public void resultLocationName(String LcationName){

	}
	protected void onPrepareOptionsMenuDD(MenuInflater mi, Menu menu){
		
	}
	protected void onOptionsItemSelectedDD(int menuId){
		
	}
	protected void onResumeDD(LocationManager myLocationManager){
		
	}
	protected void onResumeDD(){
		
	}
	protected void onPauseDD(LocationManager myLocationManager){
		
	}
	LocationManager myLocationManager;

	protected void onPauseDD(){
	}
	protected void onLocationChangedDD(){
		
	}
	private SearchRecentSuggestions suggestions;
	protected void onNewIntent(Intent intent) {  
		// setIntent makes later getIntent calls return this search intent instead of the one that
		// started the activity.
		setIntent(intent);  
		handleIntent(intent);
	} 
	public void handleIntent(Intent intent) {
		// Only ACTION_SEARCH is handled. The query is saved to recent suggestions when suggestions
		// is set, then passed to doMySearch.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (suggestions != null) {
				suggestions.saveRecentQuery(query, null);
			}
			doMySearch(query);
		}

	}
	protected void doMySearch(String query){
		
	}
}
