/*
 * Callback contract for hosts that can reload their left menu and action bar title.
 */
package com.beldario.appid1849.helper;

public interface SubInterface {
    void loadLeftMenu();

    void setActionBarTitle();
}
