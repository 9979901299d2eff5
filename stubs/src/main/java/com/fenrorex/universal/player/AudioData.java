/* Stand-in for the host app's framework (com.fenrorex.universal), which loads the engine: only what the engine calls. */
package com.fenrorex.universal.player;

public class AudioData {

    private final int session;
    private final byte[] audio;

    public AudioData(int session, byte[] audio) {
        this.session = session;
        this.audio = audio;
    }

    public int getSession() {
        return session;
    }

    public byte[] getAudio() {
        return audio;
    }
}
