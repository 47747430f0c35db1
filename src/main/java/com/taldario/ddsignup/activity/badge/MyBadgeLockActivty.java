/*
 * Shows a badge the user has not unlocked. The intent's name fills the title and first text at
 * once; showBadge then fetches the badge detail for the given user and badge id and replaces the
 * name and description with the server's trimmed values.
 */
package com.taldario.ddsignup.activity.badge;

import android.os.Bundle;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.TaldarioActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ICommonAsyCallBack;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.HashMap;

public class MyBadgeLockActivty extends TaldarioActivity {

  private TextView text1, text2;

  private String showUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.mybadge_lock);
    String name = getIntent().getStringExtra("name");
    getIntent().getStringExtra("content");
    text1 = (TextView) this.findViewById(R.id.mybadge_lock_tv1);
    text2 = (TextView) this.findViewById(R.id.mybadge_lock_tv2);
    TextView title = (TextView) this.findViewById(R.id.top_title);
    text1.setText(name);
    title.setText(name);
    String userid = getIntent().getStringExtra("userid");
    String badgeid = getIntent().getStringExtra("badgeid");
    // Same detail endpoint and parameters as MyBadgeUseActivty, but keyed by the userid extra
    // rather than the current user.
    showUrl = UrlUtil.getServiceUrl(mthis, R.string.my_badge_detail)
        + "?userid=" + userid + "&badgeid=" + badgeid;
    showBadge();
  }

  private void showBadge() {
    DdUtil.userCommonAsyncTask(showUrl, true, new ICommonAsyCallBack() {
      @Override
      public void OnGetJson(String jsonbk,
          CommonBeanResult rs) {
        // A missing badgeInfo map shows an error tip and leaves the intent's name in place; a
        // field missing inside it leaves its view unchanged.
        if (rs.getInfoMap().get("badgeInfo") != null) {
          HashMap badgeInfo = (HashMap) rs.getInfoMap()
              .get("badgeInfo");
          if (badgeInfo.get("badgename") != null) {
            text1.setText(badgeInfo.get("badgename")
                .toString().trim());
          }
          if (badgeInfo.get("badgecontent") != null) {
            text2.setText(badgeInfo.get("badgecontent")
                .toString().trim());
          }
        } else {
          DdUtil.showTip(mthis, "网络错误");
        }
      }
    }, mthis);
  }
}
