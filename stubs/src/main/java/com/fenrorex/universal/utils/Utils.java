/* Stand-in for the host app's framework: only what the engine calls. */
package com.fenrorex.universal.utils;

public class Utils {

    /** The level of 16-bit little-endian samples in decibels of their RMS (0 for silence, at most about 90). */
    public static int volumeMeasure(byte[] audio) {
        double sum = 0;
        int samples = audio.length / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((audio[2 * i] & 0xff) | (audio[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        if (samples == 0 || sum == 0) {
            return 0;
        }
        return (int) Math.max(0, 10 * Math.log10(sum / samples));
    }
}
