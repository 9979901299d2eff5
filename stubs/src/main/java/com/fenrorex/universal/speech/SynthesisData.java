/* Stand-in for the host app's framework (com.fenrorex.universal), which loads the engine: only what the engine calls. */
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

public class SynthesisData {

    private final int sessionId;
    private final Language language;
    private final String text;

    public SynthesisData(int sessionId, Language language, String text) {
        this.sessionId = sessionId;
        this.language = language;
        this.text = text;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Language getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }
}
