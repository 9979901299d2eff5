/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.speech;

public interface ISynthesis {

    ISynthesis callback(ISynthesisCallback callback);

    ISynthesis ttsAudioCallback(ITTSAudioCallback callback);

    ISynthesis autoPlay(boolean autoPlay);

    ISynthesis autoCleanPlay(boolean clean);

    boolean startSynthesis(SynthesisData data);

    boolean putSynthesis(SynthesisData data);

    void stopSynthesis();

    void destroy();
}
