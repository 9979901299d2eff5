/*
 * Status codes compared against HTTP replies; 200 means success.
 */
package com.fenrorex.mirai

object MError {

    const val ERR_NONE = 200

}
