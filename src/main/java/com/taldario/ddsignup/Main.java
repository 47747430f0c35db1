/*
 * Hosts four tabs (near, signup, hot, me), each backed by the activity in its intent. A row of
 * radio buttons replaces the tab widget for switching. When a radio is checked, all four icons are
 * reset to their plain drawable, the chosen one gets its highlighted "_ch" drawable, and the tab
 * with the matching tag is selected. onCreate must build the intents before setupIntent, because
 * setupIntent hands them to buildTabSpec as tab content. setupIntent also assigns mHost, which
 * onCheckedChanged relies on.
 */
package com.taldario.ddsignup;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.taldario.ddsignup.activity.HotPlaceActivity;
import com.taldario.ddsignup.activity.NearSignUpActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.my.MyInfoModifiedActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;

public class Main extends TabActivity implements CompoundButton.OnCheckedChangeListener {
    private TabHost mHost;
    private Intent nearIntent, signIntent, hotIntent, meIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Starts MyInfoModifiedActivity on every creation, before this activity's own layout is
    	// built. The tab screen below is still set up in full.
    	Intent it=new Intent(Main.this, MyInfoModifiedActivity.class);
    	this.startActivity(it);
        
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android does not allow window features to be
        // requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.maintab);

        // Created before setupIntent runs, because buildTabSpec passes these intents as the
        // content of each tab.
        nearIntent = new Intent(this, NearSignUpActivity.class);
        signIntent = new Intent(this, PoiListActivity.class);
        hotIntent = new Intent(this, HotPlaceActivity.class);
        meIntent = new Intent(this, MyInfoActivity.class);

        initRadios();
        setupIntent();
    }

    /**
     * Registers this activity as the listener on all four radios and gives each its unselected
     * icon. The drawable is placed in the second (top) slot of
     * setCompoundDrawablesWithIntrinsicBounds, so it sits above the label.
     */
    private void initRadios() {
        ((RadioButton) findViewById(R.id.radio_nearby))
                .setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_signup))
                .setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_hot))
                .setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_me))
                .setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.radio_nearby))
                .setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.near_tab_1, 0, 0);
        ((RadioButton) findViewById(R.id.radio_signup))
                .setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.sign_tab_2, 0, 0);
        ((RadioButton) findViewById(R.id.radio_hot))
                .setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.hot_tab_3, 0, 0);
        ((RadioButton) findViewById(R.id.radio_me))
                .setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.me_tab_4, 0, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only events for a button becoming checked do any work; events with isChecked false are
        // ignored.
        if (isChecked) {
            // 为了重置初始状态
            ((RadioButton) findViewById(R.id.radio_nearby))
                    .setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.near_tab_1, 0, 0);
            ((RadioButton) findViewById(R.id.radio_signup))
                    .setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.sign_tab_2, 0, 0);
            ((RadioButton) findViewById(R.id.radio_hot))
                    .setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.hot_tab_3, 0, 0);
            ((RadioButton) findViewById(R.id.radio_me))
                    .setCompoundDrawablesWithIntrinsicBounds(0,
                            R.drawable.me_tab_4, 0, 0);

            // For example, checking radio_hot resets all icons, gives radio_hot the hot_tab_3_ch
            // drawable and shows the tab tagged "hot". Each case's tag must match a tag added in
            // setupIntent.
            switch (buttonView.getId()) {
            case R.id.radio_nearby:
                ((RadioButton) findViewById(R.id.radio_nearby))
                        .setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.near_tab_1_ch, 0, 0);
                mHost.setCurrentTabByTag("near");
                break;
            case R.id.radio_signup:
                ((RadioButton) findViewById(R.id.radio_signup))
                        .setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.sign_tab_2_ch, 0, 0);
                mHost.setCurrentTabByTag("signup");
                break;
            case R.id.radio_hot:
                ((RadioButton) findViewById(R.id.radio_hot))
                        .setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.hot_tab_3_ch, 0, 0);
                mHost.setCurrentTabByTag("hot");
                break;
            case R.id.radio_me:
                ((RadioButton) findViewById(R.id.radio_me))
                        .setCompoundDrawablesWithIntrinsicBounds(0,
                                R.drawable.me_tab_4_ch, 0, 0);
                mHost.setCurrentTabByTag("me");
                break;
            // An unknown id leaves every icon in its reset state and does not change the tab.
            default:
                break;
            }
        }
    }
    /**
     * mHost is assigned only here, so radio events can switch tabs only after this has run at the
     * end of onCreate.
     */
    private void setupIntent() {
        this.mHost = this.getTabHost(); 

        // Tabs are added in the order near, signup, hot, me. These tag strings are the ones
        // onCheckedChanged selects by.
        mHost.addTab(buildTabSpec("near", R.drawable.near_tab_1_ch, nearIntent));
        mHost.addTab(buildTabSpec("signup", R.drawable.sign_tab_2_ch, signIntent));
        mHost.addTab(buildTabSpec("hot", R.drawable.hot_tab_3_ch, hotIntent));
        mHost.addTab(buildTabSpec("me", R.drawable.me_tab_4_ch, meIntent));
    }

    /**
     * The indicator has an empty label and only the given icon. The content is the activity
     * started by the intent.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resIcon, Intent content) {
        return this.mHost.newTabSpec(tag).setIndicator("",
                getResources().getDrawable(resIcon)).setContent(content);
    }
}
