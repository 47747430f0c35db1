/*
 * Shows the user's system messages in a paging list, using the inherited list, adapter, url and
 * json fields. onCreate assigns listView and the service url with the user id before calling
 * super.onCreate. Each JSON page is appended to list by OnGetJson, and ListAdapter renders the
 * rows from that same list. A tap routes the message by its mestype to a user profile, event
 * detail, web page or badge rules screen and marks it read. A long press confirms deletion, calls
 * the delete service, plays a zoom animation on the row, then removes that row's map from list.
 */
package com.taldario.ddsignup.activity.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.activity.SignUpDetailActivity;
import com.taldario.ddsignup.activity.WebViewActivty;
import com.taldario.ddsignup.activity.badge.MyBadgeUseActivty;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.IdownloadAsyncCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class SystemListActivity extends PageingListViewActivity {
    private ImageSDDownloader mImageSDownloader;
    /**
     * small is the zoom animation played on a row before it is deleted.
     */
    Animation out, small;

    private void getJsonResultList() {
        // Parses json into a CommonBeanResult and appends each result map to list without clearing
        // it, so pages accumulate; a null parse or an empty result list adds nothing.
        rs = DdUtil.fromJson(this.json, new TypeReference<CommonBeanResult<Map>>() {
        });
        if (rs != null) {
            if (rs.getResultList().size() > 0) {
                for (Object obj : rs.getResultList()) {
                    HashMap hashMap = (HashMap) obj;
                    list.add(hashMap);
                }
            }
        }
    }


    @Override
    public void OnGetJson() {
        //解析参数
        //添加到list
        getJsonResultList();
        // list is filled before super.OnGetJson runs, so the superclass sees the new rows.
        super.OnGetJson();
    }

    @Override
    public void OnGetJsonError() {
        DdUtil.showTip(mthis, "网络读取错误");
        super.OnGetJsonError();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.message_list);

        out = AnimationUtils.loadAnimation(mthis, R.anim.alpha_out);
        small = AnimationUtils.loadAnimation(mthis, R.anim.zoomin);
        listView = (BouncyListView) findViewById(R.id.messageList);
        url = UrlUtil.getServiceUrl(mthis, R.string.getsysmessagelist);
        // The user id is sent as a query parameter on the inherited paging url.
        url += "?userid=" + DdUtil.getUserId(mthis);
        super.onCreate(savedInstanceState);
        //初始化头像
        mImageSDownloader = DdUtil.getImageDownloader(mthis, "/taldario/cache/focus/images/");
        //列表adapter
        adapter = new ListAdapter(
                this,
                list,
                R.layout.system_list_item, new String[]{"username", "lastcontent"},
                new int[]{R.id.uname, R.id.msgcontent});
        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                HashMap hashMap = (HashMap) list.get(i);
                // Rows without a mestype only show a tip and are not marked read.
                if (hashMap != null && hashMap.get("mestype") != null) {
                    // mestype：1跳转url；2跳转徽章使用规则；3跳转活动详情页；4跳转到该用户的资料页面

                    String typeStr = hashMap.get("mestype").toString();
                    if (typeStr.equals("4")) {
                        //跳转到用户TA
                        Intent intent = new Intent(mthis, TAInfoActivity.class);
                        // A missing id is passed as an empty string; the same rule applies to
                        // poid, wapurl and badgeid below.
                        intent.putExtra("fuid", hashMap.get("userid") == null ? "" : hashMap.get("userid").toString());
                        startActivity(intent);

                    } else if (typeStr.equals("3")) {

                        //跳转到活动详情
                        Intent intent = new Intent(mthis, SignUpDetailActivity.class);
                        intent.putExtra("id", hashMap.get("poid") == null ? "" : hashMap.get("poid").toString());

                        startActivity(intent);
                    } else if (typeStr.equals("1")) {

                        //跳转到url
                        Intent intent = new Intent(mthis, WebViewActivty.class);
                        intent.putExtra("url", hashMap.get("wapurl") == null ? "" : hashMap.get("wapurl").toString());
                        startActivity(intent);
                    } else if (typeStr.equals("2")) {
                        //跳转徽章使用规则
                        Intent intent = new Intent(mthis, MyBadgeUseActivty.class);
                        intent.putExtra("userid", DdUtil.getUserId(mthis));
                        intent.putExtra("badgeid", hashMap.get("badgeid") == null ? "" : hashMap.get("badgeid").toString());
                        startActivity(intent);

                    }
                    ((ImageView) view.findViewById(R.id.headimg)).setImageResource(R.drawable.news_open);
                    // The read flag is written into the row map so getView keeps the opened icon
                    // when the row is redrawn; mestype values outside 1 to 4 also reach this point
                    // and are marked read.
                    hashMap.put("read", "1");
                } else {
                    DdUtil.showTip(mthis, "当期信息没有类型");
                    return;
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {

                HashMap hashMap = (HashMap) list.get(i);
                deleteMsg(hashMap, view, i);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }


    public void deleteMsg(final HashMap hashMap, final View mthisView, final int positions) {
        // The delete request is sent only after the dialog is confirmed, and the callback does not
        // inspect jsonbk or rs before starting the removal.
        DdUtil.systemDialog(mthis, "是否删除该消息?", new DdUtil.IsystemDialog() {
            @Override
            public void systemDialoga() {
                // A missing messageId sends an empty messageid parameter.
                String messageid = hashMap.get("messageId") == null ? "" : hashMap.get("messageId").toString();
                String url = UrlUtil.getServiceUrl(mthis, R.string.delete_private_message) + "?userid=" + DdUtil.getUserId(mthis) + "&messageid=" + messageid;
                DdUtil.userCommonAsyncTask(url, false, new ICommonAsyCallBack() {
                    public void OnGetJson(String jsonbk, CommonBeanResult rs) {

                        new Thread() {
                            public void run() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The animation is started on the UI thread, and the
                                        // worker thread then waits for it.
                                        mthisView.startAnimation(small);

                                    }
                                });
                                try {
                                    // The 800 ms wait runs on the background thread, so the UI
                                    // stays responsive while the zoom plays before the row
                                    // disappears.
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The long-pressed row itself is removed, wherever it
                                        // now sits.
                                        list.remove(hashMap);
                                        // The adapter reads the outer list directly, so this
                                        // refresh is what redraws the rows after the removal.
                                        adapter.notifyDataSetChanged();
                                    }
                                });


                                super.run();
                            }
                        }.start();


                    }
                }, mthis);
            }
        });


    }

    /**
     * Caches the child views found once per inflated row; the holder is stored as the row's tag so
     * recycled rows skip findViewById.
     */
    private class ViewHolder {

        ImageView imageBadge;

        TextView uname;

        TextView msgcontent;

        TextView msgdate2;

        TextView newmsg;

        ImageView headImg;

        TextView replaycontext;

    }

    /**
     * Extends SimpleAdapter but overrides getView, so rows are bound by hand from the outer list
     * rather than through the from/to mapping.
     */
    public class ListAdapter extends SimpleAdapter {

        Context context;


        /**
         * Kept from the constructor; getView reads rows from the outer list field instead.
         */
        List<? extends Map<String, ?>> data;

        private LayoutInflater mInflater;


        public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.data = data;
            /**获取布局填充器*/
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no view to recycle; otherwise the cached
            // holder is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.system_list_item, null);
                holder = new ViewHolder();
                holder.uname = (TextView) convertView.findViewById(R.id.uname);
                holder.msgcontent = (TextView) convertView.findViewById(R.id.msgcontent);
                holder.msgdate2 = (TextView) convertView.findViewById(R.id.msgdate2);
                holder.newmsg = (TextView) convertView.findViewById(R.id.message_list_item_newmsg);
                holder.headImg = (ImageView) convertView.findViewById(R.id.headimg);
                holder.replaycontext = (TextView) convertView.findViewById(R.id.replaycontext);
                holder.imageBadge = (ImageView) convertView.findViewById(R.id.imageBadge);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap m = (HashMap) list.get(position);

            if (m != null) {
                // uname first gets content and is then overwritten by title when title exists, so
                // content is shown only when title is missing.
                if (m.get("content") != null) {
                    holder.uname.setText(m.get("content").toString());
                } else {
                    holder.uname.setText("");
                }

                if (m.get("title") != null) {
                    holder.uname.setText(m.get("title").toString());
                    holder.uname.setVisibility(View.VISIBLE);
                }

                // A missing time blanks the date text but leaves its visibility as it was on the
                // recycled row.
                if (m.get("time") != null) {
                    holder.msgdate2.setText(m.get("time").toString());
                    holder.msgdate2.setVisibility(View.VISIBLE);
                } else {
                    holder.msgdate2.setText("");
                }


                //图像的路径
                String imgpth = "";
                if (m.get("image") != null) {
                    imgpth = m.get("image").toString().trim();
                }

                //如果已读
                String isopen = "";

                if (m.get("read") != null) {
                    isopen = m.get("read").toString().trim();
                }

                // Only a read value of exactly "0" shows the closed icon; a missing or any other
                // value shows the opened one.
                if (isopen.equals("0")) {
                    holder.headImg.setImageResource(R.drawable.news_close);
                } else {
                    holder.headImg.setImageResource(R.drawable.news_open);

                }


                //如果有图片
                if (imgpth == null || "".equals(imgpth) || imgpth.length() <= 4 || imgpth.startsWith("null")) {
                    // Empty paths, paths of four characters or fewer and paths starting with
                    // "null" hide the badge; "a.png" (five characters) is downloaded.
                    holder.imageBadge.setVisibility(View.GONE);
                } else {
                    holder.imageBadge.setVisibility(View.VISIBLE);
                    // Visibility is reset on every bind, and the callback hides the badge again
                    // when the download yields no bitmap.
                    mImageSDownloader.downloadAsync(imgpth, holder.imageBadge, new IdownloadAsyncCallBack() {
                        @Override
                        public void getCallBackImage(Bitmap bmp, ImageView img) {
                            if (bmp == null) {
                                img.setVisibility(View.GONE);
                            }

                        }
                    });
                }


            }
            convertView.setTag(holder);

            return convertView;

        }

    }


}
