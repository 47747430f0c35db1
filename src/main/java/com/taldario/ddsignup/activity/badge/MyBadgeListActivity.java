/*
 * Shows a paged grid of one user's badges, three to a row. onCreate builds the request URL from
 * the intent extras, using the current user's id when none is passed, and creates the row adapter.
 * OnGetJson regroups the flat server result into one map per row, with keys suffixed 1, 2 and 3
 * for each slot, and appends them to the inherited list. ListAdapter.getView reads those keys back
 * and shows owned badges with their downloaded image and locked ones with a lock drawable. A tap
 * on an owned badge opens MyBadgeUseActivty, and a tap on a locked one opens MyBadgeLockActivty.
 */
package com.taldario.ddsignup.activity.badge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.BouncyListView;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.ImageSDDownloader;
import com.taldario.ddsignup.util.PageingListViewActivity;
import com.taldario.ddsignup.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class MyBadgeListActivity extends PageingListViewActivity implements
	View.OnClickListener {

    /**
     * Whose badges are listed; it is also passed on to both detail screens so they query the same
     * user.
     */
    private String userid;

    private ImageSDDownloader imageSDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	setContentView(R.layout.mybadge_list);
	Intent it = this.getIntent();
	String badgetype = it.getStringExtra("badgetype");
	userid = it.getStringExtra("userid");
	String tit = it.getStringExtra("tit");
	// An absent or empty "userid" extra means the list is for the current user, taken from
	// DdUtil.getUserId.
	if (userid == null || userid.length() == 0) {
	    userid = DdUtil.getUserId(mthis);
	}
	listView = (BouncyListView) this.findViewById(R.id.mybadge_list_lv);
	// The "badgetype" extra goes into the query as badgeclasstype and selects which class of
	// badges the server returns.
	url = UrlUtil.getServiceUrl(mthis, R.string.my_badge_list) + "?userid="
		+ userid + "&badgeclasstype=" + badgetype;
	TextView title = (TextView) findViewById(R.id.top_title);
	title.setText(tit);
	imageSDownloader = DdUtil.getImageDownloader(mthis,
		"/taldario/cache/userhead/images/");
	super.onCreate(savedInstanceState);
	// getView is overridden without calling super, so the from/to names given here are not what
	// fills a row; the adapter wraps the same inherited list that OnGetJson appends to.
	adapter = new ListAdapter(this, list, R.layout.mybadge_list_item,
		new String[] { "name1", "name2", "name3" }, new int[] {
			R.id.name1, R.id.name2, R.id.name3 });
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public void OnGetJson() {
	// Parses the raw json into a result whose list holds one map per badge; when parsing yields
	// null, no rows are added but the base OnGetJson is still called.
	rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>() {
	});
	if (rs != null) {
	    ArrayList<Map> rslist = (ArrayList<Map>) rs.getResultList();
	    // Each row shows up to three badges
	    for (int i = 0; i < rslist.size(); i += 3) {
		// i steps by 3, so for 7 badges rows start at 0, 3 and 6. The last row gets only slot-1
		// keys because 7 > 7 and 7 > 8 both fail, and getView turns that into two hidden slots.
		Map<String, Object> map = null;
		if (rslist.size() > i) {
		    map = new HashMap<String, Object>();
		    // Slot keys rename the badge fields, for example badgename to name1, badgeimage to
		    // img1 and badgerestusenum to usecount1; slots 2 and 3 follow the same pattern with
		    // their own suffix.
		    map.put("name1", rslist.get(i).get("badgename"));
		    map.put("img1", rslist.get(i).get("badgeimage"));
		    map.put("hasowned1", rslist.get(i).get("hasowned"));
		    map.put("badgecanuse1", rslist.get(i).get("badgecanuse"));
		    map.put("content1", rslist.get(i).get("badgecontent"));
		    map.put("badgeid1", rslist.get(i).get("badgeid"));
		    map.put("badgeid1", rslist.get(i).get("badgeid"));
		    map.put("usecount1", rslist.get(i).get("badgerestusenum"));
		}
		if (rslist.size() > i + 1) {
		    map.put("name2", rslist.get(i + 1).get("badgename"));
		    map.put("img2", rslist.get(i + 1).get("badgeimage"));
		    map.put("hasowned2", rslist.get(i + 1).get("hasowned"));
		    map.put("badgecanuse2", rslist.get(i + 1).get("badgecanuse"));
		    map.put("content2", rslist.get(i + 1).get("badgecontent"));
		    map.put("badgeid2", rslist.get(i + 1).get("badgeid"));
		    map.put("usecount2", rslist.get(i + 1)
			    .get("badgerestusenum"));
		}
		if (rslist.size() > i + 2) {
		    map.put("name3", rslist.get(i + 2).get("badgename"));
		    map.put("img3", rslist.get(i + 2).get("badgeimage"));
		    map.put("hasowned3", rslist.get(i + 2).get("hasowned"));
		    map.put("badgecanuse3", rslist.get(i + 2).get("badgecanuse"));
		    map.put("content3", rslist.get(i + 2).get("badgecontent"));
		    map.put("badgeid3", rslist.get(i + 2).get("badgeid"));
		    map.put("usecount3", rslist.get(i + 2)
			    .get("badgerestusenum"));
		}
		if (map != null) {
		    list.add(map);
		}
	    }
	}
	super.OnGetJson();
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {

	}
    }

    /**
     * Lays out three badge slots per row from the maps built in OnGetJson, reading rows from the
     * activity's list field, the same list passed to the constructor.
     */
    public class ListAdapter extends SimpleAdapter {

	private Context context;

	private LayoutInflater mInflater;

	public ListAdapter(Context context, List<? extends Map<String, ?>> data,
		int resource, String[] from, int[] to) {
	    super(context, data, resource, from, to);
	    this.context = context;
	    mInflater = LayoutInflater.from(context);

	}

	/**
	 * Recycled rows keep their old images, visibility and click listeners, so every slot is reset
	 * on each call. A slot with no imgN key is hidden with INVISIBLE, which keeps its space in the
	 * row; otherwise it is made visible and given a fresh listener.
	 */
	public View getView(final int position, View convertView,
		ViewGroup parent) {
	    ViewHolder holder;
	    // On first use a row view is inflated and its nine child views are cached in a ViewHolder
	    // tag, so reused rows skip findViewById.
	    if (convertView == null) {
		convertView = mInflater.inflate(R.layout.mybadge_list_item,
			null);
		holder = new ViewHolder();
		holder.img1 = (ImageView) convertView.findViewById(R.id.img1);
		holder.img2 = (ImageView) convertView.findViewById(R.id.img2);
		holder.img3 = (ImageView) convertView.findViewById(R.id.img3);
		holder.tv1 = (TextView) convertView.findViewById(R.id.name1);
		holder.tv2 = (TextView) convertView.findViewById(R.id.name2);
		holder.tv3 = (TextView) convertView.findViewById(R.id.name3);
		holder.rl1 = (RelativeLayout) convertView.findViewById(R.id.rl1);
		holder.rl2 = (RelativeLayout) convertView.findViewById(R.id.rl2);
		holder.rl3 = (RelativeLayout) convertView.findViewById(R.id.rl3);
		convertView.setTag(holder);
	    } else {
		holder = (ViewHolder) convertView.getTag();
	    }
	    final HashMap<String, String> itemData = (HashMap<String, String>) list
		    .get(position);
	    // A slot is filled only when its img key is present; name1 must then be present too, since
	    // its toString is called unconditionally.
	    if (itemData.get("img1") != null) {
		String name = itemData.get("name1").toString();
		holder.tv1.setText(name);
		// An owned badge ("y") loads its image asynchronously into the slot and opens the use
		// screen; any other value shows the lock drawable and opens the lock screen.
		if ("y".equals(itemData.get("hasowned1").toString())) {
		    holder.rl1.setVisibility(View.VISIBLE);
		    String imgpath1 = itemData.get("img1").toString().trim();
		    imageSDownloader.downloadAsync(imgpath1, holder.img1);
		    holder.rl1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // The use screen receives name, content, image URL, badge id, remaining use count
			    // and the listed user's id; each map value must be non-null here because toString
			    // is called on it.
			    Intent it = new Intent(mthis,
				    MyBadgeUseActivty.class);
			    it.putExtra("name", itemData.get("name1")
				    .toString());
			    it.putExtra("content", itemData.get("content1")
				    .toString());
			    it.putExtra("imgurl", itemData.get("img1")
				    .toString());
			    it.putExtra("badgeid", itemData.get("badgeid1")
				    .toString());
			    it.putExtra("usecount", itemData.get("usecount1")
				    .toString());
			    it.putExtra("userid", userid);
			    mthis.startActivity(it);
			}
		    });

		} else {
		    holder.img1.setImageResource(R.drawable.badge_lock);
		    holder.rl1.setVisibility(View.VISIBLE);
		    holder.rl1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    // The lock screen gets no image or use count, only name, content, user id and
			    // badge id, and fetches the details itself.
			    Intent it = new Intent(mthis,
				    MyBadgeLockActivty.class);
			    it.putExtra("name", itemData.get("name1")
				    .toString());
			    it.putExtra("content", itemData.get("content1")
				    .toString());
			    it.putExtra("userid", userid);
			    it.putExtra("badgeid", itemData.get("badgeid1")
				    .toString());
			    mthis.startActivity(it);
			}
		    });

		}

	    } else {
		holder.rl1.setVisibility(View.INVISIBLE);
	    }
	    // Slots 2 and 3 repeat slot 1's logic with their own keys and views.
	    if (itemData.get("img2") != null) {
		String name = itemData.get("name2").toString();
		holder.tv2.setText(name);
		if ("y".equals(itemData.get("hasowned2"))) {
		    holder.rl2.setVisibility(View.VISIBLE);
		    String imgpath2 = itemData.get("img2").toString().trim();
		    imageSDownloader.downloadAsync(imgpath2, holder.img2);
		    holder.rl2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Intent it = new Intent(mthis,
				    MyBadgeUseActivty.class);
			    it.putExtra("name", itemData.get("name2")
				    .toString());
			    it.putExtra("content", itemData.get("content2")
				    .toString());
			    it.putExtra("imgurl", itemData.get("img2")
				    .toString());
			    it.putExtra("badgeid", itemData.get("badgeid2")
				    .toString());
			    it.putExtra("usecount", itemData.get("usecount2")
				    .toString());
			    it.putExtra("userid", userid);
			    mthis.startActivity(it);
			}
		    });

		} else {
		    holder.img2.setImageResource(R.drawable.badge_lock);
		    holder.rl2.setVisibility(View.VISIBLE);
		    holder.rl2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Intent it = new Intent(mthis,
				    MyBadgeLockActivty.class);
			    it.putExtra("name", itemData.get("name2")
				    .toString());
			    it.putExtra("content", itemData.get("content2")
				    .toString());
			    it.putExtra("userid", userid);
			    it.putExtra("badgeid", itemData.get("badgeid2")
				    .toString());
			    mthis.startActivity(it);
			}
		    });

		}
	    } else {
		holder.rl2.setVisibility(View.INVISIBLE);
	    }
	    if (itemData.get("img3") != null) {
		String name = itemData.get("name3").toString();
		holder.tv3.setText(name);
		if ("y".equals(itemData.get("hasowned3"))) {
		    holder.rl3.setVisibility(View.VISIBLE);
		    String imgpath3 = itemData.get("img3").toString().trim();
		    imageSDownloader.downloadAsync(imgpath3, holder.img3);
		    holder.rl3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Intent it = new Intent(mthis,
				    MyBadgeUseActivty.class);
			    it.putExtra("name", itemData.get("name3")
				    .toString());
			    it.putExtra("content", itemData.get("content3")
				    .toString());
			    it.putExtra("imgurl", itemData.get("img3")
				    .toString());
			    it.putExtra("badgeid", itemData.get("badgeid3")
				    .toString());
			    it.putExtra("usecount", itemData.get("usecount3")
				    .toString());
			    it.putExtra("userid", userid);
			    mthis.startActivity(it);
			}
		    });
		} else {
		    holder.img3.setImageResource(R.drawable.badge_lock);
		    holder.rl3.setVisibility(View.VISIBLE);
		    holder.rl3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Intent it = new Intent(mthis,
				    MyBadgeLockActivty.class);
			    it.putExtra("name", itemData.get("name3")
				    .toString());
			    it.putExtra("content", itemData.get("content3")
				    .toString());
			    it.putExtra("userid", userid);
			    it.putExtra("badgeid", itemData.get("badgeid3")
				    .toString());
			    mthis.startActivity(it);
			}
		    });
		}
	    } else {
		holder.rl3.setVisibility(View.INVISIBLE);
	    }

	    return convertView;
	}

	/**
	 * Holds the text, image and container views for the three slots of one row.
	 */
	private class ViewHolder {
	    TextView tv1, tv2, tv3;

	    ImageView img1, img2, img3;

	    RelativeLayout rl1, rl2, rl3;
	}

    }

}
