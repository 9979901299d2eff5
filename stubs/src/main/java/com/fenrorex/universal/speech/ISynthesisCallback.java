/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.speech;

public interface ISynthesisCallback {

    void onStarted(int session);

    void onPCMAudio(byte[] audio);

    void onFinished();

    void onError(int session, int code);
}
