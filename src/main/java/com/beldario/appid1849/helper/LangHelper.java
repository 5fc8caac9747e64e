package com.beldario.appid1849.helper;

/**
 * Knows the city's own language, "def_lang" of the menu JSON.
 */
public class LangHelper {
    private final MyPreferencesManager preferences;

    public LangHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
    }

    /**
     * While no language is stored, only "" matches.
     */
    public boolean isLangDefLang(String language) {
        // The match ignores case, so "EN" matches "en". A null language never matches.
        return preferences.loadStringPreferences("def_lang").equalsIgnoreCase(language);
    }
}
