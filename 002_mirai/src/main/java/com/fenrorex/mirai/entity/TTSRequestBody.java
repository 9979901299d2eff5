package com.fenrorex.mirai.entity;

/** The body of a speak request. */
public class TTSRequestBody {

    public String text;
    public String voiceformat;
    public String appId;
    public String gender;
}
