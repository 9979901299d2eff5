package com.fenrorex.mirai.log

import com.fenrorex.logger.Logger

object MiLogger {

    /**
     * no - i
     */
    fun i(message: String) {
        // Overloads without an event log under the "common" event.
        i("common", message)
    }

    /**
     * with event - i
     */
    fun i(event: String, message: String) {
        // Every line carries the "engine 15" prefix and the event, e.g. i("x") logs "engine 15,
        // common, x".
        Logger.i("engine 15, $event, $message")
    }

    /**
     * no - d
     */
    fun d(message: String) {
        d("common", message)
    }

    /**
     * with event - d
     */
    fun d(event: String, message: String) {
        Logger.d("engine 15, $event, $message")
    }

    /**
     * no - w
     */
    fun w(message: String) {
        w("common", message)
    }

    /**
     * with event - w
     */
    fun w(event: String, message: String) {
        Logger.w("engine 15, $event, $message")
    }

    /**
     * no - e
     */
    fun e(message: String) {
        e("common", message)
    }

    /**
     * with event - e
     */
    fun e(event: String, message: String) {
        Logger.e("engine 15, $event, $message")
    }

    /**
     * with throwable - e
     */
    fun e(e: Throwable, message: String) {
        // This overload logs only the message, not the throwable.
        e("common", message)
    }

    /**
     * with event & throwable - e
     */
    fun e(e: Throwable, event: String, message: String) {
        // Passes the throwable on so Logger can record it with the message.
        Logger.e(e, "engine 15, $event, $message")
    }
}
