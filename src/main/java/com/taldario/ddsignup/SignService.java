/*
 * Sends follow and unfollow requests for another user, and polls the server for new message counts
 * to raise a status-bar notification. focusAdd and focusDel first ensure the user is logged in,
 * then ask for confirmation in a dialog, and only on confirmation build the request URL and hand
 * it to the shared async task, calling back the caller's IAttion when the reply arrives.
 * getNewMessage and reflashMessage both read the same message-count service: the first on its own
 * thread, also recording the counts in Preferences.MESSAGE_INFO; the second through the async
 * task. Both notify under id 100, which delNewMessage can later remove.
 */
package com.taldario.ddsignup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.taldario.android.preferences.Preferences;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.activity.BaseActivity;
import com.taldario.ddsignup.activity.my.MessageTabAcitivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.IAttion;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.NetUtil;
import com.taldario.ddsignup.util.ShowNotification;
import com.taldario.ddsignup.util.UrlUtil;
import com.taldario.framework.util.ILoginCallBack;

import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class SignService {
	private static int result;
	IAttion iAttion;

	public static void focusAdd(final BaseActivity mthis,
			final String fuid, final String fname, final IAttion iAttion) { // 关注
		// The dialog is built only inside the login callback, so nothing is shown until a login
		// has completed; mthis must still be a live activity at that point to host the dialog.
		DdUtil.userLogin(mthis, new ILoginCallBack() {
			@Override
			public void OnLogin() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mthis);
				builder.setIcon(null);
				builder.setTitle("添加关注");
				builder.setMessage("确定添加关注吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The current user's id and name are read when the button is
								// pressed, not when focusAdd was called, so they reflect the
								// logged-in state after the login step.
								focusAddJson(mthis, DdUtil.getUserId(mthis),
										DdUtil.getUserName(mthis), fuid, fname,
										iAttion);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}

	// 异步获取添加关注内容
	private static void focusAddJson(final BaseActivity mthis,
			final String muid, final String mname, final String fuid,
			final String fname, final IAttion iAttion) {

		// Each parameter is encoded separately before being appended, so names containing spaces
		// or '&' cannot break the query string.
		StringBuffer url = new StringBuffer();
		url.append(UrlUtil.getServiceUrl(mthis, R.string.user_focus_add));
		url.append("?myuserid=");
		url.append(UrlUtil.encodeParam(muid));
		url.append("&myusername=");
		url.append(UrlUtil.encodeParam(mname));
		url.append("&hisuserid=");
		url.append(UrlUtil.encodeParam(fuid));
		url.append("&hisusername=");
		url.append(UrlUtil.encodeParam(fname));
		DdUtil.userCommonAsyncTask(url.toString(), true,
				new ICommonAsyCallBack() {
					@Override
					public void OnGetJson(String jsonbk, CommonBeanResult rs) {
						String reStr = "取消失败";
						// A non-null result must carry a "result" entry, because its value is
						// converted with toString and shown as the tip; a null result shows the
						// default text instead.
						if (rs != null) {
							reStr = rs.getInfoMap().get("result").toString();
							DdUtil.showTip(mthis, reStr);
						} else {
							DdUtil.showTip(mthis, reStr);
						}
						// Runs on success and failure alike, so the caller's refresh happens
						// whatever the server answered.
						iAttion.afterAttion();
					}
				}, mthis);
	}

	public static void focusDel(final BaseActivity mthis,
			final String fuid, final String fname, final IAttion iAttion) { // 取消关注
		DdUtil.userLogin(mthis, new ILoginCallBack() {
			@Override
			public void OnLogin() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mthis);
				builder.setIcon(null);
				builder.setTitle("取消关注");
				builder.setMessage("确定要取消关注吗？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								focusDelJson(mthis, DdUtil.getUserId(mthis),
										DdUtil.getUserName(mthis), fuid, fname,
										iAttion);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}

	// 异步取消关注
	private static void focusDelJson(final BaseActivity mthis,
			final String muid, final String mname, final String fuid, String fname,final IAttion iAttion) {

		// Same query layout as the follow request, only against the unfollow service address.
		StringBuffer url = new StringBuffer();
		url.append(UrlUtil.getServiceUrl(mthis, R.string.user_focus_del));
		url.append("?myuserid=");
		url.append(UrlUtil.encodeParam(muid));
		url.append("&myusername=");
		url.append(UrlUtil.encodeParam(mname));
		url.append("&hisuserid=");
		url.append(UrlUtil.encodeParam(fuid));
		url.append("&hisusername=");
		url.append(UrlUtil.encodeParam(fname));
		DdUtil.userCommonAsyncTask(url.toString(), true,
				new ICommonAsyCallBack() {
					@Override
					public void OnGetJson(String jsonbk, CommonBeanResult rs) {
						String reStr = "取消失败";
						if (rs != null) {
							reStr = rs.getInfoMap().get("result").toString();
							DdUtil.showTip(mthis, reStr);
						} else {
							DdUtil.showTip(mthis, reStr);
						}
						iAttion.afterAttion();
					}
				}, mthis);
	}

	public static void getNewMessage(final Activity mthis) {
		System.out.println("开始读消息");
		// The network call runs on a new thread; this method returns at once and reports nothing
		// back to the caller.
		new Thread() {
			@Override
			public void run() {
				// The user id is appended without encoding, unlike the follow requests.
				String url = UrlUtil.getServiceUrl(mthis,
						R.string.getusermessagecount)
						+ "?userid=" + DdUtil.getUserId(mthis);// 消息数量
				String json = NetUtil.getSourceByPOST(url);
				CommonBeanResult rs = DdUtil.fromJson(json,
						new TypeReference<CommonBeanResult<Map>>() {
						});
				String messageStr = "";
				int msgCount = 0;
				int privateNbr =0;
				int commentNbr = 0 ;
				int messageNbr = 0 ;
				// A null parse result skips everything below, so Preferences.MESSAGE_INFO keeps
				// its previous value. A count that is present but not an integer makes parseInt
				// throw, ending the thread.
				if (rs != null) {
					// 私信
					if (rs.getInfoMap().get("newPrivateMes") != null) {
						if (Integer.parseInt(rs.getInfoMap().get("newPrivateMes").toString()) > 0) {
							privateNbr = Integer.parseInt(rs
									.getInfoMap().get("newPrivateMes")
									.toString());
							messageStr = messageStr + privateNbr + "条新私信";
							msgCount += privateNbr;
						}
					}
					// 评论
					if (rs.getInfoMap().get("newComment") != null) {
						if (Integer.parseInt(rs.getInfoMap().get("newComment")
								.toString()) > 0) {
							commentNbr = Integer.parseInt(rs.getInfoMap().get(
									"newComment").toString());
							// A comma is added only when an earlier part exists. Example: 2
							// private, 0 comments, 3 messages gives "2条新私信,3条新消息" and msgCount 5.
							if (messageStr.length() > 0) {
								messageStr = messageStr + ",";
							}
							messageStr = messageStr + commentNbr + "条新评论";
							msgCount += commentNbr;
						}
					}
					// 消息
					if (rs.getInfoMap().get("newMessage") != null) {
						if (Integer.parseInt(rs.getInfoMap().get("newMessage")
								.toString()) > 0) {
							messageNbr = Integer.parseInt(rs
									.getInfoMap().get("newMessage").toString());
							if (messageStr.length() > 0) {
								messageStr = messageStr + ",";
							}
							messageStr = messageStr + messageNbr + "条新消息";
							msgCount += messageNbr;
						}
					}
					if (msgCount > 0) {
						ShowNotification message = new ShowNotification(mthis);
						Intent it = new Intent(mthis,
								MessageTabAcitivity.class);
						// The extra carries the same value as the notification id passed below, so
						// the opened screen knows which notification to clear.
						it.putExtra("delid", 100);
						message.messageNotification(it, "丁丁签到新消息",
								messageStr, 100);
					}
					// Stored in the order message, private, comment; the example above stores
					// "3,2,0".
					Preferences.MESSAGE_INFO = messageNbr + ","+privateNbr +"," +commentNbr ;
					Log.d("MESSAGE", Preferences.MESSAGE_INFO);
				}
			}
		}.start();
	}

	/**
	 * Removes the notification with the given id; the notifications raised in this class use 100.
	 */
	public static void delNewMessage(Context mthis, int id) {
		ShowNotification message = new ShowNotification(mthis);
		message.deleteNotification(id);
	}
	public static void reflashMessage(final Activity mthis){
		String url = UrlUtil.getServiceUrl(mthis,R.string.getusermessagecount)+"?userid="+DdUtil.getUserId(mthis);// 消息数量
		// Parses and formats in the callback instead of on a hand-made thread, and unlike
		// getNewMessage does not update Preferences.MESSAGE_INFO.
		DdUtil.userCommonAsyncTask(url, false, new ICommonAsyCallBack() {
			
			@Override
			public void OnGetJson(String jsonbk, CommonBeanResult rs) {
				String messageStr="";
				int msgCount = 0 ;
				// Everything, including the message and private counts, is skipped when the reply
				// has no "newComment" entry.
				if (rs != null && rs.getInfoMap().get("newComment")!=null) {
					// 评论
					if (Integer.parseInt(rs.getInfoMap().get("newComment").toString()) > 0) {
						 int commentNbr =Integer.parseInt(rs.getInfoMap()
									.get("newComment").toString()) ;
						// Parts are ordered comments, messages, private messages here, the reverse
						// of getNewMessage's order.
						messageStr = commentNbr + "条新评论";
						msgCount+= commentNbr ;
					}
					// 消息
					if (rs.getInfoMap().get("newMessage") != null && Integer.parseInt(rs.getInfoMap().get("newMessage")
							.toString()) > 0) {
						int messageNbr =Integer.parseInt(rs.getInfoMap()
								.get("newMessage").toString()) ;
						if (messageStr.length() > 0) {
							messageStr = messageStr + ",";
						}
						messageStr = messageStr + messageNbr + "条新消息";
						msgCount+= messageNbr ;
					}
					// 私信
					if (rs.getInfoMap().get("newPrivateMes") != null && Integer.parseInt(rs.getInfoMap().get("newPrivateMes")
							.toString()) > 0) {
						int privateNbr = Integer.parseInt(rs.getInfoMap().get("newPrivateMes")
								.toString());
						if (messageStr.length() > 0) {
							messageStr = messageStr + ",";
						}
						messageStr = messageStr + privateNbr + "条新私信";
						msgCount+= privateNbr ;
					}
					if(msgCount>0){
						ShowNotification message = new ShowNotification(
								mthis);
						Intent it = new Intent(mthis,
								MessageTabAcitivity.class);
						it.putExtra("delid", 100);
						message.messageNotification(it, "丁丁签到新消息",
								messageStr, 100);
					}
			}
		}
		},mthis);
	}
}
