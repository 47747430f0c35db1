/*
 * Splash screen that prepares the app's storage folders and start-up image, starts location
 * tracking, loads cached settings and then asks the server for version information. In onCreate,
 * directory and image setup come first, then the layout, the location handler and the request URL.
 * OnGetJson reads the reply into rs, saves new settings data, and then either shows an app update
 * prompt or calls toMain. OnGetJsonError shows a tip and falls through to OnGetJson. toMain opens
 * the guide screen on first launch and otherwise the POI list. Settings are shared through
 * SettingManager.settingAll and the "settingAll", "dataversion" and "appversion" preference keys.
 */
package com.taldario.ddsignup.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.preferences.Preferences;
import com.taldario.androidddsingup.entity.CommonBeanResult;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.poi.PoiListActivity;
import com.taldario.ddsignup.util.AndroidUtil;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.SettingManager;
import com.taldario.ddsignup.util.UrlUtil;

import dalvik.system.VMRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.codehaus.jackson.type.TypeReference;

/**
 * 描述：启动页
 */
public class LogoActivity extends TaldarioActivity {
    /**
     * 6291456 bytes is 6 * 1024 * 1024, a 6 MB minimum heap.
     */
    private static final int CWJ_HEAP_SIZE = 6291456;
    private static final float TARGET_HEAP_UTILIZATION = 0.75F;
    SharedPreferences preferences;// preferences文件
    TextView logoTxt;// 提示文字
    Timer timer;// 定时器
    TimerTask timerTask;
    boolean isReadIndex = false;// 是否读取过首页缓存数据
    LocationHandler handler = null;// 位置服务

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resets the shared static flag in DdUtil each time the splash screen is created.
        DdUtil.finished = false;

        //提高heap内存的利用率
        final VMRuntime runtime = VMRuntime.getRuntime();
        // The heap tuning and folder setup run before super.onCreate and before any layout is
        // loaded.
        runtime.setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
        runtime.setMinimumHeapSize(CWJ_HEAP_SIZE);

        // mkdirs also creates any missing parent folders, so later writes under these paths have a
        // folder to go into.
        File desDir = new File(DdUtil.SIGNUPFILEPATH);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        File camera = new File(DdUtil.SIGNUPFILEPATH_CAMERA + ".nomedia/");
        if (!camera.exists()) {
            camera.mkdirs();
        }
        File camera1 = new File(DdUtil.SIGNUPFILEPATH + ".nomedia/");
        if (!camera1.exists()) {
            camera1.mkdirs();
        }
        File desDirTuya = new File(DdUtil.SIGNUPFILEPATH_CAMERA_TUYA);
        if (!desDirTuya.exists()) {
            desDirTuya.mkdirs();
        }

        // The bundled hg drawable is written out on every launch and overwrites the file, in PNG
        // format even though the name ends in .jpg. PNG is lossless, so the quality value 100 has
        // no effect. Any failure is only printed, and start-up continues.
        String imagepath = DdUtil.SIGNUPFILEPATH + "landlord.jpg";
        // 初始化图片
        final File myCaptureFile = new File(imagepath);
        try {
            Bitmap resizeBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.hg);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            resizeBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            DdUtil.SaveStream(baos.toByteArray(), imagepath);
        } catch (Exception err) {
            err.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);
        // Stores the terminal key in the static Preferences.PRIMARYKEY before the location handler
        // and the update request are set up.
        initialPrimaryKey();
        TextView versionshow = (TextView) this.findViewById(R.id.versionshow);
        versionshow.setText("版本:V" + DdUtil.appversionStr);
        logoTxt = (TextView) findViewById(R.id.logoTxt);
        // The assignment runs before instance() is called, so the static name is already
        // "taldario_signup" when the handler is created.
        handler = LocationHandler.instance(this, LocationHandler.SHAREDPREFERENCDSNAME = "taldario_signup");
        // Settings cached by an earlier OnGetJson are parsed at once, so the location handler gets
        // a city map before the network reply arrives.
        String jsonstr = DdUtil.readPreferences(mthis, "settingAll");
        if (jsonstr != null) {
            logoTxt.setText("读取配置中...");
            SettingManager.settingAll = DdUtil.fromJson(jsonstr, new TypeReference<CommonBeanResult<HashMap>>() {});
            handler.setCityMap(SettingManager.getCityMap(mthis));
        }
        logoTxt.setText("定位中...");
        // Requests a first fix, then keeps the location updating after that.
        handler.doLocation();
        handler.setKeepUpdateLocation(true);
        // 读取终端标识
        AndroidUtil.getPrimaryKey(mthis, DdUtil.getPreferences(mthis));
        // If no data version was saved yet, "0.0.0" is sent. An example request ends with
        // ?dataversion=0.0.0&clienttype=android&appversion= followed by DdUtil.appversionStr.
        String dataversion = DdUtil.readPreferences(mthis, "dataversion", "0.0.0");
        logoTxt.setText("读取更新信息...");
        DdUtil.getLocationCityId(mthis);
        getJson(UrlUtil.getServiceUrl(mthis, R.string.version_update) + "?dataversion=" + dataversion + "&clienttype=android&appversion=" + DdUtil.appversionStr, false);
    }

    @Override
    public void OnGetJson() {
        logoTxt.setText("判断版本信息中...");
        // If parsing gives null, the else branch goes straight to toMain.
        rs = DdUtil.fromJson(json, new TypeReference<CommonBeanResult<HashMap>>() {});
        if (rs != null) {
            String rsapp = (String) rs.getInfoMap().get("rsapp");
            String rsdata = (String) rs.getInfoMap().get("rs");
            // When rs is "1", the server version, the parsed result and the raw JSON are all
            // saved. The raw JSON is what onCreate reads back from "settingAll" on the next
            // launch.
            if ("1".equals(rsdata)) {
                DdUtil.writePreferences(mthis, "dataversion", (String) rs.getInfoMap().get("version"));
                SettingManager.settingAll = rs;
                DdUtil.writePreferences(mthis, "settingAll", json);
                handler.setCityMap(SettingManager.getCityMap(mthis));
            }
            if ("1".equals(rsapp)) {
                String rsapp_version = (String) rs.getInfoMap().get("rsapp_version");
                // The update prompt is shown once per server version. For example, if the server
                // sends "2.1" and "2.0" was stored, "2.1" is written and the prompt is shown
                // without calling toMain. On the next launch the versions match and toMain runs.
                if (!rsapp_version.equals(DdUtil.readPreferences(mthis, "appversion"))) {
                    DdUtil.writePreferences(mthis, "appversion", rsapp_version);
                    DdUtil.showAppUpdate(mthis, rs.getInfoMap(), true);
                } else {
                    toMain();
                }
            }
            // Any rsapp value other than "1" or "0" leads to no navigation from this method.
            if ("0".equals(rsapp)) {
                toMain();

            }
        } else {
            toMain();
        }
    }

    // 进入引导页或首页
    public void toMain() {
        logoTxt.setText("读取完毕");
        Intent it = new Intent(mthis, GuideActivity.class);
        // When the isshowguide preference reads as empty, the guide screen is opened instead of
        // the POI list.
        if ("".equals(DdUtil.readPreferences(mthis, "isshowguide"))) {
            Intent guideIntent = new Intent(this, GuideActivity.class);
            startActivity(guideIntent);
            finish();
        } else {
            // New messages are fetched only when the user id is not "-1".
            if (!"-1".equals(DdUtil.getUserId(mthis))) {
                SignService.getNewMessage(mthis);
            }
            Intent it2 = new Intent(mthis, PoiListActivity.class);
            mthis.startActivity(it2);
            mthis.finish();
        }
    }


    @Override
    public void OnGetJsonError() {
        DdUtil.showTip(mthis, "对不起,网络连接超时,请稍候再试");
        // Reuses the normal reply path. If json cannot be parsed, rs is null and toMain runs.
        OnGetJson();
    }


    /**
     * 描述：读取终端标识
     */
    private void initialPrimaryKey() {
        // This is the same "taldario_signup" file the location handler is given.
        SharedPreferences settings = mthis.getSharedPreferences("taldario_signup", MODE_PRIVATE);
        // The key goes into a static field, so other classes can read it without a Context.
        Preferences.PRIMARYKEY = AndroidUtil.getPrimaryKey(mthis, settings);
    }
}
