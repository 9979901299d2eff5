/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.player;

public interface IPlayerCallback {

    void onPlayerStarted(int sessionId);

    void onPlayerFinished(int sessionId);

    void onPlayerFailure(int sessionId, int error);
}
