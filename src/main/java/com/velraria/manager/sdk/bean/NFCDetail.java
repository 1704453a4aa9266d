/*
 * Holds NFC details: type and model strings plus a list of technology entries, each pairing a name
 * with info text.
 */
package com.velraria.manager.sdk.bean;

import java.util.List;

public class NFCDetail {
    /**
     * Stays null until assigned, while the string fields start as empty strings.
     */
    public List<TechDetail> techSupportList;
    public String type = "";
    public String model = "";

    public static class TechDetail {
        public String techName = "";
        public String techInfo = "";

        public TechDetail(String techName, String techInfo) {
            this.techName = techName;
            this.techInfo = techInfo;
        }
    }
}
