/*
 * Wraps the settings object from the backend's reply and reads each field each time its getter
 * runs. Text goes through text, numbers through optInt and flags through optBoolean. Some flag
 * getters use keys without the "is" prefix: isCheckIp reads "checkIp", while ApplicationHelper
 * stores the value as "isCheckIp".
 */
package dev.dev7.example.model;

import org.json.JSONObject;

/**
 * The app's settings as the backend sends them. A missing text is null, a missing number 0 and a
 * missing flag false.
 */
public class AppSetting {

    /**
     * Kept as given, so later changes to the object show through the getters.
     */
    private final JSONObject json;

    public AppSetting(JSONObject json) {
        this.json = json;
    }

    private String text(String name) {
        // isNull is true both for a missing key and for JSON null, so both give null; otherwise
        // optString turns a number such as 21 into "21".
        return json.isNull(name) ? null : json.optString(name);
    }

    public String getAppId() {
        return text("appId");
    }

    public String getInterAC() {
        return text("interAC");
    }

    public String getInterAD() {
        return text("interAD");
    }

    public String getInterSP() {
        return text("interSP");
    }

    public String getInterPreOne() {
        return text("interPreOne");
    }

    public String getInterPreTwo() {
        return text("interPreTwo");
    }

    public String getBanner() {
        return text("banner");
    }

    public String getShareUi() {
        return text("shareUi");
    }

    public String getStoreVersion() {
        return text("storeVersion");
    }

    public String getUrl() {
        return text("url");
    }

    public String getServerApiRoute() {
        return text("serverApiRoute");
    }

    public int getResponseTimeOut() {
        // optInt also parses numeric text, so "5000" gives 5000; any other value gives 0.
        return json.optInt("responseTimeOut");
    }

    public int getRetryNumber() {
        return json.optInt("retryNumber");
    }

    public int getSplashTimeOut() {
        return json.optInt("splashTimeOut");
    }

    public boolean isCheckIp() {
        return json.optBoolean("checkIp");
    }

    public boolean isAdmobActive() {
        return json.optBoolean("admobActive");
    }

    public boolean isSplashActive() {
        return json.optBoolean("splashActive");
    }

    public boolean isUpdateForce() {
        return json.optBoolean("updateForce");
    }

    public boolean isLogAllowed() {
        return json.optBoolean("logAllowed");
    }

    public boolean isAdServerAllowed() {
        return json.optBoolean("adServerAllowed");
    }
}
