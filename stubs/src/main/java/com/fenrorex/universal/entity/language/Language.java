/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.entity.language;

import java.util.Locale;

public class Language {

    private final int id;
    private final Locale recognition;
    private final Locale synthesis;

    public Language(int id, Locale recognition, Locale synthesis) {
        this.id = id;
        this.recognition = recognition;
        this.synthesis = synthesis;
    }

    public int getId() {
        return id;
    }

    public Locale getRecognition() {
        return recognition;
    }

    public Locale getSynthesis() {
        return synthesis;
    }
}
