/*
 * Chooses the speech service endpoints and subscription key from Framework.deviceInfo.devType at
 * each read, since every member is a getter rather than a stored value. The URL constants are
 * private and can only be reached through these getters, while the gender and codec constants are
 * public; CODEC_LINEAR_PCM is the one BaseRecognize sends.
 */
package com.fenrorex.mirai

import com.fenrorex.universal.app.Framework

object MConstant {

    private const val NMT_BASE_URL = "https://s-gcp.mirai-api.net/v1.0/translate"
    private const val TTS_BASE_URL = "https://s-gcp.mirai-api.net/v1.0/speak"
    private const val ASR_BASE_URL = "https://s-gcp.mirai-api.net/v1.0/recognize"

    /**翻译地址*/
    private const val FM_NMT_BASE_URL = "https://s-gcp.mirai-api.net/v1.0/translate"
    /**合成地址*/
    private const val FM_TTS_BASE_URL = "https://s-gcp.mirai-api.net/v1.0/speak"
    /**识别地址*/
    private const val FM_ASR_BASE_URL = "https://s-gcp.mirai-api.net/v1.0/recognize"

    const val GENDER_MALE = "male"
    const val GENDER_FEMALE = "female"

    const val CODEC_LINEAR_PCM = "Linear PCM"
    const val CODEC_DCM_WB = "DCM-WB"
    const val CODEC_SPEEX = "SPEEX"

    /**
     * 获取合成地址
     */
    val synthesisUrl: String
        get() = when (Framework.deviceInfo?.devType) {
            // devType 8 and 6 both select the FM_ constant. Any other value, and a null deviceInfo
            // (the ?. chain yields null), falls to the else branch.
            8-> {
                FM_TTS_BASE_URL
            }
            6-> {
                FM_TTS_BASE_URL
            }
            else -> {
                TTS_BASE_URL
            }
        }
    /**
     * 获取翻译地址
     */
    val translateUrl: String
        get() = when (Framework.deviceInfo?.devType) {
            8-> {
                FM_NMT_BASE_URL
            }
            6-> {
                FM_NMT_BASE_URL
            }
            else -> {
                NMT_BASE_URL
            }
        }
    /**
     * 获取识别地址
     */
    val recognizeUrl: String
        get() = when (Framework.deviceInfo?.devType) {
            8-> {
                FM_ASR_BASE_URL
            }
            6-> {
                FM_ASR_BASE_URL
            }
            else -> {
                ASR_BASE_URL
            }
        }

    /**
     * 获取订阅密钥
     */
    val key: String
        get() = when (Framework.deviceInfo?.devType) {
            // Unlike the URL getters, here only devType 6 gets its own key, while 8 shares the
            // else branch's key.
            8-> {
                "YOUR_SUBSCRIPTION_KEY"
            }
            6-> {
                "YOUR_FM_SUBSCRIPTION_KEY"
            }
            else -> {
                "YOUR_SUBSCRIPTION_KEY"
            }
        }

}
