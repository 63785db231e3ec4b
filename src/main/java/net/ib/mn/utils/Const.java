/*
 * Holds app-wide constants: a client id, a maps API key, the languages offered with their locale
 * codes, a storage directory and two numeric tables. clientId and mapsApiKey are not final and can
 * be reassigned at run time; the other fields are final references.
 */
package net.ib.mn.utils;

import android.os.Environment;

import com.exodus.myloveidol.R;

import java.io.File;

public class Const{

    public static String clientId = "YOUR_CLIENT_ID";

    public static String mapsApiKey = "YOUR_GOOGLE_API_KEY";

    /**
     * Index-aligned with languageLocales: both hold 14 entries, and entry i of one belongs with
     * entry i of the other, e.g. index 2 pairs language_english with en_US. Add, remove or reorder
     * entries in both arrays together.
     */
    public static final int[] languageNameIds = {
            R.string.language_default,
            R.string.language_korean,
            R.string.language_english,
            R.string.language_chinese_cn,
            R.string.language_chinese_tw,
            R.string.language_japanese,
            R.string.language_indonesian,
            R.string.language_thai,
            R.string.language_russian,
            R.string.language_vietnamese,
            R.string.language_spanish,
            R.string.language_french,
            R.string.language_turkish,
            R.string.language_portuguese
    };

    public static final String[] languageLocales = {
            "",
            "ko_KR",
            "en_US",
            "zh_CN",
            "zh_TW",
            "ja_JP",
            "in_ID",
            "th_TH",
            "ru_RU",
            "vi_VN",
            "es_ES",
            "fr_FR",
            "tr_TR",
            "pt_BR"
    };

    /**
     * Built once when the class loads, from the external storage root plus a folder name;
     * DOWNLOAD_PATH refers to the same string.
     */
    public static final String favoriteDirPath =
            Environment.getExternalStorageDirectory() + File.separator + "Favorite Idol";
    public static final String DOWNLOAD_PATH = favoriteDirPath;

    /**
     * 31 strictly ascending values from 0 to 5,000,000, the same length as pointSteps.
     */
    public static final int[] expThresholds = {
         0,
         100,
         1000,
         2000,
         3000,
         5000,
         7000,
         10000,
         20000,
         35000,
         50000,
         65000,
         80000,
         100000,
         120000,
         150000,
         190000,
         240000,
         300000,
         400000,
         500000,
         650000,
         800000,
         1000000,
         1500000,
         2000000,
         2500000,
         3000000,
         3500000,
         4000000,
         5000000
    };

    /**
     * 31 values from 0 to 300 in steps of 10, so entry i equals i * 10.
     */
    public static final int[] pointSteps = {
        0,
        10,
        20,
        30,
        40,
        50,
        60,
        70,
        80,
        90,
        100,
        110,
        120,
        130,
        140,
        150,
        160,
        170,
        180,
        190,
        200,
        210,
        220,
        230,
        240,
        250,
        260,
        270,
        280,
        290,
        300
    };

}
