package com.beldario.appid1849.callbacks;

/**
 * Delivers a code and its name together as one pair, in that argument order.
 */
public interface PairCallback {

    /**
     * Fired when a pair of values is available.
     */
    void onPairReceived(String code, String name);
}
