/*
 * As an androidx.startup initializer with no dependencies, it puts the context it receives into
 * Configuration.context.
 */
package com.galvivo.base

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.Configuration

class HiveInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        Configuration.context = context
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
