/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.entity.iso;

public class LanguageISO {

    private final int langId;
    private final String language;
    private final String voice;
    private final int gender;

    public LanguageISO(int langId, String language) {
        this(langId, language, "", 0);
    }

    public LanguageISO(int langId, String language, String voice, int gender) {
        this.langId = langId;
        this.language = language;
        this.voice = voice;
        this.gender = gender;
    }

    public int getLangId() {
        return langId;
    }

    public String getLanguage() {
        return language;
    }

    public int getGender() {
        return gender;
    }
}
