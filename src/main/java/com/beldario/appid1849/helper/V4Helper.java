/*
 * Decides whether a map counts as V4, either by a numeric id of at most 250 or by a turn_costs
 * file inside its routing folder.
 */
package com.beldario.appid1849.helper;

import java.io.File;

public class V4Helper {
    private static final int V4_ID_LIMIT = 250;

    public static boolean isMapMustV4(String id) {
        int idInt = appIdStrToInt(id);
        // Unparseable ids become -1 and fail; "250" gives true and "251" gives false.
        return idInt != -1 && idInt <= V4_ID_LIMIT;
    }

    public static boolean isV4Map(String vectorMapId, String patchMapFolder) {
        // The folder is concatenated with no separator, so patchMapFolder must end with one.
        File file = new File(patchMapFolder + "offlineMap" + vectorMapId + "-gh/turn_costs");
        if (file.exists()) {
            return true;
        }
        return false;
    }

    private static int appIdStrToInt(String id) {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            return -1;
        }
    }
}
