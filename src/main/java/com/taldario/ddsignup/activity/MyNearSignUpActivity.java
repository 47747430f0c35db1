/*
 * Paged list screen for nearby sign-ups, built on PageingListViewActivity. onCreate sets the
 * inherited url, needurl and listView fields and the layout before calling super.onCreate. It then
 * attaches a ListAdapter that always reports three rows. Tapping a row opens SignDetailActivity.
 * OnGetJson parses the reply into rs before handing control to the base class's OnGetJson.
 */
package com.taldario.ddsignup.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.PageingListViewActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class MyNearSignUpActivity extends PageingListViewActivity {
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These inherited fields are assigned before super.onCreate is called.
        this.needurl = false;
        preferences = getSharedPreferences("taldario_signup",
                Context.MODE_PRIVATE);
        final StringBuffer stringBuffer = new StringBuffer();
        url = getResources().getString(R.string.near_signup_url);
        setContentView(R.layout.near_singup_list);
        // The layout is set first so that findViewById can find the list. The list is then
        // assigned before the base onCreate runs.
        listView = (BouncyListView) findViewById(R.id.singup_list);
        super.onCreate(savedInstanceState);

        list.add(new HashMap().put("a", "a"));
        list.add(new HashMap().put("b", "b"));
        list.add(new HashMap().put("c", "c"));
        // The from and to arrays are empty, so SimpleAdapter binds no map values to views. Each
        // row shows the item layout as inflated.
        adapter = new ListAdapter(this, list, R.layout.near_singup_list_item,
                new String[]{}, new int[]{});
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long id) {
                // The intent carries no extras, so every row opens the same detail screen.
                Intent intent = new Intent(MyNearSignUpActivity.this,
                        SignDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    public void OnGetJson() {
        // The reply is parsed as maps. The parsed result is left in rs for the base class.
        rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<Map>>() {
        });
        if (rs != null) {
            for (Object o : rs.getResultList()) {

            }
        }
        super.OnGetJson();
    }

    /**
     * Keeps its own references to the context and data passed to SimpleAdapter.
     */
    public class ListAdapter extends SimpleAdapter {
        Context context;
        List<? extends Map<String, ?>> data;

        public ListAdapter(Context context,
                           List<? extends Map<String, ?>> data, int resource, String[] from,
                           int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // The row count is fixed at 3, whatever the size of data. SimpleAdapter.getView reads
            // data.get(position), so data must hold at least three entries.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates a new row or reuses convertView.
            View view = super.getView(position, convertView, parent);
            ImageView pic2 = (ImageView) view.findViewById(R.id.sing_kind_pic2);
            ImageView pic1 = (ImageView) view.findViewById(R.id.sing_kind_pic1);
            return view;
        }
    }
}
