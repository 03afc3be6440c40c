/*
 * Lists the effects; their names travel as intent extra strings.
 */
package com.calletix.android.util

object ImageEffects {
    enum class Effect { COLOR_POSITIVE, COLOR_NEGATIVE, BW_NEGATIVE }
}
