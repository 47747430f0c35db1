/*
 * Base activity for a list that loads pages of JSON from a URL and appends them as the user
 * scrolls. onCreate builds a footer with a spinner and registers itself as scroll listener. It
 * then fetches url through DdAsyncTask_PageingListViewActivity, which stores the response in json
 * and calls OnGetJson and OnGetJsonMessage on success, or OnGetJsonError on failure. OnGetJson
 * reads pageinfo from rs to update nextPage, totalRecords and topage; onScroll uses them to
 * request url&topage=N when the footer comes into view. listView, adapter and url must be set
 * before this onCreate uses them.
 */
package com.taldario.ddsignup.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BaseActivity;
import com.taldario.ddsignup.activity.BouncyListView;

import java.util.ArrayList;
import java.util.HashMap;

public class PageingListViewActivity extends BaseActivity implements AbsListView.OnScrollListener {
    private static final String TAG = "PageingListViewActivity";
    LocationManager myLocationManager;
    /**
     * 没有内容时显示的信息
     */
    public static String noDatMsg = "对不起,暂无数据";

    protected BaseAdapter adapter;
    protected ArrayList list;
    protected BouncyListView listView;
    protected LinearLayout loadingLayout;
    protected ProgressBar progressBar;
    protected CommonBeanResult rs;
    private Context context;
    private SensorManager sensorMgr;
    /**
     * Only the three-argument getJson stores its task here, and onPause cancels whatever this
     * holds.
     */
    public DdAsyncTask_PageingListViewActivity dtAsyncTask;
    protected String url;
    protected String type;
    ProgressDialog mProgressDialog;
    public final PageingListViewActivity mthis = this;

    protected int lastItem = 0;

    /**
     * Page number to request next; starts at 1 and OnGetJson increments it each time a response
     * reports a next page.
     */
    protected int topage = 1;
    /**
     * Next page reported by the server, with -1 meaning none; it keeps its old value when a
     * response has no nextPage key.
     */
    protected int nextPage = -1;
    /**
     * Once true, onScroll returns at once, so no further pages load until reload or reloadandInti
     * clears it.
     */
    protected boolean isEnd = false;
    protected boolean 	isSetAdapter = false;
    private boolean needshowbuttom = false;
    /**
     * When false, onCreate neither adds the footer nor fetches, and onScroll never pages.
     */
    protected boolean needurl = true;                                // 是否需要从网络url地址获得数据
    private boolean needsearch = false;
    boolean isReload = false;
    boolean showLoading = true;
    public boolean needshowno = true;
    private SearchRecentSuggestions suggestions;
    private SensorManager mSensorManager;
    int totalRecords;
    boolean other = true;

    // 对listView的回弹
    private int firstOut;
    private boolean outBound = false;
    private int distance;
    boolean needRush = false;

    GestureDetector mGestureDetector = new GestureDetector(context,
            new GestureDetector.OnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    outBound = false;
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                                       float velocityX, float velocityY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                        float distanceX, float distanceY) {
                    // 实现顶下拉到刷新
                    int firstPos = listView.getFirstVisiblePosition();
                    listView.getLastVisiblePosition();
                    listView.getCount();
                    final View firstView = listView.getChildAt(firstPos);
                    boolean retValue = false; // 是否拦截标志

                    // 界面滑到了顶部的情况，回弹
                    if (!outBound) {
                        // firstOut keeps the raw Y of the last event before the pull began, so
                        // distance measures how far the finger has moved since then.
                        firstOut = (int) e2.getRawY();
                    }
                    // Enters the pull state only when the first child sits exactly at the top and
                    // the finger moves down (distanceY < 0). Once outBound is set, every later
                    // scroll in the gesture takes this branch until onDown clears it.
                    if (firstView != null
                            && (outBound || (firstPos == 0
                            && firstView.getTop() == 0 && distanceY < 0))) {

                        outBound = true;
                        // Example: firstOut 400 and a current raw Y of 560 give distance -160, so
                        // the list is scrolled to -80 (half the drag); being below -150, this also
                        // sets needRush.
                        distance = firstOut - (int) e2.getRawY();
                        listView.scrollTo(0, distance / 2);
                        if (distance < -150) {
                            needRush = true;
                        }
                        retValue = true;
                    }

                    return retValue;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
            });

    @Override
    protected void onDestroy() {
        // Dismisses a still-showing dialog first, so its window is not left attached to a
        // destroyed activity.
        if( mProgressDialog != null  &&
                mProgressDialog.isShowing()
                ){
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        list = new ArrayList();
        buildLoading();

        if(listView == null){
        }
        // The footer is added hidden; onScroll makes it visible while a later page loads.
        if(needurl){
            listView.addFooterView(loadingLayout);
            loadingLayout.setVisibility(View.GONE);
        }
        listView.setOnScrollListener(this);
        if (needurl) {
            // The first page is fetched with the progress dialog; later pages show only the
            // footer.
            getJson( url, true);

        }
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    protected void buildLoading() {
        // 显示进度圈
        // 加载进度圈所在布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        progressBar = new ProgressBar(this);
        progressBar.setPadding(0, 0, 15, 0);
        layout.addView(progressBar, DdUtil.mLayoutParams);
        TextView textView = new TextView(this);
        textView.setText("加载中...");
        textView.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(textView, DdUtil.FFlayoutParams);
        layout.setGravity(Gravity.CENTER);
        loadingLayout = new LinearLayout(this);
        loadingLayout.addView(layout, DdUtil.mLayoutParams);

        loadingLayout.setGravity(Gravity.CENTER);

    }



    /**
     * Resets paging to page 1, empties list and rs, and rebuilds the footer without fetching.
     * isSetAdapter is cleared just before the check, so the adapter is always set again here.
     */
    protected void reload() {
        isReload = true;
        isEnd = false;
        topage = 1;
        nextPage = -1;
        list.clear();
        rs = null;
        listView.removeAllViewsInLayout();
        isSetAdapter = false;
        if(!isSetAdapter){
            listView.setAdapter(adapter);
            isSetAdapter = true;
        } else{
            adapter.notifyDataSetChanged();
        }
        try {
            // Removal is wrapped because onScroll or OnGetJson may already have removed the
            // footer; a fresh footer is then built and added hidden.
            listView.removeFooterView(loadingLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildLoading();
        listView.addFooterView(loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same reset as reload, followed by a first-page fetch with the progress dialog; the retry
     * click in OnGetJsonError calls it.
     */
    public void reloadandInti() {
        isReload = true;
        isEnd = false;
        topage = 1;
        nextPage = -1;
        list.clear();
        rs = null;
        listView.removeAllViewsInLayout();
        isSetAdapter = false;
        if(!isSetAdapter){
            listView.setAdapter(adapter);
            isSetAdapter = true;
        } else{
            adapter.notifyDataSetChanged();
        }
        try {
            listView.removeFooterView(loadingLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        buildLoading();
        listView.addFooterView(loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        getJson(url,true);
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (isEnd || !needurl ){
            return;
        } else{
            lastItem = firstVisibleItem + visibleItemCount - 1; // 减1是因为上面加了个addFooterView多了一个VIEW

            // Example: firstVisibleItem 6, visibleItemCount 10 and totalItemCount 16 give lastItem
            // 15, and 16 - 15 == 1 triggers the check. With firstVisibleItem 5 the difference is
            // 2, so nothing happens.
            if (totalItemCount > 1 && totalItemCount - lastItem == 1) {
                if (nextPage != -1) {
                    // The footer's visibility acts as the in-flight flag: it is made visible here
                    // and hidden in OnGetJson and OnGetJsonError. Repeated scroll events therefore
                    // do not start parallel requests for the same page.
                    if (loadingLayout.getVisibility() != View.VISIBLE) {
                        loadingLayout
                                .setVisibility(View.VISIBLE);
                        getJson(url + "&topage="
                                        + topage,
                                false);
                    }

                } else {
                    // With no next page, the footer is removed and isEnd is set; the tip is
                    // skipped when only the first page was ever loaded.
                    if (listView.getFooterViewsCount() > 0) {
                        loadingLayout.setVisibility(View.GONE);
                        try {
                            listView.removeFooterView(loadingLayout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    }
                    if (topage > 1) {
                        DdUtil.showTip(mthis,"没有更多数据了");
                    }
                    isEnd = true;
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void OnGetJsonError() {
        // Only the footer is touched when the layout has no R.id.error_net view.
        if (this.findViewById(R.id.error_net) != null
                ) {
            // The error view is only shown when the first page fails; a later page's failure only
            // hides the footer, so scrolling to it again retries that page.
            if(topage == 1){
                listView.setVisibility(View.GONE);
                this.findViewById(R.id.error_net).setVisibility(
                        View.VISIBLE);
                this.findViewById(R.id.error_net)
                        .setFocusable(true);
                this.findViewById(R.id.error_net).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The retry hides the error view, restores the list and restarts
                                // from page 1.
                                findViewById(R.id.error_net).setVisibility(
                                        View.GONE);
                                listView.setVisibility(View.VISIBLE);
                                reloadandInti();
                            }
                        });
            }


        }
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread after a successful fetch; when rs or its info map is null, it only
     * hides the footer.
     */
    public void OnGetJson(){
        if(loadingLayout!=null)
            loadingLayout.setVisibility(View.GONE);
        if (rs != null && rs.getInfoMap() != null) {
            // The adapter is set once after a reset; later pages only notify it of appended data.
            if(!isSetAdapter){
                listView.setAdapter(adapter);
                isSetAdapter = true;
            } else{
                adapter.notifyDataSetChanged();
            }

            /**
             * 此处添加分页信息 Title 等等。。。。
             */

            HashMap pi = (HashMap) rs.getInfoMap().get("pageinfo");
            if (pi != null) {
                if (pi.get("nextPage") != null) {
                    nextPage = (Integer) pi.get("nextPage");
                }
                if (pi.get("totalRecords") != null) {
                    totalRecords = (Integer) pi.get("totalRecords");
                }
                // Example: a first response with nextPage 2 moves topage from 1 to 2, so the next
                // footer load requests &topage=2. A response with nextPage -1 leaves topage
                // unchanged.
                if (nextPage != -1)
                    topage++;
                // A first page with no next page ends paging at once and calls addNoDataMsg,
                // whether or not that page held records.
                if (topage == 1 && nextPage == -1) {
                    loadingLayout.setVisibility(View.GONE);
                    try {
                        listView.removeFooterView(loadingLayout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.notifyDataSetChanged();
                    isEnd = true;
                    addNoDataMsg();
                }

                if(totalRecords == 0 &&
                        needshowno
                        ){
                    DdUtil.showTip(mthis,noDatMsg);
                }
            } else {
                // A response without pageinfo is treated as the last page.
                loadingLayout.setVisibility(View.GONE);
                try {
                    listView.removeFooterView(loadingLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEnd = true;
            }



        }
    }

    /**
     * Empty hook called when the first page reports no next page; subclasses can override it.
     */
    public void addNoDataMsg() {

    }

    /**
     * Starts a new task on each call and keeps it only in a local variable; showLoading controls
     * the progress dialog.
     */
    public void getJson(String _url, boolean showLoading) {
        this.showLoading = showLoading;
        DdAsyncTask_PageingListViewActivity dtAsyncTask = new DdAsyncTask_PageingListViewActivity(
                _url,showLoading);
        dtAsyncTask.execute();

    }

    /**
     * Same as the two-argument form, but it records the task in dtAsyncTask and sets other, which
     * must be true for the progress dialog to show.
     */
    public void getJson(String _url, boolean showLoading, boolean _other) {
        other = _other;
        dtAsyncTask = new DdAsyncTask_PageingListViewActivity(
                _url,showLoading);
        dtAsyncTask.execute();
    }
    protected void needsearch(){
        needsearch= true;
    }

    public class DdAsyncTask_PageingListViewActivity extends AsyncTask<String, Void, Integer> {
        boolean showLoading;
        String url;
        AlertDialog.Builder mBuilder;

        public DdAsyncTask_PageingListViewActivity(String _url,boolean showLoading) {
            this.showLoading = showLoading;
            this.url = _url;
            // Each task replaces the shared mProgressDialog, so onPause and onDestroy act only on
            // the most recent one.
            mProgressDialog = new ProgressDialog(mthis);
            mProgressDialog.setMessage("载入中....");
            mBuilder = new AlertDialog.Builder(mthis)
                    .setPositiveButton("确定", null);
        }

        @Override
        protected void onPreExecute() {
            if (showLoading && other) {
                if (mProgressDialog != null) {
                    mProgressDialog.show();
                    // If the user dismisses the dialog, the listener cancels the task. AsyncTask
                    // then skips onPostExecute, so neither OnGetJson nor OnGetJsonError runs and
                    // the footer keeps its state.
                    mProgressDialog
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                public void onDismiss(DialogInterface dialog) {
                                    DdAsyncTask_PageingListViewActivity.this.cancel(true);
                                }
                            });

                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // 联网获得json数据
            try {
                // The response is stored in the activity's json field and read back on the UI
                // thread; result 1 means success and 2 means the request threw.
                mthis.json = NetUtil.getSourceByGET(url);
            } catch (Exception e) {
                e.printStackTrace();
                return 2;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer resultKey) {

            if (showLoading && mProgressDialog != null) {
                // dismiss() removes the dialog's window; the dismiss listener's cancel() reaches
                // this task only once it has finished.
                mProgressDialog.dismiss();
            }
            // Every code other than 1 ends in OnGetJsonError; an unknown code also shows a tip
            // first.
            switch (resultKey) {
                case 1:
                    if(mthis.json != null){
                        System.out.println(mthis.json);
                    }
                    // OnGetJson runs before OnGetJsonMessage, so paging state is already updated
                    // when that handler runs.
                    OnGetJson();
                    OnGetJsonMessage();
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
                    DdUtil.showTip(mthis,"没有信息");
                    OnGetJsonError();
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling the stored task stops its result from being delivered. Cancelling the dialog
        // fires its dismiss listener, which cancels the task that showed it.
        if (dtAsyncTask != null) {
            dtAsyncTask.cancel(true);
        }
        if(mProgressDialog != null){
            mProgressDialog.cancel();
        }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {

    }

}
