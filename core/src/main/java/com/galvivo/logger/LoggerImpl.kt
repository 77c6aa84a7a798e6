/*
 * Writes debug and warning messages to the Android log under one fixed tag.
 */
package com.galvivo.logger

import android.util.Log

object LoggerImpl {
    private const val TAG = "galvivo"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
