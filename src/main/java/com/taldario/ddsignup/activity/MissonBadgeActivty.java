/*
 * Shows a grid of badges for the user id passed in the intent. A BadgeAdpater built with the
 * activity, "t" and that id fills the grid. On a click, the adapter is read back from the parent
 * view, and the tapped badge is looked up in the adapter's result list by position.
 */
package com.taldario.ddsignup.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.androidddsingup.entity.TaldarioBroadcast;
import com.taldario.androidddsingup.entity.UserBadge;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.util.ImageDownloader;

import java.util.List;

public class MissonBadgeActivty extends TaldarioActivity {

    Handler hander;
    private LayoutInflater mInflater;
    private CommonBeanResult<TaldarioBroadcast> baggeActivty;
    ImageDownloader imageDownloader;
    ImageButton imageButton;
    public Handler getHander() {
        return hander;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.misson_badge);
        // If the intent carries no "userid" extra, the id is 0.
        int userid = getIntent().getIntExtra(
                "userid", 0);
        GridView gridview = (GridView) findViewById(R.id.misbadgeGride);
        gridview.setAdapter(new BadgeAdpater(mthis,"t",userid));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BadgeAdpater badgeAdpater = (BadgeAdpater) parent.getAdapter();
                // A position equal to the adapter count is one past the last badge. It is kept
                // apart from the lookup in the else branch.
                if (position == badgeAdpater.getCount()) {


                } else {
                    // The click position is used directly as an index into the adapter's result
                    // list.
                    List<UserBadge> userbadge = badgeAdpater.getUserBadgeList().getResultList();
                    UserBadge userBadge = userbadge.get(position);
                }
            }
        });


    }
}
