/*
 * Stores the startup context in a lateinit companion field, so reading initContext before create
 * runs throws UninitializedPropertyAccessException.
 */
package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

class HiveCoreInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        initContext = context
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    companion object {
        lateinit var initContext: Context
    }
}
