/* Stand-in for the host app's framework (com.fenrorex.universal), which loads the engine: only what the engine calls. */
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

public class RecognitionResult {

    private final Language language;
    private final String text;
    private final int session;
    private final boolean stream;
    private final boolean isFinal;

    public RecognitionResult(Language language, String text, int session, boolean stream, boolean isFinal) {
        this.language = language;
        this.text = text;
        this.session = session;
        this.stream = stream;
        this.isFinal = isFinal;
    }

    public String getText() {
        return text;
    }

    public int getSession() {
        return session;
    }
}
