/*
 * Decides whether the app should push the offline map purchase. isPurchaseSuggested rules it out
 * for premium users, for a device language that langHelper accepts, and for apps not marked paid
 * in Prefs. shouldShowOfflinePrompt adds a usage counter threshold or an alert marker file, which
 * hasAlertFlag looks for in the helper's folder under a name built from the app id.
 */
package com.beldario.appid1849.offlinemap;

import android.content.Context;

import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.LangHelper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Prefs;
import com.beldario.appid1849.helper.Settings;

import java.io.File;
import java.util.Locale;

public class OfflineMapAccess
{
    public boolean isPurchaseSuggested(LangHelper langHelper)
    {
        String lang = Locale.getDefault().getLanguage();

        if (Prefs.isPremium()) {
            return false;
        }

        if (langHelper.isLangDefLang(lang)) {
            return false;
        }

        if (Prefs.isAppPaid() == false) {
            return false;
        }

        if (langHelper.isLangDefLang("")) {
            return false;
        }

        return true;
    }

    public boolean shouldShowOfflinePrompt(Context context,
                                           MyPreferencesManager preferencesManager,
                                           LangHelper langHelper)
    {
        // The file check runs before the suggestion check, so the file system is touched even when
        // the answer is false.
        boolean alertFlag = hasAlertFlag(context);
        boolean purchaseSuggested = isPurchaseSuggested(langHelper);

        if (purchaseSuggested == false) {
            return false;
        }

        int counter = preferencesManager.loadIntPreferences("offline_map_show_calculate_counter");

        // With no alert file, a counter of 4 gives false and 5 gives true; an alert file alone is
        // enough once a purchase is suggested.
        if (counter >= 5 || alertFlag) {
            return true;
        }

        return false;
    }

    public boolean hasAlertFlag(Context context)
    {
        Settings settings = new Settings();
        String appid = settings.getAppId(context);

        // Without an app id no marker file name can be built, so the flag is false and no file is
        // checked.
        if (appid.isEmpty()) {
            return false;
        }

        Helper helper = new Helper(context);
        String filepath = helper.getMobotexFolder() + "alert_" + appid;
        File file = new File(filepath);

        return file.exists();
    }
}
