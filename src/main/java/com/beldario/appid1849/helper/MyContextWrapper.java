package com.beldario.appid1849.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a screen the language the user picked in the settings.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        // Only a language code is used here; no country or variant is set.
        Locale locale = new Locale(language);
        // Screens compare Locale.getDefault() with the saved language, so the default follows it.
        Locale.setDefault(locale);
        // Works on a copy, so the base context's configuration stays unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // The wrapper gets resources in the new locale. The base context keeps its own.
        return new MyContextWrapper(context.createConfigurationContext(configuration));
    }
}
