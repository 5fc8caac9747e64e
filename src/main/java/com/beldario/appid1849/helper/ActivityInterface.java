/*
 * Declares two activity hooks: resuming and downloading JSON data.
 */
package com.beldario.appid1849.helper;

public interface ActivityInterface {

    void onResume();

    void downloadJSON();
}
