/*
 * Registers this module with HiveModuleManager at app startup through androidx.startup and hands
 * out the AnalyticsProviderFirebase object as the analytics provider. Startup runs it after
 * HiveCoreInitializer and HiveInitializer. It also reports module versions, reading the Firebase
 * Analytics version from a classpath properties file.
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
import java.util.Properties

class FirebaseInitializer : Initializer<FirebaseInitializer>, ProviderFirebase, AnalyticsModule {
    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderFirebase
    }

    override fun create(context: Context): FirebaseInitializer  {
        HiveModuleManager.discover(this)
        // Firebase provider 객체를 미리 초기화
        AnalyticsProviderFirebase
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getVersionInfo(): Map<String, String> {
        val mutableMap = HashMap<String, String>()
        mutableMap[ModuleCheckName.hive_Analytics_Firebase] = "25.8.1"

        // If the properties file is missing or unreadable, the failure is swallowed and the map
        // keeps only this module's own entry.
        kotlin.runCatching {
            val properties = Properties().apply { 
                Configuration.context.classLoader.getResourceAsStream("firebase-analytics.properties").use { load(it) } }
            mutableMap[ModuleCheckName.firebase_Analytics] = properties.getProperty("version")
        }

        return mutableMap
    }

}
