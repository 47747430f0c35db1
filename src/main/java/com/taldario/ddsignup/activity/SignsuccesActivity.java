/*
 * Shows the result of a sign-up from the JSON string passed in the "json" extra. If the info map
 * has no "signupresult", the "result" text is shown as a tip and the screen closes. Otherwise it
 * lists the fortune earned per reason, the point name and total sign-ups, and the badges gained.
 * Its button returns result code 100 with action "finish".
 */
package com.taldario.ddsignup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ImageSDDownloader;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * 签到成功后的界面，显示获得的财富和徽章
 * */
public class SignsuccesActivity extends TaldarioActivity {
	/**
	 * Caches badge images under the ddsignupdetail directory.
	 */
	ImageSDDownloader imageSDownloader;
	List<HashMap> badgelist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String json = getIntent().getStringExtra("json");
		setContentView(R.layout.sign_succes);
		imageSDownloader = DdUtil.getImageDownloader(mthis,
				"/taldario/cache/ddsignupdetail/images/");
		DdUtil.setTitle(mthis, "签到成功", null);
		// 解析签到结果
		rs = DdUtil.fromJson(json,
				new TypeReference<CommonBeanResult<HashMap>>() {
				});
		TextView com_timesa = ((TextView) findViewById(R.id.com_timesa));
		TextView poi_name = ((TextView) findViewById(R.id.poi_name));
		// A missing "signupresult" means the sign-up produced no result to show, so the server's
		// "result" message is shown instead.
		if (rs.getInfoMap().get("signupresult") == null) {
			DdUtil.showTip(mthis, rs.getInfoMap().get("result").toString());
			finish();
		} else {

			HashMap fortune = (HashMap) ((HashMap) rs.getInfoMap().get(
					"signupresult")).get("fortune");
			List<HashMap> fortuneReason = (List<HashMap>) fortune
					.get("fortuneReason");
			badgelist = (List<HashMap>) ((HashMap) rs.getInfoMap().get(
					"signupresult")).get("badgelist");
			// Each reason adds one line. For example, {reason:"签到", fortune:5} adds "签到  财富+5"
			// followed by a newline.
			String content = "";
			if (null != fortuneReason)
				for (HashMap fr : fortuneReason) {

					content += fr.get("reason").toString() + "  财富+"
							+ fr.get("fortune").toString() + "\n";
					// The text is reset on every pass, so once the loop ends it holds all the
					// lines. With no reasons, it is left unchanged.
					com_timesa.setText(content);

				}

			poi_name.setText(((HashMap) rs.getInfoMap().get("signupresult"))
					.get("poiname").toString());
			TextView com_times = ((TextView) findViewById(R.id.com_times));
			com_times.setText("你在"
					+ ((HashMap) rs.getInfoMap().get("signupresult")).get(
							"poiname").toString() + "总共签到"
					+ ((HashMap) rs.getInfoMap().get("signupresult")).get(
							"signupnums").toString() + "次");
			Button button = (Button) findViewById(R.id.button);
			button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent it = new Intent();
					it.putExtra("action", "finish");
					// 100 is the result code that SignUpDetailActivity.onActivityResult reacts to
					// by reloading.
					setResult(100, it);
					finish();
				}
			});
			// Badges fill six fixed slots in list order. Entries after the sixth reach the default
			// branch and are not shown, and only the first badge also shows its name.
			if (badgelist != null && badgelist.size() > 0) {
				int count = 0;
				for (HashMap badgemap : badgelist) {
					String imgurl = (String) badgemap.get("badgeimg");
					switch (count) {
					case 0:
						ImageView badge = (ImageView) findViewById(R.id.bage);
						badge.setVisibility(View.VISIBLE);
						imageSDownloader.downloadAsync(imgurl, badge);
						findViewById(R.id.badge1);
						TextView badge_tv1 = (TextView) findViewById(R.id.sign_succes_bage_tv1);
						badge_tv1.setText(badgemap.get("badgename").toString());
						badge_tv1.setVisibility(View.VISIBLE);
						break;

					case 1:
						ImageView badge1 = (ImageView) findViewById(R.id.bage2);
						badge1.setVisibility(View.VISIBLE);
						imageSDownloader.downloadAsync(imgurl, badge1);
						findViewById(R.id.badge1);
						break;

					case 2:
						ImageView badge2 = (ImageView) findViewById(R.id.bage3);
						badge2.setVisibility(View.VISIBLE);
						imageSDownloader.downloadAsync(imgurl, badge2);
						findViewById(R.id.badge1);
						break;

					case 3:
						ImageView badge3 = (ImageView) findViewById(R.id.bage4);
						badge3.setVisibility(View.VISIBLE);
						imageSDownloader.downloadAsync(imgurl, badge3);
						findViewById(R.id.badge1);
						break;

					case 4:
						ImageView badge4 = (ImageView) findViewById(R.id.bage5);
						badge4.setVisibility(View.VISIBLE);
						imageSDownloader.downloadAsync(imgurl, badge4);
						findViewById(R.id.badge1);
						break;

					case 5:
						ImageView badge5 = (ImageView) findViewById(R.id.bage6);
						badge5.setVisibility(View.VISIBLE);
						imageSDownloader.downloadAsync(imgurl, badge5);
						findViewById(R.id.badge1);
						break;

					default:
						break;
					}
					count++;
				}
			} else {
				// With no badges, the badge area and its separator line are hidden.
				findViewById(R.id.give).setVisibility(View.GONE);
				findViewById(R.id.line2).setVisibility(View.GONE);
			}
		}

	}

}
