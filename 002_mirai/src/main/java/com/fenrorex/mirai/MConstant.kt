/*
 * Holds the endpoint addresses, subscription keys, ASR codec names and TTS voice genders used by
 * the mirai speech engine, and picks the key based on the device type reported by Framework.
 */
package com.fenrorex.mirai

import com.fenrorex.universal.app.Framework

object MConstant {


    /**
     * nmt
     */
    const val NMT_BASE_URL = "https://gcp.mirai-api.net/v1.0/translate"

    /**
     * tts
     */
    const val TTS_BASE_URL = "https://gcp.mirai-api.net/v1.0/speak"


    /**
     * asr
     */
    const val ASR_BASE_URL = "https://gcp.mirai-api.net/v1.0/recognize"

    /**
     * api-key
     */
    const val API_KEY_TAKUMI = "YOUR_TAKUMI_API_KEY"
    const val API_KEY_FM = "YOUR_FM_API_KEY"


    /**
     * ASR Codec
     */
    const val CODEC_LINEAR_PCM = "Linear PCM"
    const val CODEC_DCM_WB = "DCM-WB"
    const val CODEC_SPEEX = "SPEEX"

    /**
     * TTS VoiceType
     */
    const val GENDER_FEMALE = "female"
    const val GENDER_MALE = "male"


    /**
     * get mirai key
     */
    fun getKey() =
            when (Framework.getDeviceInfo()?.devType) {
                // Device type 6 selects the Takumi key. Type 8 and any other value, including a
                // null device info, fall back to the FM key.
                6 -> {
                    API_KEY_TAKUMI
                }

                8 -> {
                    API_KEY_FM
                }

                else -> {
                    API_KEY_FM
                }
            }
}
