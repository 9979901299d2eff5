/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.player;

public class AudioData {

    public final int session;
    public final byte[] audio;

    public AudioData(int session, byte[] audio) {
        this.session = session;
        this.audio = audio;
    }
}
