/*
 * Registers the Firebase analytics provider through Jetpack App Startup. dependencies makes
 * HiveCoreInitializer and HiveInitializer run first, so the provider object can build its
 * FirebaseAnalytics instance from the core context. create registers this module with
 * HiveModuleManager and loads the provider object. The module manager can then obtain the provider
 * and version details through the overrides.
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
    override fun getVersionInfo(): Map<String, String> {
        // The module's own entry is always present. The Firebase library version is added only
        // when "firebase-analytics.properties" can be found and read; otherwise the failure is
        // caught and that entry is left out.
        return hashMapOf<String, String>().also {
            it[ModuleCheckName.hive_Analytics_Firebase] = "25.7.0"
            runCatching {
                val prop = Properties()
                Configuration.getContext()?.classLoader?.getResourceAsStream("firebase-analytics.properties").use { stream ->
                    prop.load(stream)
                }
                it[ModuleCheckName.firebase_Analytics] = prop.getProperty("version")
            }
        }
    }
    override fun create(context: Context): FirebaseInitializer {
        // Registration happens first, and the bare reference below then loads the provider object.
        HiveModuleManager.discover(this)
        // AnalyticsProviderFirebase 객체 초기화
        AnalyticsProviderFirebase
        return this
    }

    override fun getHiveModuleName(): String {
        // Uses the ProviderFirebase interface's default to settle which inherited implementation
        // applies.
        return super<ProviderFirebase>.getHiveModuleName()
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderFirebase
    }

    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf<Class<out Initializer<*>>>().also {
            it.add(HiveCoreInitializer::class.java)
            it.add(HiveInitializer::class.java)
        }
    }
}
