/*
 * Static facade over PrefsIoUtil that keeps each app setting under a fixed string key: purchase
 * and premium state, route and unit choices, consent and ad-personalisation flags, a saved price
 * and id, and map border strings. Each getter reads the default SharedPreferences on every call
 * with no caching, and each setter writes one key, so values persist across launches. A key must
 * always be read with the type it was written with, because SharedPreferences throws
 * ClassCastException on a mismatch. For example, IS_APP_PAID holds a String while IS_PREMIUM_PREF
 * holds an int.
 */
package com.beldario.appid1849.helper;

public class Prefs {


    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";
    private static final String TAILOR_ADS_PREF = "tailor_ads_pref";
    private static final String TAILOR_ADS_STATUS_PREF = "tailor_ads_status_pref";
    private final static String UUID_PREF = "uuid_pref";
    private static final String PRICE_PREF = "price_pref";
    private static final String IS_APP_PAID = "is_offline_map_paid";
    private static final String ROUTE_TYPE_PREF = "route_type";
    private static final String IS_MILES = "is_miles";
    private static final String IS_PREMIUM_PREF = "offline_map_access";
    private static final String ADMOB_BANNER_PREF = "admob_number_banner";
    private static final String IS_TURN_ENABLED = "is_turn_enabled";
    private static final String BOTTOM_BORDER = "map_border_bottom";
    private static final String LEFT_BORDER = "map_border_left";
    private static final String RIGHT_BORDER = "map_border_right";
    private static final String TOP_BORDER = "map_border_top";

    /**
     * Returns the raw stored string, which is "0" when the key was never set; isAppPaid interprets
     * it.
     */
    public static String isAppPaidString() {
        String isAppPaid = PrefsIoUtil.getString(IS_APP_PAID, "0");
        return isAppPaid;
    }

    public static boolean isAppPaid() {
        // Any stored value other than "0" counts as paid, so "1" or "yes" gives true. An absent
        // key falls back to "0" and gives false.
        boolean isPaid = !PrefsIoUtil.getString(IS_APP_PAID, "0").equals("0");
        return isPaid;
    }

    /**
     * true stores the foot route type; false is the other type and is also the default on read.
     */
    public static void setRouteType(boolean isFoot) {
        PrefsIoUtil.setBoolean(ROUTE_TYPE_PREF, isFoot);
    }

    public static boolean isRoteTypeFoot() {
        return PrefsIoUtil.getBoolean(ROUTE_TYPE_PREF, false);
    }

    public static boolean isMiles() {
        return PrefsIoUtil.getBoolean(IS_MILES, false);
    }

    public static void setIsMiles(boolean value) {
        PrefsIoUtil.setBoolean(IS_MILES, value);
    }

    public static void savePrice(String price) {
        PrefsIoUtil.setString(PRICE_PREF, price);
    }

    public static String getPrice() {
        String price = PrefsIoUtil.getString(PRICE_PREF, "");
        return price;
    }

    public static String getUUID() {
        String uuid = PrefsIoUtil.getString(UUID_PREF, "");
        return uuid;
    }

    public static void setUUID(String uuid) {
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }


    public static String getAdmobBanner() {
        String banner = PrefsIoUtil.getString(ADMOB_BANNER_PREF, "");
        return banner;
    }

    /**
     * The primitive lookup is autoboxed, so the returned Boolean is never null.
     */
    public static Boolean isTurnEnabled() {
        return PrefsIoUtil.getBoolean(IS_TURN_ENABLED, false);
    }

    public static void setIsTurnEnabled(boolean enabled) {
        PrefsIoUtil.setBoolean(IS_TURN_ENABLED, enabled);
    }

    /**
     * Borders are stored as strings, and an unset border reads as the empty string, so callers
     * that parse a number must handle that case.
     */
    public static String getLeftBorder() {
        return PrefsIoUtil.getString(LEFT_BORDER, "");
    }

    public static String getBottomBorder() {
        return PrefsIoUtil.getString(BOTTOM_BORDER, "");
    }

    public static String getRightBorder() {
        return PrefsIoUtil.getString(RIGHT_BORDER, "");
    }

    public static String getTopBorder() {
        return PrefsIoUtil.getString(TOP_BORDER, "");
    }

    /**
     * Stored as an int. isPremium treats only exactly 1 as premium, so 2 or -1 read back as false.
     * The value is independent of isAppPaid, which uses another key of another type.
     */
    public static void setPremium(int premium) {
        PrefsIoUtil.setInt(IS_PREMIUM_PREF, premium);
    }

    public static boolean isPremium() {
        return PrefsIoUtil.getInt(IS_PREMIUM_PREF, 0) == 1;
    }

    public static boolean isCanSendAnalytics() {
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }

    public static void setCanUserSendAnalytics(boolean isEnabled) {
        PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, isEnabled);
    }

    /**
     * The consent status is an int that defaults to 0. It is stored apart from the boolean read by
     * isCanSendAnalytics, and setting one does not change the other.
     */
    public static int getAnalyticsConsentStatus() {
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, 0);
    }

    public static void setAnalyticsConsentStatus(int status) {
        PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, status);
    }

    public static void setTailorAdsStatus(int status) {
        PrefsIoUtil.setInt(TAILOR_ADS_STATUS_PREF, status);
    }

    /**
     * As with the analytics pair, this status int and the isTailorAds boolean live under separate
     * keys, and this class does not keep them in step.
     */
    public static int getTailorAdsStatus() {
        return PrefsIoUtil.getInt(TAILOR_ADS_STATUS_PREF, 0);
    }

    public static boolean isTailorAds() {
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean isEnabled) {
        PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, isEnabled);
    }
}
