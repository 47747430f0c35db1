/*
 * Hosts four tab screens in a TabHost and keeps a row of four radio buttons in step with it,
 * swapping each button's icon between normal and highlighted drawables. onCreate builds a default
 * intent for every tab, lets the subclass's intent replace the one for its starting tab, adds the
 * tabs, then selects the starting tab. Later, a button becoming checked calls setCurrentTab, which
 * resets all buttons and highlights the chosen one.
 */
package com.taldario.ddsignup;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.taldario.ddsignup.activity.HotPlaceActivity;
import com.taldario.ddsignup.activity.NearSignUpActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;

/**
 * Main screen hosting four tab activities, switched through a group of radio buttons.
 * Subclasses choose which tab is shown first and may supply the intent for that tab.
 */
public abstract class TabBasedMain extends TabActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Tab tags; setupIntent and onCheckedChanged use the same strings as literals, so changing one
     * of these alone breaks the match with setCurrentTabByTag.
     */
    public static String NEAR = "near";
    public static String SIGNUP = "signup";
    public static String HOT = "hot";
    public static String ME = "me";
    private TabHost mHost;

    private Intent nearIntent;
    private Intent signIntent;
    private Intent hotIntent;
    private Intent meIntent;

    RadioButton nearByBtn = null;
    RadioButton signUpBtn = null;
    RadioButton hotBtn = null;
    RadioButton meBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.maintab);

        nearByBtn = (RadioButton) findViewById(R.id.radio_nearby);
        signUpBtn = (RadioButton) findViewById(R.id.radio_signup);
        hotBtn = (RadioButton) findViewById(R.id.radio_hot);
        meBtn = (RadioButton) findViewById(R.id.radio_me);
        mHost = getTabHost();
        nearIntent = new Intent(this, NearSignUpActivity.class);
        signIntent = new Intent(this, PoiListActivity.class);
        hotIntent = new Intent(this, HotPlaceActivity.class);
        meIntent = new Intent(this, MyInfoActivity.class);
        initRadios();
        // Runs before setupIntent because each tab's content intent is fixed when the tab is
        // added; swapping afterwards would not affect that tab.
        showIntent();
        setupIntent();
        setCurrentTab(getCurrentName());
    }

    private void showIntent() {
        // With no subclass intent, all four tabs keep the defaults built in onCreate.
        if (getCurrentIntent() == null) {
            return;
        }
        String tabName = getCurrentName();
        if (NEAR.equals(tabName)) {
            nearIntent = getCurrentIntent();
        } else if (SIGNUP.equals(tabName)) {
            signIntent = getCurrentIntent();
        } else if (HOT.equals(tabName)) {
            hotIntent = getCurrentIntent();
        } else if (ME.equals(tabName)) {
            meIntent =  getCurrentIntent();
        }
    }

    public void setCurrentTab(String tabName) {
        // Every button is reset to its normal icon and unchecked first; the uncheck events this
        // fires are ignored by onCheckedChanged, so there is no recursion.
        nearByBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.near_tab_1, 0, 0);
		nearByBtn.setChecked(false);
		signUpBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sign_tab_2, 0, 0);
		signUpBtn.setChecked(false);
		hotBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.hot_tab_3, 0, 0);
		hotBtn.setChecked(false);
		meBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.me_tab_4, 0, 0);
		meBtn.setChecked(false);
		// A name matching none of the four tags leaves every button in its normal, unchecked
		// state.
		if (NEAR.equals(tabName)) {
			if (getCurrentIntent() ==null) {
				nearIntent = new Intent(this, NearSignUpActivity.class);
			} 
			nearByBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.near_tab_1_ch, 0, 0);
		} else if (SIGNUP.equals(tabName)) {
			if (getCurrentIntent() ==null) {
				signIntent = new Intent(this, PoiListActivity.class);
			} 
			signUpBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sign_tab_2_ch, 0, 0);
		} else if (HOT.equals(tabName)) {
			if (getCurrentIntent() ==null) {
				hotIntent = new Intent(this, HotPlaceActivity.class);
			} 
			hotBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.hot_tab_3_ch, 0, 0);
		} else if (ME.equals(tabName)) {
			if (getCurrentIntent() ==null) {
				meIntent = new Intent(this, MyInfoActivity.class);
			} 
			meBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.me_tab_4_ch, 0,0);
		}
		// Only the tab switch depends on the tag; the icon work above is purely visual.
		mHost.setCurrentTabByTag(tabName);
    }

    private void initRadios() {
        nearByBtn.setOnCheckedChangeListener(this);
        signUpBtn.setOnCheckedChangeListener(this);
        hotBtn.setOnCheckedChangeListener(this);
        meBtn.setOnCheckedChangeListener(this);
        nearByBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.near_tab_1, 0, 0);
		signUpBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sign_tab_2, 0, 0);
		hotBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.hot_tab_3, 0, 0);
		meBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.me_tab_4, 0, 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts; uncheck events, including those from setCurrentTab,
		// do nothing.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_nearby:
				setCurrentTab("near");
				break;
			case R.id.radio_signup:
				setCurrentTab("signup");
				break;
			case R.id.radio_hot:
				setCurrentTab("hot");
				break;
			case R.id.radio_me:
				setCurrentTab("me");
				break;
			}
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles no key here and returns false for every key, without calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK	&& event.getRepeatCount() == 0) {
        }
        return false;
    }


    /**
     * Set the Intent associated with each tab and place them in their container.
     */
    private void setupIntent() {
        // The tags given here are what setCurrentTabByTag looks up.
        mHost.addTab(buildTabSpec("near", R.drawable.near_tab_1_ch, nearIntent));
        mHost.addTab(buildTabSpec("signup", R.drawable.sign_tab_2_ch, signIntent));
        mHost.addTab(buildTabSpec("hot", R.drawable.hot_tab_3_ch, hotIntent));
        mHost.addTab(buildTabSpec("me", R.drawable.me_tab_4_ch, meIntent));
    }

    /**
     * Build a tab with the given tag, an empty label, the given icon and the intent launched as its content.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int icon, Intent content) {
        return mHost.newTabSpec(tag)
                .setIndicator("", getResources().getDrawable(icon))
                .setContent(content);
    }

    /**
     * Intent for the starting tab, or null to use the default; it is also read on every tab
     * switch.
     */
    abstract public Intent getCurrentIntent();


    /**
     * Tag of the tab shown first, expected to be one of NEAR, SIGNUP, HOT or ME.
     */
    abstract  public String getCurrentName();
}
