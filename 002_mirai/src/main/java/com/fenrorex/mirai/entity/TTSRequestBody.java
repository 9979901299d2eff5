package com.fenrorex.mirai.entity;

/** The body of a speak request. */
public class TTSRequestBody {

    private String text;
    private String voiceformat;
    private String appId;
    private String gender;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVoiceformat() {
        return voiceformat;
    }

    public void setVoiceformat(String voiceformat) {
        this.voiceformat = voiceformat;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
