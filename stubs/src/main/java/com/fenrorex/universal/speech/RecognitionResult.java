/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

public class RecognitionResult {

    public final Language language;
    public final String text;
    public final int session;
    public final boolean stream;
    public final boolean isFinal;

    public RecognitionResult(Language language, String text, int session, boolean stream, boolean isFinal) {
        this.language = language;
        this.text = text;
        this.session = session;
        this.stream = stream;
        this.isFinal = isFinal;
    }
}
