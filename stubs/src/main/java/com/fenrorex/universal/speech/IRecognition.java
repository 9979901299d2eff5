/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.speech;

import com.fenrorex.universal.entity.language.Language;

public interface IRecognition {

    IRecognition callback(IRecognitionCallback callback);

    IRecognition languageSwitcher(Language language);

    default IRecognition audioSourceBy(int source) {
        return this;
    }

    void startRecognition(int mode, Language language);

    void stopRecognition();

    int getRecognitionMode();

    boolean isRecognition();

    void writeShortAudio(int state, int session, byte[] audio);

    void writeStreamAudio(byte[] audio);

    void writeFileAudio(int session, String audioFile);

    void destroy();
}
