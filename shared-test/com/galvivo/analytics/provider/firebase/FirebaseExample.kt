/*
 * Runs the Firebase provider once under Robolectric with the real FirebaseAnalytics and asserts
 * nothing. It sets the shared Configuration, starts the component through androidx.startup, and
 * takes the one registered AnalyticsModule and its provider. It then hands the provider an event
 * map, calls init, and drives each adapter call once so the resulting log output can be read.
 */
package com.galvivo.analytics.provider.firebase

import androidx.startup.AppInitializer
import com.galvivo.Analytics
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.module.HiveModuleManager
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The host app's part, under Robolectric: starts this part as androidx.startup does and calls the
 * provider's methods. What it prints are the provider's and Firebase's own log lines.
 */
@RunWith(RobolectricTestRunner::class)
class FirebaseExample {
    @Test
    fun run() {
        // Routes Robolectric's Log output to standard output; without it the provider's log lines
        // are not printed.
        ShadowLog.stream = System.out
        Configuration.serverId = "server-1"
        Configuration.hiveCountry = "KR"
        Configuration.appId = "com.example.game"

        AppInitializer.getInstance(RuntimeEnvironment.getApplication())
            .initializeComponent(FirebaseInitializer::class.java)
        val module = HiveModuleManager.modules.filterIsInstance<AnalyticsModule>().single()
        println("version info: ${module.getVersionInfo()}")

        val provider = module.getProviderModuleInstance()
        // Maps the SDK name "start" to "game_start" and "buy" to "buy_item"; the config is set
        // before init, the same order the tests keep.
        provider.providerJsonObject = JSONObject(
            """{"events":{"event":[{"@name":"start","@value":"game_start"},{"@name":"buy","@value":"buy_item"}]}}"""
        )
        println("init: ${provider.init("device-1", "user-1", null)}")
        provider.sendEvent("start")
        // Has no entry in the map above, so its output shows how an unmapped name is handled.
        provider.sendEvent("not_mapped")
        provider.sendEventWithAttributes("start", JSONObject("""{"customAttributes":{"level":3,"mode":"story"}}"""))
        provider.sendRevenueEvent("buy", Analytics.AnalyticsRevenue(1.99, "USD", "order-1", "gem_pack", "Gems", 1, 1.99))
        provider.sendAdRevenueEvent(Analytics.AnalyticsAdRevenue(0.02, "admob", "unit-1", "banner", "USD"))
        provider.sendStandardEvent(StandardEventType.SIGN_IN, null)
        provider.setConsent(mapOf("ad_storage" to "granted", "analytics_storage" to "denied"))
        provider.setCustomUserId("user-1")
        provider.onChangeProperty(HiveKeys.KEY_serverId.value, "server-2")
        provider.setEnableTracker(false)
        provider.trackUnder13()
    }
}
