/*
 * Routes the SDK's analytics calls to Firebase Analytics. init must run first: it loads the
 * configured name-to-Firebase-event mapping into getProviderEvent() and installs globalParams as
 * default event parameters. The event senders look up the caller's name in that mapping, trim the
 * mapped value and log it, dropping unmapped names. onChangeProperty updates the shared
 * globalParams and re-applies them, while init, trackUnder13 and setEnableTracker switch
 * collection on or off.
 */
package com.galvivo.analytics.provider.firebase

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics.ConsentType
import com.galvivo.Analytics
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl

import org.json.JSONArray
import org.json.JSONObject

object AnalyticsProviderFirebase : AnalyticsProviderAdapter(AnalyticsProviderType.FIREBASE) {

    /**
     * Bundle keys used by sendRevenueEvent.
     */
    object EventKeys {
        const val price: String = "price"
        const val currency: String = "currency"
        const val orderId: String = "order_id"
        const val pid: String = "pid"
        const val title: String = "title"
        const val serverId: String = "server_id"
        const val quantity: String = "quantity"
        const val revenue: String = "revenue"
    }

    // provider 설정의 events 데이터 파싱 (event 가 단일 객체이면 배열로 감싼다)
    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"
    private val events: JSONArray by lazy {
        val eventsObject = getProviderJsonObject().optJSONObject(KEY_events)
        eventsObject?.optJSONArray(KEY_event) ?: JSONArray().also { array ->
            eventsObject?.optJSONObject(KEY_event)?.let {
                array.put(it)
            }
        }
    }

    /**
     * Created when the object is first touched, so HiveCoreInitializer.initContext must already be
     * set by then.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(HiveCoreInitializer.initContext)
    /**
     * Shared by init and onChangeProperty; each change is pushed to Firebase again as the full
     * default parameter set.
     */
    private val globalParams = Bundle()

    @SuppressLint("MissingPermission")
    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        // The mapping is filled before anything else, because every event sender drops names that
        // are missing from it.
        setProviderEventData()

        did?.let {
            globalParams.putString(HiveKeys.KEY_did.value, it)
        }
        analyticsId?.let {
            globalParams.putString(HiveKeys.KEY_analyticsId.value, it)
        }
        // Server id, country and app id are always added. did and analyticsId are added only when
        // non-null.
        globalParams.putString(HiveKeys.KEY_serverId.value, Configuration.serverId)
        globalParams.putString(HiveKeys.KEY_hiveCountry.value, Configuration.hiveCountry)
        globalParams.putString(HiveKeys.KEY_appId.value, Configuration.appId)
        LoggerImpl.d("[AnalyticsProviderFirebase] init globalParams : $globalParams")

        firebaseAnalytics.setDefaultEventParameters(globalParams)

        // Returns false only if enabling collection throws. In that case default parameters and
        // the event mapping are already in place.
        return runCatching {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            LoggerImpl.d("[Analytics Firebase] AnalyticsProviderFirebase init success.")
        }.onFailure {
            LoggerImpl.w("[Analytics Firebase] init failed: $it")
        }.isSuccess
    }

    override fun sendEvent(eventName: String) {
        // Returns silently when disabled, when no events are configured, or when eventName has no
        // mapping.
        if (!isEnable() || getProviderEvent().isEmpty()) return
        getProviderEvent()[eventName]?.let {
            firebaseAnalytics.logEvent(it.trim(), null)
        }
    }

    override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if (!isEnable() || getProviderEvent().isEmpty()) return
        getProviderEvent()[eventName]?.let { eventKey ->
            val bundle = Bundle()
            // Only the nested "customAttributes" object becomes parameters, and other top-level
            // keys are ignored. For {"customAttributes":{"level":5,"tags":["a"]}}, level is put as
            // an Int and tags as the string ["a"].
            val customAttributes = attributes.optJSONObject("customAttributes")
            customAttributes?.run {
                keys().forEach { key ->
                    runCatching {
                        val value = get(key)
                        when (value) {
                            is String -> bundle.putString(key, value)
                            is Int -> bundle.putInt(key, value)
                            is Boolean -> bundle.putBoolean(key, value)
                            is Double -> bundle.putDouble(key, value)
                            is Long -> bundle.putLong(key, value)
                            is JSONArray -> bundle.putString(key, value.toString())
                            is JSONObject -> bundle.putString(key, value.toString())
                        }
                    }
                }
            }
            LoggerImpl.d("[AnalyticsProviderFirebase] sendEventWithAttributes eventName : $eventName, original attributes :  $attributes, customAttributes : $customAttributes")

            firebaseAnalytics.logEvent(eventKey.trim(), bundle)
        }
    }

    /**
     * Does nothing for this provider.
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
        return
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        // Unlike the other senders, this one does not check for an empty mapping, but an unmapped
        // name still logs nothing.
        if (!isEnable()) return
        getProviderEvent()[eventName]?.let {
            val bundle = Bundle()
            // Every value is stored as a string, and null fields become "". A price of 1.99
            // becomes "1.99". If one put throws, the remaining puts are skipped, but the event is
            // still logged with whatever was added.
            runCatching {
                bundle.putString(
                    EventKeys.price,
                    analyticsRevenue.priceDouble.toString()
                )
                bundle.putString(
                    EventKeys.currency,
                    analyticsRevenue.currency
                        ?: ""
                )
                bundle.putString(
                    EventKeys.orderId,
                    analyticsRevenue.refId
                        ?: ""
                )
                bundle.putString(
                    EventKeys.pid,
                    analyticsRevenue.pid
                        ?: ""
                )
                bundle.putString(
                    EventKeys.title,
                    analyticsRevenue.title
                        ?: ""
                )
                bundle.putString(
                    EventKeys.serverId,
                    Configuration.serverId
                )
                bundle.putString(
                    EventKeys.quantity,
                    analyticsRevenue.itemCount.toString()
                )
                bundle.putString(
                    EventKeys.revenue,
                    analyticsRevenue.revenue.toString()
                )
            }

            firebaseAnalytics.logEvent(it.trim(), bundle)
        }
    }

    /**
     * Always logged under the fixed Firebase name "ad_impression", without a mapping lookup.
     * Revenue is stored as a Double under "value".
     */
    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (!isEnable()) return

        val revenue = analyticsAdRevenue.revenue

        val bundle = Bundle()
        runCatching {
            bundle.putString("ad_platform", analyticsAdRevenue.adPlatform)
            bundle.putString("ad_unit_name", analyticsAdRevenue.adUnitId)
            bundle.putString("ad_format", analyticsAdRevenue.adType)
            bundle.putDouble("value", revenue)
            bundle.putString("currency", analyticsAdRevenue.currency)
        }
        firebaseAnalytics.logEvent("ad_impression", bundle)
    }

    override fun trackUnder13() {
        super.trackUnder13()
        // Turns collection off after the base adapter records the under-13 state. setEnableTracker
        // then leaves collection alone.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    override fun setCustomUserId(userId: String?) {
        firebaseAnalytics.setUserId(userId)
    }

    /**
     * Only "granted" and "denied" are recognized for the four consent keys. Any other value or a
     * missing key leaves that type out of the map passed to Firebase.
     */
    override fun setConsent(settings: Map<String, String>) {
        val newSettings = mutableMapOf<ConsentType, ConsentStatus>()
        settings["ad_storage"]?.let {
            when(it) {
                "granted" -> newSettings[ConsentType.AD_STORAGE] = ConsentStatus.GRANTED
                "denied" -> newSettings[ConsentType.AD_STORAGE] = ConsentStatus.DENIED
            }
        }

        settings["ad_user_data"]?.let {
            when(it) {
                "granted" -> newSettings[ConsentType.AD_USER_DATA] = ConsentStatus.GRANTED
                "denied" -> newSettings[ConsentType.AD_USER_DATA] = ConsentStatus.DENIED
            }
        }

        settings["ad_personalization"]?.let {
            when(it) {
                "granted" -> newSettings[ConsentType.AD_PERSONALIZATION] = ConsentStatus.GRANTED
                "denied" -> newSettings[ConsentType.AD_PERSONALIZATION] = ConsentStatus.DENIED
            }
        }

        settings["analytics_storage"]?.let {
            when(it) {
                "granted" -> newSettings[ConsentType.ANALYTICS_STORAGE] = ConsentStatus.GRANTED
                "denied" -> newSettings[ConsentType.ANALYTICS_STORAGE] = ConsentStatus.DENIED
            }
        }

        LoggerImpl.d("[AnalyticsProviderFirebase] setConsent : " + newSettings)
        firebaseAnalytics.setConsent(newSettings)
    }

    override fun setEnableTracker(enable: Boolean) {
        super.setEnableTracker(enable)

        // When under-13 tracking is set, collection stays as trackUnder13 left it. The base
        // adapter still records the enable flag.
        if (!isTrackUnder13()) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(enable)
        }
    }

    /**
     * The value goes into the shared globalParams, so it persists and is included in every later
     * event.
     */
    override fun onChangeProperty(key: String, value: String) {
        globalParams.putString(key, value)
        firebaseAnalytics.setDefaultEventParameters(globalParams)
    }

    private fun setProviderEventData() {
        (0 until events.length()).forEach { i ->
            events.optJSONObject(i)?.let {
                kotlin.runCatching {
                    val name = it.getString(KEY_name)
                    val value = it.getString(KEY_value)
                    if (name.isNotBlank() && value.isNotBlank()) {
                        getProviderEvent()[name] = value
                    }
                }
            }
        }
    }
}
