package com.fenrorex.mirai.entity;

import java.util.List;

/** The reply to a recognize upload. */
public class ASRRespone {

    public List<SentenceInfoBean> sentenceInfo;

    public static class SentenceInfoBean {

        public String utterance;
    }
}
