/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

public class SynthesisData {

    public final int sessionId;
    public final Language language;
    public final String text;

    public SynthesisData(int sessionId, Language language, String text) {
        this.sessionId = sessionId;
        this.language = language;
        this.text = text;
    }
}
