/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.speech;

public interface ITTSAudioCallback {

    void onTTSAudio(int session, int audioType, String path);
}
