/*
 * Forwards analytics calls to Firebase Analytics, translating each event name through a
 * name-to-value mapping read from this provider's JSON configuration. init fills that mapping
 * first, then obtains the FirebaseAnalytics instance and turns collection on. Each sending and
 * setting method returns early when isEnable is false, and event sends are dropped when the name
 * has no mapped value. firebaseAnalytics is lateinit, so any path that reaches it before a
 * successful init would throw. The lazy events property accepts either an array or a single object
 * under "events"/"event".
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
import com.galvivo.logger.LoggerImpl

import org.json.JSONArray
import org.json.JSONObject

object AnalyticsProviderFirebase : AnalyticsProviderAdapter(AnalyticsProviderType.FIREBASE) {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    @SuppressLint("MissingPermission")
    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        // The mapping is built outside runCatching, so it is filled even when getting the Firebase
        // instance fails afterwards.
        setProviderEventData()
        // Yields true only when getInstance and enabling collection both complete without
        // throwing; any failure is logged as a warning and gives false.
        return runCatching {
            firebaseAnalytics = FirebaseAnalytics.getInstance(HiveCoreInitializer.initContext)
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            LoggerImpl.d("[Analytics Firebase] AnalyticsProviderFirebase init success.")
        }.onFailure {
            LoggerImpl.w("[Analytics Firebase] init failed: $it")
        }.isSuccess
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable || providerEvent.isEmpty()) {
            return
        }
        // Names with no configured value are silently ignored; the mapped value is trimmed, so a
        // configured " purchase_x " is logged as "purchase_x".
        val eventValue = providerEvent[eventName] ?: return
        firebaseAnalytics.logEvent(eventValue.trim(), null)
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {}

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if (!isEnable) return
        val eventValue = providerEvent[eventName] ?: return
        // Every parameter is sent as a string: null fields become "", and numbers go through
        // toString, so a priceDouble of 1.5 is sent as "1.5".
        val params = Bundle()
        params.putString(EventKeys.price, analyticsRevenue.priceDouble.toString())
        params.putString(EventKeys.currency, analyticsRevenue.currency ?: "")
        params.putString(EventKeys.orderId, analyticsRevenue.refId ?: "")
        params.putString(EventKeys.pid, analyticsRevenue.pid ?: "")
        params.putString(EventKeys.title, analyticsRevenue.title ?: "")
        params.putString(EventKeys.serverId, Configuration.serverId)
        params.putString(EventKeys.quantity, analyticsRevenue.itemCount.toString())
        params.putString(EventKeys.revenue, analyticsRevenue.revenue.toString())
        firebaseAnalytics.logEvent(eventValue.trim(), params)
    }

    /**
     * Unlike the other events, no mapping lookup happens here: it always logs the fixed name
     * "ad_impression", with value stored as a double.
     */
    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (!isEnable) return
        val revenue = analyticsAdRevenue.revenue
        val params = Bundle()
        params.putString("ad_platform", analyticsAdRevenue.adPlatform)
        params.putString("ad_unit_name", analyticsAdRevenue.adUnitId)
        params.putString("ad_format", analyticsAdRevenue.adType)
        params.putDouble("value", revenue)
        params.putString("currency", analyticsAdRevenue.currency)
        firebaseAnalytics.logEvent("ad_impression", params)
    }

    override fun trackUnder13() {
        // super runs before the isEnable check, so the base-class handling happens even when this
        // provider is disabled; only then is collection switched off.
        super.trackUnder13()
        if (!isEnable) return
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    override fun setCustomUserId(userId: String?) {
        // As in trackUnder13, the base class sees the id first, whether or not this provider is
        // enabled.
        super.setCustomUserId(userId)
        if (!isEnable) return
        firebaseAnalytics.setUserId(userId)
    }

    override fun setConsent(settings: Map<String, String>) {
        if (!isEnable) return
        // Only the exact values "granted" or "denied" produce an entry; a missing key or any other
        // value leaves that consent type out of the map. Example:
        // {"ad_storage":"granted","analytics_storage":"yes"} yields only AD_STORAGE=GRANTED.
        val firebaseConsent: MutableMap<ConsentType, ConsentStatus> = mutableMapOf()
        when (settings["ad_storage"]) {
            "granted" -> {
                firebaseConsent[ConsentType.AD_STORAGE] = ConsentStatus.GRANTED
            }

            "denied" -> {
                firebaseConsent[ConsentType.AD_STORAGE] = ConsentStatus.DENIED
            }
        }

        when (settings["ad_user_data"]) {
            "granted" -> {
                firebaseConsent[ConsentType.AD_USER_DATA] = ConsentStatus.GRANTED
            }

            "denied" -> {
                firebaseConsent[ConsentType.AD_USER_DATA] = ConsentStatus.DENIED
            }
        }

        when (settings["ad_personalization"]) {
            "granted" -> {
                firebaseConsent[ConsentType.AD_PERSONALIZATION] = ConsentStatus.GRANTED
            }

            "denied" -> {
                firebaseConsent[ConsentType.AD_PERSONALIZATION] = ConsentStatus.DENIED
            }
        }

        when (settings["analytics_storage"]) {
            "granted" -> {
                firebaseConsent[ConsentType.ANALYTICS_STORAGE] = ConsentStatus.GRANTED
            }

            "denied" -> {
                firebaseConsent[ConsentType.ANALYTICS_STORAGE] = ConsentStatus.DENIED
            }
        }

        LoggerImpl.d("[AnalyticsProviderFirebase] setConsent : $firebaseConsent")
        firebaseAnalytics.setConsent(firebaseConsent)
    }

    /**
     * KEY_value, KEY_name 을 가져오지 못하는 항목은 건너뜀.
     */
    private fun setProviderEventData() {
        // Array items that are not JSON objects are skipped by optJSONObject; blank names or
        // values are skipped too, and a later item with the same name overwrites the earlier
        // value.
        for (i in 0 until events.length()) {
            events.optJSONObject(i)?.let {
                try {
                    val name: String = it.getString(KEY_name)
                    val value: String = it.getString(KEY_value)
                    if (name.isNotBlank() && value.isNotBlank()) {
                        providerEvent[name] = value
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Parameter keys used in the revenue event bundle.
     */
    object EventKeys {
        const val price = "price"
        const val currency = "currency"
        const val orderId = "order_id"
        const val pid = "pid"
        const val title = "title"
        const val serverId = "server_id"
        const val quantity = "quantity"
        const val revenue = "revenue"
    }

    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    /**
     * Evaluated on first access, which is setProviderEventData during init. An "event" array is
     * used as is; a single "event" object is wrapped in a one-element array; if neither is
     * present, or "events" is missing, the array is empty and no events are mapped.
     */
    private val events: JSONArray by lazy {
        val events: JSONObject? = providerJsonObject.optJSONObject(KEY_events)
        val event: JSONArray? = events?.optJSONArray(KEY_event)
        event ?: JSONArray().apply {
            events?.optJSONObject(KEY_event)?.let {
                put(it)
            }
        }
    }
}
