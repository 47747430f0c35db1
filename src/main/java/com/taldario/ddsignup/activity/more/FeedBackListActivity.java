/*
 * Feedback screen on PageingListViewActivity that switches between two layouts according to the
 * "havefeedback" preference. With "0" it shows an entry form; with any other value getOpinList
 * shows the opinion list, fetched through the base class's getJson and turned into rows by
 * OnGetJson. Both layouts post through FeedBackAsyncTask, which counts only a response flag of "1"
 * as success. The first successful post stores "1" and switches the screen to the list; later
 * posts fetch the list again.
 */
package com.taldario.ddsignup.activity.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.NetUtil;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class FeedBackListActivity extends PageingListViewActivity
{
    private Activity mActivity;
    private EditText mEditText1;
    private EditText mEditText2;
    private FeedBackAsyncTask task;
    private SharedPreferences preference;
    /**
     * Only getOpinList sets this; it stays null while the form layout is shown, which
     * onPostExecute must allow for.
     */
    private EditText sendText = null;
    /**
     * Kept so that FeedBackAsyncTask can call getOpinList after the first post, when no onCreate
     * bundle is at hand.
     */
    Bundle savedInstanceState;
    String feed;
    String deviceId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The inherited needurl is set false before any super.onCreate call; getOpinList sets it
    	// true only after the adapter is attached.
    	needurl=false;
        preference = getSharedPreferences("taldario_signup",
                this.MODE_PRIVATE);
        this.savedInstanceState = savedInstanceState;
        feed = preference.getString("havefeedback", "0");
        getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mActivity = this;
        // Only the exact value "0", which is also the default when unset, shows the form; any
        // other stored value goes straight to the list.
        if (feed.equals("0"))
        {
            // listView is assigned before super.onCreate, so it is already non-null when the base
            // class's onCreate runs, even though the form layout then replaces the content.
            listView = new BouncyListView(this, null);
            super.onCreate(savedInstanceState);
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
                        task.execute(mEditText1.getText().toString(),mEditText2.getText().toString());
                    }
                    else
                    {
                        DdUtil.showTip(mActivity, "请输入有效内容");
                    }
                }
            });
        }
        else
        {
            getOpinList(savedInstanceState);
        }
    }
    
    /**
     * Sets the list layout, points url at the get_opinion service and takes listView from that
     * layout before running the base onCreate, so both exist when it runs. It then wires the send
     * button, attaches a ListAdapter over the inherited list and starts the first fetch.
     * FeedBackAsyncTask also runs it after the first successful post, so every step repeats on
     * that path.
     */
    public void getOpinList(Bundle savedInstanceState)
    {
    	setContentView(R.layout.feedback_list);

        TextView txtHeadBar = (TextView) this.findViewById(R.id.top_title);
        txtHeadBar.setText("我有意见");
        url=UrlUtil.getServiceUrl(mActivity,R.string.get_opinion);
        listView = (BouncyListView)findViewById(R.id.talkListView);
        
        super.onCreate(savedInstanceState);  
        
        Button feedBut = (Button) findViewById(R.id.chatlist_input_but);
        sendText = (EditText) findViewById(R.id.sendText);
        feedBut.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (sendText.getText().length() > 0)
                {
                    task = new FeedBackAsyncTask();
                    // In this layout the contact sent is the stored user name from
                    // DdUtil.getUserName, not a typed field.
                    task.execute(sendText.getText().toString(),DdUtil.getUserName(mthis));
                }
                else
                {
                    DdUtil.showTip(mActivity, "请输入有效内容");
                }
            }
        });
        
        // The from/to arrays map "text" to txt1, but ListAdapter.getView binds each row itself.
        adapter = new ListAdapter(this, list, R.layout.feedback_list_item, new String[] { "text" },
        		new int[] { R.id.txt1 });
    
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		needurl=true;	
		reload();
		getJson(url,true);  
    }
    
    /**
     * Turns each parsed result entry into a row with "text" from "content" and "systext" from
     * "syscont", then hands control to the base class. Missing values become "" because getView
     * calls toString on both keys. For example, content "hi" with a null syscont gives text "hi"
     * and systext "", which shows as a user bubble. If parsing yields null, no rows are added but
     * super.OnGetJson still runs.
     */
    @Override
	public void OnGetJson()
	{
		rs = DdUtil.fromJson(json,new TypeReference<CommonBeanResult<HashMap>>() {});
		
		if(rs!=null)
		{
			for(Object obj : rs.getResultList())
			{
				HashMap hashMap=(HashMap)obj;
				HashMap item=new HashMap();
				item.put("text", hashMap.get("content")==null?"":hashMap.get("content"));
				item.put("systext", hashMap.get("syscont")==null?"":hashMap.get("syscont"));
				list.add(item);
			}
		}
		
		super.OnGetJson();
	}
    
    /**
     * params[0] is the content and params[1] the contact. The task returns 1 when the service
     * answers with flag "1", 2 for any other answer or exception, 100 for empty content and 101
     * for more than 140 characters.
     */
    public class FeedBackAsyncTask extends AsyncTask<String,Void,Integer>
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
                // sendText is null while the form layout is shown, so getWindowToken throws there;
                // the catch lets the success path continue.
                try
                {
                    InputMethodManager imm = (InputMethodManager) FeedBackListActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sendText.getWindowToken(), 0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                DdUtil.showTip(mActivity, "发布成功");
                if (sendText != null)
                {
                    sendText.setText("");
                }
                // On the first successful post, "1" is stored so later launches open the list,
                // feed is updated so further posts take the else branch, and the screen switches
                // to the list.
                if (feed.equals("0"))
                {
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putString("havefeedback", "1");
                    editor.commit();
                    feed = "1";
                    getOpinList(savedInstanceState);
                }else
                {
                	reload();
    		        getJson(url,false);
                }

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

        protected Integer doInBackground(String... params)
        {
            String content = params[0];
            String name=params[1];
            if (content.length() == 0)
            {
                return LENGTHISZEROEXCEPTION;
            }
            else if (content.length() > 140)
            {
                return LENGTHTOOLONGEXCEPTION;
            }
            StringBuilder urlstr = new StringBuilder();
            urlstr.append(UrlUtil.getServiceUrl(mthis,
                    R.string.insert_opinion)+"?contact="+UrlUtil.encodeParam(name)+"&content="+UrlUtil.encodeParam(content));
            
            try
            {
                String jsonstr = NetUtil.getSourceByGET(urlstr
                        .toString());
                // A null parse result or a missing info map throws here and ends in the catch as
                // code 2; a flag absent from the map becomes "" and also yields 2.
                CommonBeanResult dd = DdUtil.fromJson(jsonstr,
                        new TypeReference<CommonBeanResult<HashMap>>() {});
                HashMap resultMap = dd.getInfoMap();
                String flag = resultMap.get("flag") == null ? "" : resultMap
                        .get("flag").toString();
                return flag.equals("1") ? 1 : 2;
            }
            catch (Exception e)
            {
                return 2;
            }
        }
    }
    
    /**
     * Holds one row's views, looked up once when the row is inflated and stored in its tag for
     * reuse.
     */
    private class ViewHolder {
		RelativeLayout rl1;
		TextView replyContentView;
		ImageView headimg;
	}

    public class ListAdapter extends SimpleAdapter {  
    	private LayoutInflater mInflater;
    	List<? extends Map<String, ?>> data;
    	 Context context;
        public ListAdapter(Context context, List<? extends Map<String, ?>> data,  
                int resource, String[] from, int[] to) {  
            super(context, data, resource, from, to);
            this.context=context; 
            this.data=data; 
           	mInflater = LayoutInflater.from(context);  
        }  
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{ 
           
            ViewHolder holder;
    		if (convertView == null) {
    			convertView = mInflater.inflate(R.layout.feedback_list_item, null);

    			holder = new ViewHolder();
    			holder.rl1=(RelativeLayout)convertView.findViewById(R.id.rl1);
    			holder.replyContentView = (TextView) convertView.findViewById(R.id.txt1);
    			holder.headimg = (ImageView) convertView.findViewById(R.id.img1);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		Map itemData = (Map) list.get(position); 
    		if(itemData!=null)
	        {
    			// Rows are read from the activity's list, not the constructor's data field. A
    			// non-empty systext marks a reply, which gets bg_l, the head icon and the reply
    			// text, and its content is not shown. Otherwise the row shows the user's text on
    			// bg_r with the icon GONE, so a recycled row never keeps an old icon.
    			if(!itemData.get("systext").toString().equals(""))
    			{
    				holder.rl1.setBackgroundResource(R.drawable.bg_l);
    				holder.replyContentView.setText(itemData.get("systext").toString());	
    				holder.headimg.setVisibility(View.VISIBLE);
    			}
    			else
    			{
    				holder.headimg.setVisibility(View.GONE);
    				holder.rl1.setBackgroundResource(R.drawable.bg_r);
    				holder.replyContentView.setText(itemData.get("text").toString());	    	            
    			}				
	        }
    		// The tag is set on every call, for new and recycled rows alike, so the next reuse
    		// finds the holder.
    		convertView.setTag(holder);
            return convertView;  
        }  
    }  
}
