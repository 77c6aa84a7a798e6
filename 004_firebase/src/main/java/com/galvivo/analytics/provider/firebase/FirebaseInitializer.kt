/*
 * Registers the Firebase analytics provider with androidx.startup. After HiveCoreInitializer and
 * HiveInitializer have run, create passes this instance to HiveModuleManager.discover and touches
 * AnalyticsProviderFirebase so its Firebase instance is made at startup. The module then exposes
 * that singleton as its provider and reports versions.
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
import java.util.Properties

/**
 * Firebase Analytics provider 모듈을 app startup 시 등록합니다.
 */
class FirebaseInitializer : Initializer<FirebaseInitializer>, ProviderFirebase, AnalyticsModule {
    override fun create(context: Context) = this.apply {
        HiveModuleManager.discover(this)
        // provider object 초기화
        AnalyticsProviderFirebase
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter = AnalyticsProviderFirebase

    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            put(ModuleCheckName.hive_Analytics_Firebase, "26.6.0")
            // If the properties resource is missing or unreadable, the failure is swallowed and
            // only the module entry is returned.
            runCatching {
                val prop = Properties()
                Configuration.context.classLoader.getResourceAsStream("firebase-analytics.properties").use {
                    prop.load(it)
                }
                put(ModuleCheckName.firebase_Analytics, prop.getProperty("version"))
            }
        }
    }
}
