/*
 * Tests the Firebase provider against a Mockito mock of FirebaseAnalytics whose static getInstance
 * is stubbed for each test. ProviderSetup starts the part through androidx.startup, gives the
 * provider a config, enables and inits it, then clears the mock so each test sees only its own
 * calls; logged reads the parameters of one logEvent call. ProviderTestBase holds checks shared by
 * every module version, with the expected version passed in by subclasses. ParamProviderTestBase
 * adds checks on default parameters, typed attributes and the tracker switch.
 */
package com.galvivo.analytics.provider.firebase

import android.content.Intent
import android.os.Bundle
import androidx.startup.AppInitializer
import com.galvivo.Analytics
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.MockedStatic
import org.mockito.Mockito.clearInvocations
import org.mockito.Mockito.inOrder
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The provider object keeps the FirebaseAnalytics that it gets first, so every test shares it. */
val firebase: FirebaseAnalytics = mock(FirebaseAnalytics::class.java)

/** Array form, with a repeated name, a blank value and entries without a value or a name. */
const val CONFIG = """{"events":{"event":[{"@name":"start","@value":" game_start "},
    {"@name":"buy","@value":"old_item"},{"@name":"buy","@value":"buy_item"},
    {"@name":"blank","@value":" "},{"@name":"noValue"},{"@value":"no_name"}]}}"""

/** Starts the part as the app does, hands the provider its config once, and inits it. */
@RunWith(RobolectricTestRunner::class)
abstract class ProviderSetup(private val config: String = CONFIG) {
    private lateinit var statics: MockedStatic<FirebaseAnalytics>
    lateinit var provider: AnalyticsProviderAdapter

    @Before
    fun start() {
        statics = mockStatic(FirebaseAnalytics::class.java)
        // While this static mock is open, every getInstance call inside the provider returns the
        // shared mock.
        statics.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(firebase)
        Configuration.serverId = "server-1"
        Configuration.hiveCountry = "KR"
        Configuration.appId = "app-1"
        AppInitializer.getInstance(RuntimeEnvironment.getApplication())
            .initializeComponent(FirebaseInitializer::class.java)
        provider = HiveModuleManager.modules.filterIsInstance<AnalyticsModule>().single().getProviderModuleInstance()
        provider.providerJsonObject = JSONObject(config)
        // A previous test may have left the shared provider disabled, which would suppress every
        // send.
        provider.setEnableTracker(true)
        provider.init("device-1", "user-1", null)
        // Drops the calls made by init so verifications count only what the test itself does.
        clearInvocations(firebase)
    }

    @After
    fun stop() = statics.close()

    fun Bundle.toMap() = keySet().associateWith { get(it) }

    /** The parameters of the one event logged under this name. */
    fun logged(name: String): Map<String, Any?>? {
        val params = ArgumentCaptor.forClass(Bundle::class.java)
        // Fails unless exactly one logEvent with this name was made; a null result means the event
        // went out with no Bundle.
        verify(firebase).logEvent(eq(name), params.capture())
        return params.value?.toMap()
    }
}

class SingleEventConfigTest : ProviderSetup("""{"events":{"event":{"@name":"start","@value":"game_start"}}}""") {
    @Test
    fun singleEventObjectIsMapped() {
        provider.sendEvent("start")
        // The config's events entry may be a single object instead of an array and still maps.
        assertNull(logged("game_start"))
    }
}

/** What every part does alike. */
abstract class ProviderTestBase(private val moduleVersion: String) : ProviderSetup() {
    val revenue = Analytics.AnalyticsRevenue(1.5, "USD", "order-1", "gem", null, 2, 3.0)
    val adRevenue = Analytics.AnalyticsAdRevenue(0.25, "admob", "unit-1", "banner", "USD")

    @Test
    fun startRegistersModuleWithVersionInfo() {
        // The adapter handed out by the module is the AnalyticsProviderFirebase object itself.
        assertSame(AnalyticsProviderFirebase, provider)
        val module = HiveModuleManager.modules.single() as AnalyticsModule
        assertEquals(
            mapOf(ModuleCheckName.hive_Analytics_Firebase to moduleVersion, ModuleCheckName.firebase_Analytics to "22.1.0"),
            module.getVersionInfo()
        )
    }

    @Test
    fun initTurnsCollectionOn() {
        assertTrue(provider.init("device-1", "user-1", null))
        verify(firebase).setAnalyticsCollectionEnabled(true)
    }

    @Test
    fun sendEventLogsLastMappedNameTrimmed() {
        provider.sendEvent("start")
        provider.sendEvent("buy")
        assertNull(logged("game_start"))
        assertNull(logged("buy_item"))
    }

    @Test
    fun unmappedIncompleteOrDisabledEventsSendNothing() {
        // A name not in the config, a blank value, a missing value and a missing name each send
        // nothing.
        listOf("unknown", "blank", "noValue", "no_name").forEach { provider.sendEvent(it) }
        // Once disabled, plain, revenue and ad revenue events are all dropped.
        provider.setEnableTracker(false)
        provider.sendEvent("start")
        provider.sendRevenueEvent("buy", revenue)
        provider.sendAdRevenueEvent(adRevenue)
        verify(firebase, never()).logEvent(any(), any())
    }

    @Test
    fun adRevenueIsLoggedAsAdImpression() {
        provider.sendAdRevenueEvent(adRevenue)
        assertEquals(
            mapOf("ad_platform" to "admob", "ad_unit_name" to "unit-1", "ad_format" to "banner", "value" to 0.25, "currency" to "USD"),
            logged("ad_impression")
        )
    }

    @Test
    fun customUserIdReachesFirebase() {
        provider.setCustomUserId("user-9")
        verify(firebase).setUserId("user-9")
    }

    @Test
    fun onlyGrantedOrDeniedConsentIsPassed() {
        // Lower-case "granted" and "denied" are passed on, while "GRANTED" does not match and is
        // left out.
        provider.setConsent(mapOf("ad_storage" to "granted", "ad_user_data" to "denied", "ad_personalization" to "GRANTED"))
        verify(firebase).setConsent(mapOf(ConsentType.AD_STORAGE to ConsentStatus.GRANTED, ConsentType.AD_USER_DATA to ConsentStatus.DENIED))
    }

    @Test
    fun referrerIsIgnored() {
        provider.onReferrerReceive(RuntimeEnvironment.getApplication(), Intent())
        verifyNoInteractions(firebase)
    }

    /** 001 to 003 send a purchase under its mapped name, every value as text. */
    fun checkRevenueSentAsText() {
        // It has no @Test, so it runs only when a subclass calls it; the null title becomes an
        // empty string and server_id comes from Configuration.
        provider.sendRevenueEvent("buy", revenue)
        assertEquals(
            mapOf("price" to "1.5", "currency" to "USD", "order_id" to "order-1", "pid" to "gem", "title" to "",
                "server_id" to "server-1", "quantity" to "2", "revenue" to "3.0"),
            logged("buy_item")
        )
    }
}

/** What 002 to 004 do alike. */
abstract class ParamProviderTestBase(moduleVersion: String) : ProviderTestBase(moduleVersion) {
    @Test
    fun initSetsDefaultParametersThatPropertyChangesExtend() {
        // A null analyticsId keeps "user-1" from the setup's init, while did takes the new value.
        provider.init("device-2", null, null)
        provider.onChangeProperty("level", "7")
        val params = ArgumentCaptor.forClass(Bundle::class.java)
        // One call comes from init and one from onChangeProperty; the captured value is the last
        // Bundle, which still holds the init defaults plus the new key.
        verify(firebase, times(2)).setDefaultEventParameters(params.capture())
        assertEquals(
            mapOf("did" to "device-2", "analytics_id" to "user-1", "server_id" to "server-1", "country" to "KR",
                "app_id" to "app-1", "level" to "7"),
            params.value.toMap()
        )
    }

    @Test
    fun attributesSendOnlyTypedCustomAttributes() {
        // Only keys inside customAttributes are sent: the top-level level is ignored, the array
        // and object go as JSON text, the long keeps its type and the null is dropped.
        provider.sendEventWithAttributes("start", JSONObject(
            """{"level":1,"customAttributes":{"s":"a","i":2,"b":true,"d":1.5,"l":5000000000,"a":[1],"o":{"k":"v"},"n":null}}"""
        ))
        assertEquals(
            mapOf("s" to "a", "i" to 2, "b" to true, "d" to 1.5, "l" to 5000000000L, "a" to "[1]", "o" to """{"k":"v"}"""),
            logged("game_start")
        )
    }

    @Test
    fun trackerSwitchesCollectionUntilUnder13() {
        provider.setEnableTracker(false)
        provider.setEnableTracker(true)
        provider.trackUnder13()
        provider.setEnableTracker(true)
        // Disable and enable switch collection off and then on; after trackUnder13, exactly one
        // more call turns collection off, and enabling again never turns it back on.
        inOrder(firebase).apply {
            verify(firebase).setAnalyticsCollectionEnabled(false)
            verify(firebase).setAnalyticsCollectionEnabled(true)
            verify(firebase).setAnalyticsCollectionEnabled(false)
        }
        verifyNoMoreInteractions(firebase)
    }
}
