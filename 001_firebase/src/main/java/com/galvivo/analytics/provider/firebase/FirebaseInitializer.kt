/*
 * Registers this module with HiveModuleManager at app startup, forces creation of the Firebase
 * provider singleton, and reports version information. dependencies makes the core and base
 * initializers run before create. getProviderModuleInstance hands out that same singleton.
 */
package com.galvivo.analytics.provider.firebase

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderFirebase

import java.util.HashMap

class FirebaseInitializer : Initializer<FirebaseInitializer>, ProviderFirebase, AnalyticsModule {
    override fun create(context: Context): FirebaseInitializer {
        HiveModuleManager.discover(this)
        // 싱글톤 객체 초기화
        AnalyticsProviderFirebase
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java, HiveInitializer::class.java
        )
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderFirebase
    }

    override fun getVersionInfo(): Map<String, String> {
        val versionInfo = HashMap<String, String>()
        versionInfo[ModuleCheckName.hive_Analytics_Firebase] = "23.3.0"
        // Any failure while loading the properties resource is swallowed, leaving only the
        // module's own version entry in the map.
        runCatching {
            val prop = java.util.Properties()
            Configuration.getContext().classLoader.getResourceAsStream("firebase-analytics.properties").use { prop.load(it) }
            versionInfo[ModuleCheckName.firebase_Analytics] = prop.getProperty("version")
        }
        return versionInfo
    }
}
