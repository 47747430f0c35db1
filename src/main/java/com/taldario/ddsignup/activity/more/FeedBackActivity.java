/*
 * Serves a feedback screen whose layout depends on the "havefeedback" preference. With "1" it
 * shows a form whose send button runs FeedBackAsyncTask, which checks the text length, sends
 * content and user name as GET parameters and closes the activity on success. With any other value
 * it shows a chat-style list built by addItem from the in-memory list plus a "load more" footer.
 * Tapping the footer runs CatchFeedBackInfo, which waits two seconds and then calls addItem again,
 * appending every entry once more. onActivityResult copies speech recognition text into one of the
 * two edit fields.
 */
package com.taldario.ddsignup.activity.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.NetUtil;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedBackActivity extends Activity
{
    /**
     * Request codes passed to startVoiceRecognitionActivity; onActivityResult sends code 1 results
     * to the content field and code 2 results to the second field.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE1 = 1;
    private static final int VOICE_RECOGNITION_REQUEST_CODE2 = 2;

    private Activity mActivity;

    private EditText mEditText1;
    private EditText mEditText2;

    private FeedBackAsyncTask task;

    /**
     * Loading view inflated by CatchFeedBackInfo's constructor and removed again in its
     * onPostExecute.
     */
    View mview;
    /**
     * Rows for addItem, each a map whose "text" entry is shown; it is filled only in onCreate, so
     * each addItem call renders the whole list again.
     */
    List list;
    /**
     * Receives every row, the divider and the footer; it is only set in the list-layout branch,
     * which addItem and CatchFeedBackInfo depend on.
     */
    LinearLayout dd;
    LinearLayout loading;

    LinearLayout.LayoutParams p;
    /**
     * The divider and footer views are created once and re-added on every addItem call, so they
     * must be detached before each repeat call.
     */
    ImageView line;
    TextView foottxt;
    LinearLayout footLayout;
    View convertView;
    LinearLayout baseLL;
    String feed;
    ScrollView sc;
    private SharedPreferences preference;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preference = getSharedPreferences("taldario_signup",
                this.MODE_PRIVATE);
        feed = preference.getString("havefeedback", "0");
        getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mActivity = this;

        list = new ArrayList();
        footLayout = new LinearLayout(this);
        line = new ImageView(this);
        sc = (ScrollView) this.findViewById(R.id.mysc);
        foottxt = new TextView(this);
        // Seeds the list with ten identical entries carrying the same fixed text; these are the
        // only rows addItem shows.
        for (int i = 0; i < 10; i++)
        {
            HashMap map = new HashMap();
            map.put("text",
                    "今天在徐家汇，发现哈根达斯不能签到，点了好几次都没反应，上大当！而且老是闪退，太不稳定啦！");
            list.add(map);
        }

        // Exact string comparison: any stored value other than "1", including the default "0",
        // falls through to the list layout.
        if (feed.equals("1"))
        {
            setContentView(R.layout.more_feedback);

            Button imageView = (Button) findViewById(R.id.image1);
            mEditText1 = (EditText) findViewById(R.id.more_feedback_edit);
            mEditText2 = (EditText) findViewById(R.id.more_feedback_email);

            TextView txtHeadBar = (TextView) this.findViewById(R.id.top_title);
            txtHeadBar.setText("我有意见");

            imageView.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                            .parse("tel:" + "000-00000000"));
                    startActivity(intent);

                }
            });
            Button feedBut = (Button) findViewById(R.id.more_feedback_but);
            feedBut.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (mEditText1.getText().length() > 0)
                    {
                        task = new FeedBackAsyncTask();
                        task.execute();
                    }
                    else
                    {
                        DdUtil.showTip(mActivity, "请输入有效内容");
                    }

                }
            });
            PackageManager pm = getPackageManager();
            pm.queryIntentActivities(new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        }
        else
        {
            setContentView(R.layout.feedlist);

            TextView txtHeadBar = (TextView) this.findViewById(R.id.top_title);
            txtHeadBar.setText("我有意见");

            dd = (LinearLayout) findViewById(R.id.addL);
            dd.setOrientation(LinearLayout.VERTICAL);

            p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(10, 5, 5, 5);

            // The footer click detaches the divider, the footer text and the footer before loading
            // more. addItem adds these same view objects again, and adding a view that still has a
            // parent throws IllegalStateException.
            footLayout.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {

                    dd.removeView(line);
                    footLayout.removeView(foottxt);
                    dd.removeView(footLayout);

                    // The constructor already adds the loading view to dd, so it appears at the
                    // tap, before the task starts.
                    CatchFeedBackInfo cfbi = new CatchFeedBackInfo();
                    cfbi.execute();


                }
            });

            addItem();
        }
    }

    /**
     * Appends one row per list entry to dd, then the divider and the footer. Entries at even
     * indexes get the icon and the bg_l bubble; odd ones get only the bg_r bubble. Trace: i=0
     * starts with flag true, so the icon is added, and 0 is even, so flag turns false; i=1 gets no
     * icon and, being odd, sets flag true for i=2.
     */
    public void addItem()
    {
        LinearLayout base, l, ll;
        ImageView img;
        TextView tv;

        boolean flag = true;
        for (int i = 0; i < list.size(); i++)
        {


            base = new LinearLayout(this);
            base.setOrientation(LinearLayout.HORIZONTAL);
            base.setLayoutParams(p);


            l = new LinearLayout(this);
            l.setOrientation(LinearLayout.HORIZONTAL);
            l.setLayoutParams(p);
            // bg_r is the default; the flag branch below replaces it with bg_l for rows that also
            // get the icon.
            l.setBackgroundResource(R.drawable.bg_r);

            HashMap item = (HashMap) list.get(i);

            if (flag)
            {
                ll = new LinearLayout(this);
                img = new ImageView(this);
                img.setBackgroundResource(R.drawable.icon);
                l.setBackgroundResource(R.drawable.bg_l);
                img.setLayoutParams(p);
                ll.addView(img);
                base.addView(ll);
            }

            if (i % 2 == 0)
            {
                flag = false;
            }
            else
            {
                flag = true;
            }

            tv = new TextView(this);
            tv.setText(item.get("text").toString());
            l.addView(tv);
            base.addView(l);
            dd.addView(base);

        }

        LinearLayout.LayoutParams footp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        footp.topMargin = 13;
        line.setBackgroundResource(R.drawable.listline);
        dd.addView(line);
        foottxt.setTextColor(Color.WHITE);
        foottxt.setTextSize(24);
        foottxt.setLayoutParams(footp);

        foottxt.setGravity(Gravity.CENTER_HORIZONTAL);
        foottxt.setText("获取更多");
        footLayout.setMinimumHeight(60);
        footLayout.setBackgroundResource(R.drawable.titlebar);
        footLayout.addView(foottxt);
        dd.addView(footLayout);

    }

    class Holder
    {
        public TextView tv;

    }

    /**
     * Only RESULT_OK results are used. The first recognition match fills the field chosen by the
     * request code, with every space removed, so "hello world" becomes "helloworld". A null or
     * empty match list, another request code or a cancelled result leaves both fields unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE1
                && resultCode == RESULT_OK)
        {
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() != 0)
            {
                String query = matches.get(0).replaceAll(" ", "");
                mEditText1.setText(query);
            }
        }
        else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE2
                && resultCode == RESULT_OK)
        {
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() != 0)
            {
                String query = matches.get(0).replaceAll(" ", "");
                mEditText2.setText(query);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onPreExecute shows a progress dialog, doInBackground returns a status code, and
     * onPostExecute dismisses the dialog and reacts to that code. Codes: 1 means sent, 2 means the
     * request threw, 100 means empty text, 101 means over 140 characters.
     */
    public class FeedBackAsyncTask extends AsyncTask<Void, Void, Integer>
    {
        private AlertDialog.Builder mBuilder;
        private ProgressDialog mProgressDialog;
        public int LENGTHISZEROEXCEPTION = 100;
        public int LENGTHTOOLONGEXCEPTION = 101;

        public FeedBackAsyncTask()
        {
            mBuilder = new AlertDialog.Builder(mActivity).setPositiveButton(
                    "确定", null);
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage("正在发布....");
        }

        protected void onPreExecute()
        {
            mProgressDialog.show();
        }

        protected void onPostExecute(Integer result)
        {
            mProgressDialog.dismiss();

            if (result == 1)
            {
                DdUtil.showTip(mActivity, "发布成功");
                FeedBackActivity.this.finish();
            }
            else if (result == LENGTHISZEROEXCEPTION)
            {
                mBuilder.setMessage("请填写一下意见").create().show();
            }
            else if (result == LENGTHTOOLONGEXCEPTION)
            {
                mBuilder.setMessage("你的意见过长，请输入在140字以内").create().show();
            }
            else if (result == 2)
            {
                mBuilder.setMessage("发布失败,请重试").create().show();
            }
        }

        protected Integer doInBackground(Void... params)
        {
            String content = mEditText1.getText().toString();
            String name = mEditText2.getText().toString();
            // length() counts UTF-16 units, so a 140-character Chinese message passes and a
            // 141-character one returns 101.
            if (content.length() == 0)
            {
                return LENGTHISZEROEXCEPTION;
            }
            else if (content.length() > 140)
            {
                return LENGTHTOOLONGEXCEPTION;
            }
            StringBuilder urlstr = new StringBuilder();
            urlstr.append(UrlUtil.getServiceUrl(FeedBackActivity.this,
                    R.string.more_feedback));
            // Both values go through UrlUtil.encodeParam before being appended as the content and
            // username query parameters.
            urlstr.append("?content=").append(UrlUtil.encodeParam(content));
            urlstr.append("&username=").append(UrlUtil.encodeParam(name));
          
            try
            {
                // The response body is discarded: any call that returns without throwing counts as
                // success, and any exception maps to code 2.
                NetUtil.getSourceByGET(urlstr
                        .toString());

                return 1;
            }
            catch (Exception e)
            {
                return 2;
            }

        }

    }

    private void startVoiceRecognitionActivity(int requestCode)
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "丁丁语音识别");

        startActivityForResult(intent, requestCode);
    }

    /**
     * The constructor shows the loading view in dd, doInBackground sleeps two seconds, and
     * onPostExecute removes the loading view and calls addItem, which appends every list entry
     * again followed by the footer.
     */
    public class CatchFeedBackInfo extends AsyncTask<String, String, String>
    {

        private ProgressDialog mProgressDialog;

        public CatchFeedBackInfo()
        {
            // This runs on the UI thread because the task is built inside the footer's click
            // handler, which lets it add the view to dd directly.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            mview = inflater.inflate(R.layout.loading, null);
            dd.addView(mview);
        }

        protected void onPreExecute()
        {

        }

        protected void onPostExecute(String result)
        {
            // The loading view is removed before addItem so it does not stay between the old rows
            // and the newly appended ones.
            dd.removeView(mview);

            addItem();



        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // An interrupt cuts the wait short; the stack trace is printed and the task still
                // completes and redraws.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            return "";

        }

    }

}
