package com.fenrorex.mirai.entity;

import java.util.List;

/** The reply to a recognize upload. */
public class ASRRespone {

    private List<SentenceInfoBean> sentenceInfo;

    public List<SentenceInfoBean> getSentenceInfo() {
        return sentenceInfo;
    }

    public static class SentenceInfoBean {

        private String utterance;

        public String getUtterance() {
            return utterance;
        }
    }
}
