/*
 * Shows one owned badge and lets its owner spend a use of it. onCreate builds two URLs for the
 * current user's id and the badge. showBadge loads the detail and decides from the remaining-use
 * count whether tapping the image offers a use. A tap opens a confirmation dialog whose positive
 * button calls useBadge; on success that opens MyBadgeUseDetailActivty for a result, and a result
 * code of 1 marks the badge as used here.
 */
package com.taldario.ddsignup.activity.badge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;

public class MyBadgeUseActivty extends TaldarioActivity {

  private String useUrl, showUrl;

  /**
   * userid is the owner whose list was opened and mUid the signed-in user; mImgUrl is set by
   * showBadge, and mSid only after a successful use.
   */
  private String userid, mUid, mTitle, mContent, mImgUrl, mSid;

  private TextView badgeUsText, mUseText, badgeContent;

  private ImageView badgeImg;

  private ImageSDDownloader mImageSDownloader;

  @Override
  protected void onActivityResult(int requestCode,
      int resultCode, Intent data) {
    // Switches on resultCode, not requestCode, so a detail screen that finishes with result 1
    // updates the use text without reloading the badge.
    switch (resultCode) {
    case 1:
      mUseText.setText("此徽章已被使用");
      break;
    default:
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.mybadge_use);
    mTitle = getIntent().getStringExtra("name");
    mContent = getIntent().getStringExtra("content");
    mUid = DdUtil.getUserId(mthis);
    String badgeid = getIntent().getStringExtra("badgeid");
    getIntent().getStringExtra("usecount");
    userid = getIntent().getStringExtra("userid");
    // Both URLs use mUid, the current user, not the userid extra, which showBadge only compares
    // with mUid.
    useUrl = UrlUtil.getServiceUrl(mthis, R.string.my_badge_use)
        + "?userid=" + mUid + "&badgeid=" + badgeid;
    showUrl = UrlUtil.getServiceUrl(mthis,
        R.string.my_badge_detail)
        + "?userid="
        + mUid
        + "&badgeid="
        + badgeid;
    // The title starts as the intent's name and is replaced once showBadge receives the server's
    // badge name.
    DdUtil.setTitle(mthis, mTitle, null);
    badgeUsText = (TextView) this
        .findViewById(R.id.mybadge_use_tv1);
    mUseText = (TextView) this
        .findViewById(R.id.mybadge_use_tv2);
    badgeContent = (TextView) this
        .findViewById(R.id.mybadge_use_tv3);
    badgeImg = (ImageView) this
        .findViewById(R.id.mybadge_use_ico);

    mImageSDownloader = DdUtil.getImageDownloader(mthis,
        "/taldario/cache/userhead/images/");

    showBadge();

  }

  private void showBadge() {
    DdUtil.userCommonAsyncTask(showUrl, true, new ICommonAsyCallBack() {
      @Override
      public void OnGetJson(String jsonbk,
          CommonBeanResult rs) {
        if (rs.getInfoMap().get("badgeInfo") != null) {
          HashMap badgeInfo = (HashMap) rs.getInfoMap()
              .get("badgeInfo");
          if (badgeInfo.get("badgename") != null) {
            badgeUsText.setText(badgeInfo.get("badgename")
                .toString().trim());
            DdUtil.setTitle(mthis, badgeInfo
                .get("badgename").toString().trim(),
                null);
          }
          if (badgeInfo.get("badgecontent") != null) {
            badgeContent.setText(badgeInfo.get(
                "badgecontent").toString().trim());
          }
          // The image is loaded only when the badgeimage string is longer than one character;
          // otherwise the layout's default image stays and mImgUrl remains null.
          if (badgeInfo.get("badgeimage") != null
              && badgeInfo.get("badgeimage").toString().length() > 1) {
            mImgUrl = badgeInfo.get("badgeimage").toString();
            mImageSDownloader.downloadAsync(mImgUrl, badgeImg);
          }
          if (badgeInfo.get("badgerestusenum") != null) {
            String usecount = badgeInfo.get(
                "badgerestusenum").toString().trim();
            // badgerestusenum drives the use text: "0" hides it and "-1" marks the badge used. Any
            // other count, such as "3", offers a use only when the signed-in user is the listed
            // owner; otherwise the text keeps its layout default and the image is not clickable.
            if ("0".equals(usecount)) {
              mUseText.setVisibility(View.GONE);
            } else if ("-1".equals(usecount)) {
              mUseText.setText("此徽章已被使用");
            } else if (mUid.equals(userid)) {
              // Only the badge owner may use it
              mUseText.setText("点击徽章使用  还有"
                  + usecount + "次");
              badgeImg
                  .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      useBadgeDialog();
                    }
                  });
            }
          }
        } else {
          DdUtil.showTip(mthis, "网络错误");
        }

      }
    }, mthis);
  }

  /**
   * Calls the use endpoint. resultCode "1" reads the returned sid and opens the detail screen with
   * request code 1, "-1" shows the server's error text in the use text, and any other code does
   * nothing.
   */
  private void useBadge() {
    DdUtil.userCommonAsyncTask(useUrl, true, new ICommonAsyCallBack() {
      @Override
      public void OnGetJson(String jsonbk,
          CommonBeanResult rs) {
        if (rs.getInfoMap().get("resultCode") != null) {
          String reStr = rs.getInfoMap().get(
              "resultCode").toString();
          if ("1".equals(reStr)) {
            // A successful response must carry sid, since toString is called on it directly.
            mSid = rs.getInfoMap().get("sid").toString();
            Intent it = new Intent(mthis,
                MyBadgeUseDetailActivty.class);
            it.putExtra("title", mTitle);
            it.putExtra("content", mContent);
            it.putExtra("sid", mSid);
            it.putExtra("imgurl", mImgUrl);
            mthis.startActivityForResult(it, 1);
          }
          if ("-1".equals(reStr)) {
            String error = rs.getInfoMap().get("error")
                .toString();
            mUseText.setText(error);
          }
        } else {
          DdUtil.showTip(mthis, "网络错误");

        }

      }
    }, mthis);
  }

  /**
   * Confirmation step before useBadge, so a tap on the image alone never spends a use; cancelling
   * only dismisses the dialog.
   */
  private void useBadgeDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(
        this);
    builder.setIcon(R.drawable.sign_tab_2);
    builder.setTitle(mTitle);
    builder.setMessage("点击【立即使用】徽章即被使用，此操作不可被撤销。请交由工作人员或店员操作。");
    builder.setPositiveButton("立即使用",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
              int which) {
            useBadge();
          }
        });
    builder.setNegativeButton("取消",
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,
              int which) {
            dialog.dismiss();
          }
        });
    builder.create().show();
  }
}
