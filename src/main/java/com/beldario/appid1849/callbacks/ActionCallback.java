package com.beldario.appid1849.callbacks;

/**
 * Single no-argument action hook; implementations decide what the action is, since no result or
 * input is passed.
 */
public interface ActionCallback {

    /**
     * Executes the requested action.
     */
    void execute();
}
