/*
 * Builds the query-string fragments sent with ad requests: device, network, locale and screen
 * details, the advertising ID and a random value. Nearly all state lives in public static fields
 * that act as a process-wide cache. Most are filled only while null or empty, so the first
 * successful lookup sticks until a caller clears the field. A few, such as the GPS flag,
 * orientation and network index and name, are recomputed on each call. getMobileParams and
 * getDeviceParams each fill gaps from Android system services and Build, then concatenate
 * "&key=value" pairs from the cached fields.
 */
package com.dorretec.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorretec.android.storage.PrefStore;
import com.dorretec.android.sensors.LocationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AdRequestParams {

	/**
	 * Bound to the main looper, so it can be created when the class loads on any thread and still
	 * posts to the UI thread.
	 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String sessionKey = "";
    public static String adType = "";
    public static String publisherId = "";
    public static String siteId = "";
    public static String zoneId = "";
    public static String append = "";
    public static String responseFormat = "";

    /**
     * Platform flag (2 for ad type "4", otherwise 1)
     */
    public static String platformFlag = "";
    /**
     * Ad type of the request
     */
    public static String adFormat = "";

    public static PrefStore prefs2;
    /**
     * The first entry, json, is the default response format that getDeviceParams uses while
     * responseFormat is empty.
     */
    public static String[] responseFormats2 = {"json", "xml", "html", "js"};
    /**
     * The first entry is the default video MIME type, filled in while videoMimeType is empty.
     */
    public static String[] videoMimeTypes = {"video/mp4", "video/x-ms-wmv", "video/x-flv"};
    /**
     * App name
     */
    public static String appName = "";
    /**
     * App package name
     */
    public static String appPackage = "";

    public static String videoMimeType = "";
    /**
     * Banner ID
     */
    public static String bannerId = "";
    /**
     * Ad slot ID
     */
    public static String adSlotId = "";
    public static String adIdOverride = "";
    public static String operatorNameCache = "";
    /**
     * Placement ID
     */
    public static String placementId = "";
    /**
     * Device screen width
     */
    public static String screenWidth = "";
    /**
     * Device screen height
     */
    public static String screenHeight = "";
    public static String appId = "";
    public static String appKey = "";
    public static String screenSizeQuery = "";
    public static String densityDpiCache = "";
    public static String prefs = "";
    public static String retryCount = "";
    public static String userAgent = "";
    public static String apiVersion = "";
    public static String responseFormats = "";
    /**
     * postal code of device
     */
    public static String postalCode = "";
    /**
     * latitude of device
     */
    public static String latitude = "";
    /**
     * longitude of device
     */
    public static String longitude = "";
    /**
     * Using GPS service 1: Receive location information 0: Does not receive location
     * information
     */
    public static String gpsFlag = "";
    /**
     * Device screen type
     */
    public static String screenType = "1";
    /**
     * Device Maker
     */
    public static String deviceMaker = "";
    /**
     * Device Model
     */
    public static String deviceModel = "";
    /**
     * Network type index
     */
    public static String networkIndex = "";
    /**
     * Network name
     */
    public static String networkName = "";
    public static String extraParam = "";
    /**
     * Mobile carrier's name
     */
    public static String carrierName = "";
    /**
     * Device OS
     */
    public static String osName = "Android";
    /**
     * Device OS version
     */
    public static String osVersion = "";
    /**
     * Device screen width
     */
    public static String deviceWidth = "";
    /**
     * Device screen height
     */
    public static String deviceHeight = "";
    /**
     * Screen density (dpi)
     */
    public static int densityValue = 0;
    /**
     * Device screen direction (1: Vertical, 2: Horizontal)
     */
    public static String orientation = "";
    /**
     * Operating system language
     */
    public static String deviceLanguage = "";
    /**
     * Cellular network CC
     */
    public static String mobileCountryCode = "";
    /**
     * Cellular network NC
     */
    public static String mobileNetworkCode = "";
    public static String serverUrl = "http://mtag.example";

    public static boolean logEnabled = false;

    /**
     * Sent as m_sv by getMobileParams; sdkBuild below is sent as d_sdk_v by getDeviceParams.
     */
    public static String sdkVersion = "29";

    public static String sdkBuild = "29";

    public static String cookie = "";

    public static int apiVersion2 = 1;

    /**
     * Shared with the background fetch in getAdId, which overwrites it whenever a fresh
     * advertising ID arrives.
     */
    public static String adId = "";
    public static String operatorName = "";
    public static String networkCode = "";
    public static String localeLanguage = "";
    public static String androidRelease = "";
    public static String manufacturer = "";
    public static String modelName = "";

    // device screen size query
    public static String screenSizeQueryCache = "";
    // screen density
    public static int densityDpi = 0;
    public static int retryCount2 = 0;
    public static String userAgent2 = "";
    public static String protocolVersion = "1";

    /**
     * Returns the advertising ID saved under "ad_id" right away. When Google Play services report
     * SUCCESS, it also starts a thread that fetches the current ID, saves it and sets adId, so the
     * fresh value appears only on a later call. Every failure in the lookup is swallowed and
     * leaves the previous value; with nothing saved yet the result is the current adId, initially
     * "".
     */
    public static String getAdId(Context context) {
        // A new PrefStore replaces the shared prefs2 on every call, and the background thread
        // writes through whichever store that field holds when it runs.
        prefs2 = new PrefStore(context);

        if (prefs2 != null) {

            String id = "";
            if (prefs2.contains("ad_id")) {
                id = prefs2.getString("ad_id");
                adId = id;
            }

            try {
                // The outer try covers the availability check itself; if it throws, no thread
                // starts and the cached value is returned.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    new Thread(new Runnable() {
                        public void run() {

                        	try {
								AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
								if(adInfo!=null){
	                                String id = adInfo.getId();
	                                if(prefs2!=null){
	                                    prefs2.putString("ad_id", id);
	                                }

	                                adId = id;
	                            }
							} catch (Exception e) {
							}
                           
                        }
                    }).start();
                }
            } catch (Exception e) {
            }
        }
        return adId;
    }

    public static String getAdIdParam(Context context) {
        // The leading ampersand is for appending after other parameters; getAdIdQuery omits it so
        // its result can be the first parameter. Both start a fresh fetch.
        return "&m_id=" + getAdId(context);
    }

    public static String getAdIdQuery(Context context) {
        return "m_id=" + getAdId(context);
    }

    /**
     * Get Mobile params
     *
     * @return String
     */
    public static String getMobileParams(Context ctx, String adFormats) {

        // Density is read on every call, unlike the fields below, which are looked up only while
        // empty.
        densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;
        // operator name
        if (operatorName == null || operatorName.length() <= 0) {
            // Spaces are removed and letters upper-cased, so "ab c" becomes "ABC". An empty name
            // or any exception leaves the field empty, so the next call tries again.
            try {
                TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String value = manager.getNetworkOperatorName();
                    if (value != null && value.length() > 0) {
                        operatorName = value.replaceAll(" ", "").toUpperCase();
                    }
                }
            } catch (Exception e) {
            }
        }
        // network code
        if (networkCode == null || networkCode.length() <= 0) {
            // Wi-Fi takes priority over mobile, then network type 6; with none connected or
            // connecting the code is "4". If the ConnectivityManager is null, the field stays
            // empty and is retried on the next call. Once set, the code is not refreshed, so it
            // keeps the state seen on the first successful call.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo wiMaxInfo = cm.getNetworkInfo(6);
                if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
                    networkCode = "1";
                } else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
                    networkCode = "2";
                } else if (wiMaxInfo != null && wiMaxInfo.isConnectedOrConnecting()) {
                    networkCode = "3";
                } else {
                    networkCode = "4";
                }
            }
        }
        // local language
        if (localeLanguage == null || localeLanguage.length() <= 0) {
            // These locale and Build values are read once and afterwards served from their fields.
            localeLanguage = ctx.getResources().getConfiguration().locale.getLanguage();
        }
        // android release
        if (androidRelease == null || androidRelease.length() <= 0) {
            androidRelease = android.os.Build.VERSION.RELEASE;
        }
        // manufacturer
        if (manufacturer == null || manufacturer.length() <= 0) {
            manufacturer = android.os.Build.MANUFACTURER.replaceAll(" ", "");
        }
        // model name
        if (modelName == null || modelName.length() <= 0) {
            modelName = android.os.Build.MODEL.replaceAll(" ", "");
        }
        // device screen size query
        if (screenSizeQueryCache == null || screenSizeQueryCache.length() <= 0) {
            // Built once as a ready-made fragment that carries its own keys, e.g. a 1080 by 1920
            // display gives "&m_w=1080&m_h=1920".
            Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int width = display.getWidth();
                int height = display.getHeight();
                screenSizeQueryCache = ("&m_w=" + Integer.toString(width)) + ("&m_h=" + Integer.toString(height));
            }
        }
        // m_at comes from the static adType field. An operator name that was never found is sent
        // as an empty value.
        String mobileParam =
                "&m_mc=" + operatorName + "&m_nt=" + networkCode + "&m_lang=" + localeLanguage + "&m_ver=" + androidRelease + "&m_maker=" + manufacturer + "&m_model=" + modelName + screenSizeQueryCache + "&m_d=" + densityDpi + "&m_sv=" + sdkVersion + "&m_at=" + adType;
        return mobileParam;
    }

    /**
     * Get Device params
     *
     * @return String
     */
    public static String getDeviceParams(Context ctx, String _adType) {

        densityDpi = ctx.getResources().getDisplayMetrics().densityDpi;

        // These checks only turn a null into "", so the concatenation below never prints "null"; a
        // non-empty value set by a caller is kept as is.
        if (adType == null || adType.length() <= 0) {
            adType = "";
        }
        if (sessionKey == null || sessionKey.length() <= 0) {
            sessionKey = "";
        }
        if (publisherId == null || publisherId.length() <= 0) {
            publisherId = "";
        }
        if (zoneId == null || zoneId.length() <= 0) {
            zoneId = "";
        }
        if (responseFormat == null || responseFormat.length() <= 0) {
            responseFormat = responseFormats2[0];
        }
        // Decided only while empty, so the first call's ad type fixes it ("4" gives "2", anything
        // else "1") and later calls keep it. _adType must not be null here, since equals is called
        // on it.
        if (platformFlag == null || platformFlag.length() <= 0) {
            if (_adType.equals("4")) {
                platformFlag = "2";
            } else {
                platformFlag = "1";
            }
        }
        if (adFormat == null || adFormat.length() <= 0) {
            // Likewise fixed to the ad type of the first call that finds it empty.
            adFormat = _adType;
        }
        if (videoMimeType == null || videoMimeType.length() <= 0) {
            videoMimeType = videoMimeTypes[0];
        }
        if (adIdOverride == null || adIdOverride.length() <= 0) {
            adIdOverride = "";
        }
        if (operatorNameCache == null || operatorNameCache.length() <= 0) {
            operatorNameCache = "";
        }
        if (placementId == null || placementId.length() <= 0) {
            placementId = "";
        }
        // The display size is read only when both width and height are empty. It fills both the
        // screen and device fields, so d_w/d_h and the video size below agree.
        if ((screenWidth == null || screenWidth.length() <= 0) && (screenHeight == null || screenHeight.length() <= 0)) {
            Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int width = display.getWidth();
                int height = display.getHeight();
                screenWidth = Integer.toString(width);
                screenHeight = Integer.toString(height);

                deviceWidth = Integer.toString(width);
                deviceHeight = Integer.toString(height);
            }
        }
        if (appId == null || appId.length() <= 0) {
            appId = "";
        }
        if (appKey == null || appKey.length() <= 0) {
            appKey = "";
        }
        if (screenSizeQuery == null || screenSizeQuery.length() <= 0) {
            screenSizeQuery = "";
        }
        // location
        String value = getPref(ctx, "Loaction", "Loaction");
        if (value != null && "1".equals(value)) {
            if (postalCode == null || postalCode.length() <= 0) {
                postalCode = LocationHelper.postalCode;
            }
            if (latitude == null || latitude.length() <= 0) {
                latitude = LocationHelper.latitude;
            }
            if (longitude == null || longitude.length() <= 0) {
                longitude = LocationHelper.longitude;
            }
            // Unlike the coordinates, the flag is set on every call, so clearing the preference
            // switches it to "0" at once.
            gpsFlag = "1";
        } else {
            gpsFlag = "0";
        }
        if (screenType == null || screenType.length() <= 0) {
            screenType = "1";
        }
        if (deviceMaker == null || deviceMaker.length() <= 0) {
            deviceMaker = android.os.Build.MANUFACTURER.replaceAll(" ", "");
        }
        if (deviceModel == null || deviceModel.length() <= 0) {
            deviceModel = android.os.Build.MODEL.replaceAll(" ", "");
        }
        // Network index and name are set only for a connected or connecting network and are not
        // cleared otherwise, so with neither up the values from an earlier call remain. Wi-Fi is
        // checked first and mobile second, so when both are up the mobile result wins.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo.State wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() : null;
            if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                networkIndex = "2";
                networkName = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getTypeName();
            }
            try {
                // If there is no mobile NetworkInfo, this line throws inside the try, and any
                // Wi-Fi values set above are kept.
                NetworkInfo.State mobileState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                if (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING) {
                    // The mobile index comes from getNetworkTypeCode ("4", "5", "6" or "0"), while
                    // Wi-Fi uses "2" above.
                    networkIndex = getNetworkTypeCode(ctx);
                    networkName = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtypeName();
                }
            } catch (Exception e) {
            }
        }
        // Same lookup and normalization as operatorName in getMobileParams, but cached in its own
        // field.
        if (carrierName == null || carrierName.length() <= 0) {
            try {
                TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String value2 = manager.getNetworkOperatorName();
                    if (value2 != null && value2.length() > 0) {
                        carrierName = value2.replaceAll(" ", "").toUpperCase();
                    }
                }
            } catch (Exception e) {
            }
        }
        if (deviceLanguage == null || deviceLanguage.length() <= 0) {
            deviceLanguage = ctx.getResources().getConfiguration().locale.getLanguage();
        }
        if (osVersion == null || osVersion.length() <= 0) {
            osVersion = android.os.Build.VERSION.RELEASE;
        }
        if (mobileCountryCode == null || mobileCountryCode.length() <= 0) {
            // The MCC is the first three digits of the SIM operator, the MNC the rest (two or three). E.g.
            // "45005" gives "450" and "05". An empty or short operator string yields "".
            mobileCountryCode = getSimOperatorPart(ctx, 1);
        }
        if (mobileNetworkCode == null || mobileNetworkCode.length() <= 0) {
            mobileNetworkCode = getSimOperatorPart(ctx, 0);
        }
        // Captured only while still zero, so d_densty keeps the first density read.
        if (densityValue == 0) {
            densityValue = ctx.getResources().getDisplayMetrics().densityDpi;
        }
        // Recomputed on every call, so a rotation shows up in d_orientation on the next request.
        orientation = getOrientationCode(ctx);
        String dParam = "";
        // Only ad type "4" adds a video width and height, taken from the screen size above.
        if ("4".equals(_adType)) {
            dParam += ("&i_video_w=" + screenWidth) + ("&i_video_h=" + screenHeight);
        }

        String deviceParam = "";
        // Every value comes from the fields above, so a field that never got a value is sent as an
        // empty parameter, e.g. "&d_carrier=".
        deviceParam += "&i_response_format=" + responseFormat + dParam + "&d_screen=" + screenType + "&d_maker=" + deviceMaker + "&d_model=" + deviceModel + "&d_network_index=" + networkIndex + "&d_network=" + networkName + "&d_carrier=" + carrierName + "&d_os=" + osName + "&d_osv=" + osVersion + "&d_w=" + deviceWidth + "&d_h=" + deviceHeight + "&d_densty=" + densityValue + "&d_orientation=" + orientation + "&d_language=" + deviceLanguage + "&d_mcc=" + mobileCountryCode + "&d_mnc=" + mobileNetworkCode + "&d_sdk_v=" + sdkBuild + "&u_gps_flag=" + gpsFlag;
        // trim strips only surrounding whitespace; the result keeps its leading ampersand, ready
        // to append to a query.
        return deviceParam.trim();
    }

    /**
     * Get random param
     *
     * @return String
     */
    public static String getRandomParam() {
        Random random = new Random();
        // A fresh Random is made on each call. The value is any int and may be negative, e.g.
        // "&na=-42".
        String randomParam = "&na=" + Integer.toString(random.nextInt());
        
        return randomParam;
    }

    /**
     * @param context
     * @param opt
     * @return String
     */
    public static String getSimOperatorPart(Context context, int opt) {
        // opt 0 : mnc, opt 1 : mcc
        try {
            // A missing telephony service or a null operator string also ends in the catch and
            // yields "". An opt other than 0 or 1 returns "" directly.
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperator = telManager.getSimOperator();
            if (opt == 1) {
                return simOperator.substring(0, 3);
            } else if (opt == 0) {
                return simOperator.substring(3);
            } else {
                return ("");
            }
        } catch (Exception e) {
            return ("");
        }
    }

    public static String getPref(Context context, String nameString, String value) {
        // Reads from the private preferences file named nameString and returns "" when the key is
        // absent.
        SharedPreferences userInfo = context.getSharedPreferences(nameString, Context.MODE_PRIVATE);
        return userInfo.getString(value, "");
    }

    public static void setPref(Context context, String nameString, String key, String value) {
        SharedPreferences userInfo = context.getSharedPreferences(nameString, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userInfo.edit();
        edit.putString(key, value);
        // commit writes synchronously, so the caller waits until the value is stored.
        edit.commit();
    }

    /**
     * Network type to code
     *
     * @param context
     * @return String
     */
    public static String getNetworkTypeCode(Context context) {

        int index;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // If the service is unavailable or the call throws, the result is "0" rather than an
            // exception.
            index = telephonyManager.getNetworkType();
        } catch (Exception e) {
            return ("0");
        }

        // GPRS, EDGE, 1xRTT, CDMA and iDEN give "4"; the EVDO, UMTS, eHRPD and HSPA types give
        // "5"; LTE gives "6"; every other type, including unknown, gives "0".
        switch (index) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "4";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "5";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "6";
            default:
                return "0";
        }

    }

    /**
     * Gets the display rotation
     *
     * @param ctx
     * @return String
     */
    public static String getOrientationCode(Context ctx) {
        // ROTATION_90 and ROTATION_270 map to "2"; ROTATION_0, ROTATION_180 and any other value
        // map to "1".
        int rotation = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();

        switch (rotation) {
            case Surface.ROTATION_90:
                return ("2");
            case Surface.ROTATION_180:
                return "1";
            case Surface.ROTATION_270:
                return ("2");
            case Surface.ROTATION_0:
            default:
                return ("1");
        }
    }

    /**
     * Converts "HH:mm:ss" text to seconds. It parses both the text and "00:00:00" with the same
     * format and subtracts, so the default time zone cancels out; "01:02:03" gives 3723. The
     * parser is lenient, so "00:90:00" gives 5400 rather than an error. Blank or unparsable input
     * returns -1, and time must not be null.
     */
    public static long timeToSeconds(String time) {
        if ("".equals(time.trim()))
            return -1;

        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

        Date date1;
        Date date2;
        try {
            date1 = format.parse("00:00:00");
            date2 = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }

        // Dividing by 1000 turns the millisecond difference into whole seconds.
        long diff = (date2.getTime() - date1.getTime()) / 1000;
        return diff;
    }


    /**
     * Set application information
     *
     * @param context
     * @param packageName
     * @param name
     */
    public static void setAppInfo(Context context, String packageName, String name) {
        // Only stores the two strings in static fields for later readers.
        appPackage = packageName;
        appName = name;
    }


}
