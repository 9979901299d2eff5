/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.speech;

public interface IRecognitionCallback {

    void onBeginSpeech();

    void onEndSpeech();

    void onVolume(int volume);

    void onResult(RecognitionResult result);

    void onFinished();

    void onError(int code);
}
