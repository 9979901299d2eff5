/*
 * Holds three string settings, userLog, appId and codec, in private fields with one getter and one
 * setter each; a field stays null until its setter runs, and no setter checks its value.
 */
package com.fenrorex.mirai.entity;

/** The recognition config, the first part of a recognize upload. */
public class ASRParameter {

    private String userLog;
    private String appId;
    private String codec;

    public String getUserLog() {
        return userLog;
    }

    public void setUserLog(String userLog) {
        this.userLog = userLog;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }
}
