/*
 * Formats millisecond timestamps as dates with a full month name, putting the day first when the
 * default locale's language is "ru" and the month first otherwise.
 */
package com.beldario.appid1849.preferences;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocaleDateFormatter {
    SimpleDateFormat dateFormat;

    public LocaleDateFormatter() {
        String language = Locale.getDefault().getLanguage();
        String pattern = language.equals("ru")? "dd MMMM yyyy": "MMMM dd yyyy";
        dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
    }
    public String formatTimestamp(long timestamp) {
        return dateFormat.format(timestamp);
    }
}
