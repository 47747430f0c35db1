/*
 * Singleton that starts location sources and hands their results to listeners on a single Android
 * message thread. Devices report through onLocationChanged and updateRealLocation, which pack the
 * data into a Bundle under an "action" key and post it to this Handler; handleMessage rebuilds a
 * MyLocation and calls the matching listener. updateRealLocation also records the result as the
 * last known location and saves it to SharedPreferences, and real-address results go into a
 * LocationCache. doLocation and onDeviceStatusChange rebuild the device list from the enabled
 * system providers.
 */
package com.taldario.android.locationa;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler's no-argument constructor binds this object to the Looper of the thread that first calls
 * instance, so that thread needs a Looper and handleMessage runs on it.
 */
@SuppressLint("HandlerLeak")
public class LocationHandler extends Handler implements MyLocationListener {
    private static LocationHandler handler = null;

    private LocationHandler() {

    }

    private Context context = null;

    /**
     * The managers are set before getPrimaryKey because it reads the telephony manager. The log
     * directory is created on external storage even when logging is off.
     */
    private LocationHandler(Context context) {
        this.context = context;
        deviceManager = new DeviceManager();
        setLocationManager((LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE));
        setTelephoneManager((TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE));
        setWifiManager((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE));
        AddressAnalysticsManager.initialHandler(this);
        preferences = context.getSharedPreferences(SHAREDPREFERENCDSNAME, Context.MODE_PRIVATE);
        primaryKey = getPrimaryKey(context);
        LOG_PATH_SDCARD_DIR = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + "location_log";
        logger = new FileLogger(LOG_PATH_SDCARD_DIR);
    }

    private LocationHandler(Context context, String shareName) {
        this.context = context;
        deviceManager = new DeviceManager();
        setLocationManager((LocationManager) this.context
                .getSystemService(Context.LOCATION_SERVICE));
        setTelephoneManager((TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE));
        setWifiManager((WifiManager) context
                .getSystemService(Context.WIFI_SERVICE));
        AddressAnalysticsManager.initialHandler(this);
        // Set before preferences are read; being static, it is shared by the whole class. Unlike
        // the other constructor, this one does not set primaryKey.
        SHAREDPREFERENCDSNAME = shareName;
        preferences = context.getSharedPreferences(SHAREDPREFERENCDSNAME, Context.MODE_PRIVATE);
        LOG_PATH_SDCARD_DIR = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + "location_log";
        logger = new FileLogger(LOG_PATH_SDCARD_DIR);
    }


    /**
     * Gates only the file output of showMessage; logCont writes to the file regardless.
     */
    private boolean needLog = false;

    public boolean isNeedLog() {
        return needLog;
    }

    public void setNeedLog(boolean needLog) {
        this.needLog = needLog;
    }

    public void logCont(String message) {
        logger.log(message);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Once an instance exists it is returned as is, and the given context is ignored.
     */
    public static LocationHandler instance(Context context) {
        if (handler == null) {
            handler = new LocationHandler(context);
        }
        return handler;
    }

    /**
     * The share name applies only if this call creates the instance, but the context is replaced
     * on every call.
     */
    public static LocationHandler instance(Context context, String sharename) {
        if (handler == null) {
            handler = new LocationHandler(context, sharename);
        }
        handler.context = context;
        return handler;
    }

    public void setSharePrefrenceName(String name) {

    }

    public static String SHAREDPREFERENCDSNAME = "taldario";

    /**
     * Static copy of lastKnownLocation, kept in step by setLastLocation and updateRealLocation.
     */
    public static MyLocation staticLastKnowLocation = null;

    private MyLocation lastKnownLocation = null;

    /**
     * Null means the next UPDATE_LOCATION message counts as the first fix.
     */
    private MyLocation lastOriginalLocation = null;


    private Monitor outputMonitor = null;
    private OnFirstGetLocationListener firstGetLocationListener = null;
    private OnGetLocationListener getLocationListener = null;
    private OnGetRealAddressListener getRealAddressListener = null;
    private OnMessageReceiveListener messageReceiveListener = null;
    private AddressAnalysticsManager manager = null;
    private DeviceManager deviceManager;

    public double defaultLatitude = -1;

    public void setDefalutLatitude(double _defaultLatitude) {
        this.defaultLatitude = _defaultLatitude;
    }

    public double defaultLongitude = -1;

    public void setDefaultLongitude(double _defaultLongitude) {
        this.defaultLongitude = _defaultLongitude;
    }


    private FileLogger logger = null;

    public Monitor getOutputMonitor() {
        return outputMonitor;
    }

    public void setOutputMonitor(Monitor outputMonitor) {
        this.outputMonitor = outputMonitor;
    }

    public MyLocation getLastOriginalLocation() {
        return lastOriginalLocation;
    }

    public void setLastOriginalLocation(MyLocation lastOriginalLocation) {
        this.lastOriginalLocation = lastOriginalLocation;
    }

    /**
     * Receives only results that have a non-blank real address and arrive while a real-address
     * listener is set.
     */
    private LocationCache locationCache = new LocationCache();
    private boolean keepUpdateLocation = false;

    private String LOG_PATH_SDCARD_DIR;

    /**
     * Clearing both last locations sends the next raw fix to the first-location listener. The keep
     * flag is applied after doLocation so it reaches the devices that call registers, but it is
     * pushed only when it differs from the current value.
     */
    public void refreshLocation(boolean keepupLocation) {
        setLastLocation(null);
        setLastOriginalLocation(null);
        doLocation();
        setKeepUpdateLocation(keepupLocation);
    }


    /**
     * Keys under which updateRealLocation saves the latest located result.
     */
    public static final String CHINAXNAME = "chinax";
    public static final String CHINAYNAME = "chinay";
    public static final String REALXNAME = "realX";
    public static final String REALYNAME = "realY";
    public static final String LOCALADDRNAME = "localaddrname";
    public static final String HASLOCATIONNAME = "hasLocation";
    public static final String LOCALCITYID = "localcityid";

    /**
     * Set only by the single-argument constructor; it stays empty when the instance is built with
     * a share name.
     */
    public static String primaryKey = "";

    /**
     * Tries the device id, then the SIM serial, then the Wi-Fi MAC, and finally the current time
     * in milliseconds. A device id of two characters or fewer moves on, while later steps accept
     * two characters, so a two-character SIM serial is returned as is. An exception at any step
     * jumps to the last check, where a value that is null or under two characters becomes the
     * timestamp.
     */
    public String getPrimaryKey(Context context) {
        String tmDevice = "";
        try {
            tmDevice = telephoneManager.getDeviceId();
            if (tmDevice == null || tmDevice.length() <= 2) {
                tmDevice = telephoneManager.getSimSerialNumber();
            }

            if (tmDevice == null || tmDevice.length() < 2) {
                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);
                tmDevice = wifiManager.getConnectionInfo().getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tmDevice == null || tmDevice.length() < 2) {
            tmDevice = System.currentTimeMillis() + "";
        }
        return tmDevice;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public void setWifiManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    public boolean isKeepUpdateLocation() {
        return keepUpdateLocation;
    }

    /**
     * Only a change of value reaches the devices; setting the same value again does nothing, even
     * for devices added since.
     */
    public void setKeepUpdateLocation(boolean keepUpdateLocation) {
        if (this.keepUpdateLocation != keepUpdateLocation) {
            this.keepUpdateLocation = keepUpdateLocation;
            List<LocationDevice> deviceList = deviceManager.getDeviceList();
            for (LocationDevice locationDevice : deviceList) {
                locationDevice.keepUpdateLocation(keepUpdateLocation);
            }
        }
    }

    /**
     * Rebuilds the device list first so it matches the currently enabled providers, then starts
     * each device and reports it through showMessage.
     */
    public void doLocation() {
        updateDevice();
        List<LocationDevice> ld = deviceManager.getDeviceList();
        for (LocationDevice locationDevice : ld) {
            locationDevice.doLocation();
            showMessage(locationDevice.getDeviceName() + "目前可用");
        }
    }

    /**
     * The outputs are independent: the file gets the message only when needLog is on, and the
     * monitor gets it whenever one is set.
     */
    public void showMessage(String message) {
        if (needLog) {
            logger.log(message);
        }

        if (outputMonitor != null) {
            outputMonitor.showMessage(message);
        }
    }


    /**
     * Every known device is disabled before the enabled providers are added back as new enabled
     * devices, so a provider that was switched off is not re-enabled here. The mobile-station
     * device is added on every rebuild, without any provider check.
     */
    private void updateDevice() {
        List<String> availableProviderName = this.locationManager
                .getProviders(true);
        this.deviceManager.disableAllDevice();

        // the passive provider is skipped
        for (String providerName : availableProviderName) {
            if (!providerName.equals(LocationManager.PASSIVE_PROVIDER)) {
                SystemLocationDevice device = new SystemLocationDevice(
                        providerName, this);
                device.setEnable(true);
                deviceManager.updateDevice(device);
            }
        }

        MobileStationLocationDevice dv = new MobileStationLocationDevice(this);
        deviceManager.updateDevice(dv);
    }

    private SharedPreferences preferences;


    public void setOnMessageReceiveListener(
            OnMessageReceiveListener nMessageReceiveListener) {
        this.messageReceiveListener = nMessageReceiveListener;
    }

    public void setOnFirstGetLocationListener(
            OnFirstGetLocationListener onFirstGetLocationListener) {
        this.firstGetLocationListener = onFirstGetLocationListener;
    }

    public void setOnGetLocationListener(
            OnGetLocationListener onGetLocationListener) {
        this.getLocationListener = onGetLocationListener;
    }

    public void setOnGetRealAddressListener(
            OnGetRealAddressListener onGetRealAddressListener) {
        this.getRealAddressListener = onGetRealAddressListener;
    }

    /**
     * Every message must carry an "action" string, as the three posting methods here supply; any
     * other action value is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        String action = msg.getData().getString("action");
        if (action.equals("UPDATE_LOCATION")) {
            double latitude = msg.getData().getDouble("latitude");
            double longitude = msg.getData().getDouble("longitude");
            int taskId = msg.getData().getInt("taskId");
            String deviceName = msg.getData().getString("deviceName");
            MyLocation location = new MyLocation();
            location.setTaskId(taskId);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setDeviceName(deviceName);
            boolean isFirst = false;

            // isFirst is read before the new location is stored, so at most one listener gets each
            // fix. The first fix after a reset goes to the first-location listener, or to the
            // ordinary listener if no first-location listener is set.
            if (this.getLastOriginalLocation() == null) {
                isFirst = true;
            }

            this.setLastOriginalLocation(location);

            if (isFirst && firstGetLocationListener != null) {
                this.firstGetLocationListener.onGetLocation(location);
            } else if (getLocationListener != null) {
                this.getLocationListener.onGetLocation(location);
            }

        } else if (action.equals("UPDATE_REAL_LOCATION")) {
            MyLocation location = new MyLocation();
            String addressName = msg.getData().getString("addressName");
            String deviceName = msg.getData().getString("deviceName");
            String city = msg.getData().getString("city");
            String province = msg.getData().getString("province");
            String district = msg.getData().getString("district");
            String street = msg.getData().getString("street");
            String realAddress = msg.getData().getString("realAddress");
            String streetNo = msg.getData().getString("streetNo");
            String reallongitude = msg.getData().getString("reallongitude");
            String reallatitude = msg.getData().getString("reallatitude");
            long generatetime = msg.getData().getLong("generatetime");

            // If a setter or a parse throws, the remaining fields stay unset, but the location is
            // still checked and may still be delivered below.
            try {
                // realAddress overwrites this value a few lines down, so realAddress is what the
                // blank check sees.
                location.setRealAddress(addressName);
                location.setDeviceName(deviceName);
                location.setLatitude(msg.getData().getDouble("latitude"));
                location.setLongitude(msg.getData().getDouble("longitude"));
                location.setTaskId(msg.getData().getInt("taskId"));
                location.setCity(city);
                location.setProvince(province);
                location.setDistrict(district);
                location.setStreet(street);
                location.setRealAddress(realAddress);
                location.setRealLongitude(Double.parseDouble(reallongitude));
                location.setRealLatitude(Double.parseDouble(reallatitude));
                location.setStreetNo(streetNo);
                location.setGenerateTime(generatetime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A blank real address ends handling with no listener call.
            if (location.getRealAddress() == null
                    || location.getRealAddress().trim().equals("")) {
                location.toString();
            } else {
                if (getRealAddressListener != null) {
                    locationCache.cacheLocation(location);
                    getRealAddressListener.onGetRealAddress(location);
                }
            }

        } else if (action.equals("GET_MESSAGE")) {
            if (messageReceiveListener != null) {
                String message = msg.getData().getString("message");
                messageReceiveListener.onMessageReceive(message);
            }
        }
    }

    private LocationManager locationManager = null;

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public void setLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public void onLocationChanged(MyLocation location) {
        updateLocation(location);
    }

    /**
     * Posting instead of calling means listeners run on the handler's thread, whatever thread the
     * device reports from; a null location posts nothing.
     */
    public synchronized void updateLocation(MyLocation location) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("action", "UPDATE_LOCATION");
        if (location != null) {
            b.putDouble("latitude", location.getLatitude());
            b.putDouble("longitude", location.getLongitude());
            b.putInt("taskId", location.getTaskId());
            b.putString("deviceName", location.getDeviceName());
            msg.setData(b);
            sendMessage(msg);
        }
    }

    /**
     * Null clears both copies. Otherwise the first location is kept by reference and later ones
     * only copy latitude and longitude into it. The object first stored, possibly one saved by
     * updateRealLocation, is therefore changed in place, and its other fields keep their old
     * values.
     */
    public void setLastLocation(MyLocation location) {

        if (location == null) {
            lastKnownLocation = null;
            staticLastKnowLocation = null;
        } else {
            if (lastKnownLocation == null) {
                lastKnownLocation = location;
            } else {
                lastKnownLocation.setLatitude(location.getLatitude());
                lastKnownLocation.setLongitude(location.getLongitude());
            }

            if (staticLastKnowLocation == null) {
                staticLastKnowLocation = location;
            } else {
                staticLastKnowLocation.setLatitude(location.getLatitude());
                staticLastKnowLocation.setLongitude(location.getLongitude());
            }
        }
    }

    /**
     * The location is recorded as last known and saved to preferences before the message is
     * posted, so both are already updated when the listener runs. Real coordinates travel as
     * strings and are parsed back in handleMessage.
     */
    public synchronized void updateRealLocation(MyLocation location) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("action", "UPDATE_REAL_LOCATION");
        if (location != null) {
            b.putDouble("latitude", location.getLatitude());
            b.putDouble("longitude", location.getLongitude());
            b.putInt("taskId", location.getTaskId());
            b.putString("deviceName", location.getDeviceName());
            b.putString("city", location.getCity());
            b.putString("province", location.getProvince());
            b.putString("district", location.getDistrict());
            b.putString("street", location.getStreet());
            b.putString("streetNo", location.getStreetNo());
            b.putString("reallongitude", location.getRealLongitude() + "");
            b.putString("reallatitude", location.getRealLatitude() + "");
            b.putString("realAddress", location.getRealAddress());
            b.putLong("generatetime", location.getGenerateTime());

            lastKnownLocation = location;
            staticLastKnowLocation = location;

            // Preference errors are printed and skipped, so the message is still posted. X keys
            // hold longitudes and Y keys hold latitudes, and commit writes synchronously.
            try {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(LOCALADDRNAME, location.getRealAddress());
                editor.putString(REALXNAME,
                        String.valueOf(location.getLongitude()));
                editor.putString(REALYNAME,
                        String.valueOf(location.getLatitude()));

                editor.putString(CHINAXNAME,
                        String.valueOf(location.getRealLongitude()));
                editor.putString(CHINAYNAME,
                        String.valueOf(location.getRealLatitude()));
                editor.putBoolean(HASLOCATIONNAME, true);

                // When a city map is set, getMapID needs a non-null city name.
                editor.putInt(LOCALCITYID, getMapID(location.getCity()));
                Log.d("LOCATIONHANLDER", "CURR:localcityid:"
                        + getMapID(location.getCity()));
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            msg.setData(b);
            sendMessage(msg);
        }
    }

    private Map<Integer, String> cityMap = null;

    public void setCityMap(Map<Integer, String> cityMap) {
        this.cityMap = cityMap;
    }

    /**
     * Returns the key of the first entry, in the map's iteration order, whose name is a prefix of
     * cityName; with {7: "Bei"}, the name "Beijing" gives 7. With no map or no match, it falls
     * back to CityManager.getCityNo.
     */
    public Integer getMapID(String cityName) {
        if (this.cityMap != null) {
            Set<Integer> keySet = this.cityMap.keySet();
            for (Integer key : keySet) {
                String value = this.cityMap.get(key);
                Log.e("lc_debug", value + "与" + cityName + " 比较");
                if (cityName.startsWith(value)) {
                    return key;
                }
            }
        }
        return CityManager.getCityNo(cityName);
    }

    /**
     * A null message posts nothing.
     */
    public void updateMessage(String message) {

        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("action", "GET_MESSAGE");
        if (message != null) {
            b.putString("message", message);
            msg.setData(b);
            sendMessage(msg);
        }

    }

    private TelephonyManager telephoneManager = null;
    private WifiManager wifiManager = null;

    public TelephonyManager getTelephoneManager() {
        return telephoneManager;
    }

    public void setTelephoneManager(TelephonyManager telephoneManager) {
        this.telephoneManager = telephoneManager;
    }

    @Override
    public void onDeviceStatusChange(String device) {
        updateDevice();
    }


    /**
     * Returns the shared object, which setLastLocation may later change in place.
     */
    public MyLocation getLastestLocation() {
        return lastKnownLocation;
    }

    /**
     * key is an Android resource id, looked up in the current context.
     */
    public String getConfigString(int key) {
        return this.context.getResources().getString(key);
    }
}
