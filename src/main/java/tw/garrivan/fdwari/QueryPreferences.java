/*
 * Wraps the app's default SharedPreferences in static getter and setter pairs, one pair per key,
 * so every caller reads and writes the same store through a passed-in Context. Setters use
 * apply(), which changes the in-memory copy at once and saves to disk in the background, so a
 * getter called right after a setter already sees the new value. The messaging service writes the
 * notification fields and clears the app-server flag, and RegActivity reads the stored mobile
 * number to fill its form.
 */
package tw.garrivan.fdwari;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

public class QueryPreferences {
    /**
     * Preference keys: changing any of these strings leaves values already saved under the old key
     * unreachable through these methods.
     */
    private static final String PREF_APPSERVER_OK = "appServerOk";
    private static final String PREF_SIT_REG_OK = "SitRegOk";
    private static final String PREF_DRV_NO = "DrvNo";
    private static final String PREF_DRV_NA = "DrvNa";
    private static final String PREF_CAR_NO = "CarNo";
    private static final String PREF_SIT_NO = "SitNo";
    private static final String PREF_MOB_NO = "mobNo";
    private static final String PREF_MOB_OK = "mobok";
    private static final String PREF_IMEI_ID = "imeiid";
    private static final String PREF_IMEI_OK = "imeiok";
    private static final String NOTY_MESSAGE = "message";
    private static final String NO_AUTOFOCUS_KEY = "no_autofocus";
    private static final String NOTY_TITLE = "title";
    private static final String NOTY_URL = "url";
    private static final String NOTY_LAST_VER = "lasterVer";
    /**
     * Boolean getters return false when the key was never written, so a fresh install reports the
     * app server as not registered.
     */
    @NonNull
    public static Boolean getAppServerOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_APPSERVER_OK, false);
    }
    /**
     * putBoolean takes a primitive, so a null Boolean argument is unboxed and throws
     * NullPointerException; the other Boolean setters behave the same way.
     */
    public static void setAppServerOk(Context context, Boolean appServerOk) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_APPSERVER_OK, appServerOk)
                .apply();
    }
    @NonNull
    public static Boolean getSitRegOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_SIT_REG_OK, false);
    }
    public static void setSitRegOk(Context context, Boolean isSitRegOk) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_SIT_REG_OK, isSitRegOk)
                .apply();
    }
    /**
     * getDrvNo, getDrvNa, getCarNo and getSitNo return null, not an empty string, when nothing is
     * stored, so callers must handle null.
     */
    public static String getDrvNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DRV_NO, null);
    }
    /**
     * Passing null to putString removes the key, after which the getter returns its default again.
     */
    public static void setDrvNo(Context context, String DrvNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_DRV_NO, DrvNo)
                .apply();
    }
    public static String getDrvNa(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DRV_NA, null);
    }
    public static void setDrvNa(Context context, String DrvNa) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_DRV_NA, DrvNa)
                .apply();
    }
    public static String getCarNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_CAR_NO, null);
    }
    public static void setCarNo(Context context, String CarNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_CAR_NO, CarNo)
                .apply();
    }
    @NonNull
    public static String getSitNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SIT_NO, null);
    }
    @NonNull
    public static void setSitNo(Context context, String SitNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_SIT_NO, SitNo)
                .apply();
    }
    @NonNull
    public static Boolean getMobOk(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_MOB_OK, false);
    }
    @NonNull
    public static void setMobOk(Context context, Boolean isMobOk) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREF_MOB_OK, isMobOk)
                .apply();
    }
    /**
     * The mobile number defaults to an empty string, which RegActivity shows as an empty field on
     * first use.
     */
    @NonNull
    public static String getMobNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_MOB_NO, "");
    }
    @NonNull
    public static void setMobNo(Context context, String MobNo) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PREF_MOB_NO, MobNo)
                .apply();
    }
    /**
     * The notification getters return an empty string until a data message arrives. They also
     * return it when the last message omitted the field, because the stored null removed the key.
     */
    @NonNull
    public static String getNotyMessage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_MESSAGE, "");
    }
    @NonNull
    public static void setNotyMessage(Context context, String message) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_MESSAGE, message)
                .apply();
    }
    @NonNull
    public static String getNotyTitle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_TITLE, "");
    }
    @NonNull
    public static void setNotyTitle(Context context, String title) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_TITLE, title)
                .apply();
    }
    @NonNull
    public static String getNotyUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_URL, "");
    }
    @NonNull
    public static void setNotyUrl(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_URL, url)
                .apply();
    }
    /**
     * Stored under the key lasterVer and holds the last_ver field of the most recent data message.
     */
    @NonNull
    public static String getNotyLastVer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(NOTY_LAST_VER, "");
    }
    @NonNull
    public static void setNotyLastVer(Context context, String lastVer) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(NOTY_LAST_VER, lastVer)
                .apply();
    }

    /**
     * Reads this flag with the same false default as the other Boolean flags, and
     * setNoAutofocusKey writes it with apply() in the same way.
     */
    @NonNull
    public static Boolean getNoAutofocusKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(NO_AUTOFOCUS_KEY, false);
    }
    @NonNull
    public static void setNoAutofocusKey(Context context, Boolean isNoAutofocus) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(NO_AUTOFOCUS_KEY, isNoAutofocus)
                .apply();
    }
}
