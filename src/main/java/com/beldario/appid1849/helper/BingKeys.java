package com.beldario.appid1849.helper;

import java.util.Random;

/**
 * Bing Maps API keys.
 */
public class BingKeys {

    private static final String key1 = "YOUR_BING_MAPS_KEY_1";
    private static final String key2 = "YOUR_BING_MAPS_KEY_2";
    private static final String key3 = "YOUR_BING_MAPS_KEY_3";

    /**
     * Order is irrelevant because keys are chosen at random.
     */
    static String[] keys = new String[] {
            key1, key2, key3
    };

    /**
     * Returns a random Bing key from the available keys.
     */
    public static String getKey() {
        // Bounds 0 and 2 are inclusive and must match the array length of three.
        return keys[randInt(0, 2)];
    }

    private static int randInt(int min, int max) {
        Random rand = new Random();
        // nextInt excludes its bound, so adding one makes max inclusive: 0..2 gives nextInt(3).
        return rand.nextInt((max - min) + 1) + min;
    }
}
