/*
 * Writes debug-level Logcat messages under a fixed tag unless a tag is given.
 */
package com.calletix.android.logging

import android.util.Log

object AppLog {
    private const val TAG = "Calletix"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }

    /**
     * A call with just two plain strings binds to the tag overload instead.
     */
    fun log(format: String, vararg args: Any?) {
        Log.d(TAG, String.format(format, *args))
    }
}
