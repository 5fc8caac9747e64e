package com.beldario.appid1849.start;

/**
 * One of our apps promoted in the native ad rows. type: 0 store page of the package in link,
 * 1 link through a chooser, 2 link, 3 "show" label, 5 the all-cities app.
 */
public class AppItem {
    public String title;
    public String subtitle;
    public String link;
    /**
     * One of 0, 1, 2, 3 or 5, as listed above. For 0 the link is a package name.
     */
    public int type;
    public int icon;

    public AppItem(String title, String subtitle, String link, int type, int icon, int iconNoBackground, int color) {
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
        this.type = type;
        this.icon = icon;
    }
}
