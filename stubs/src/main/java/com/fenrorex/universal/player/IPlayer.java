/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.player;

public interface IPlayer {

    void callback(IPlayerCallback callback);

    void startPlay();

    void writeAudio(AudioData data);

    void stopPlay();

    void cleanPlay();

    void destroy();
}
