/*
 * Receives session begin/end, recognized text, error codes and volume levels from BaseRecognize.
 */
package com.fenrorex.mirai.recognize

import com.fenrorex.universal.speech.RecognitionResult

interface ICallback {

    fun onSessionBegin(session: Int)

    fun onSessionEnd(session: Int)

    fun onResult(result: RecognitionResult)

    fun onError(session: Int, code: Int)

    fun onVolume(volume: Int)

}
