/*
 * Each public method only submits a task to the executor from getThread and returns at once. The
 * base class does the real work through putConfig, putAudio, putCancel and getResponse.
 */
package com.fenrorex.mirai.recognize

import android.content.Context

import com.fenrorex.universal.entity.language.Language

class ShortRecognize(session: Int, context: Context, language: Language) : BaseRecognize(session, context, language) {

     fun start(){
          getThread().execute {
               putConfig()
          }
     }

     fun writeAudio(audio: ByteArray){
          getThread().execute {
               putAudio(audio)
          }
     }

     fun cancel(){
          getThread().execute {
               putCancel()
          }
     }

     fun stop(){
          getThread().execute {
               getResponse()
          }
     }

}
