/*
 * Forwards the program's analytics calls to Firebase Analytics as a single provider object. init
 * first fills providerEvent from the provider JSON config, where each entry under events/event
 * maps an @name to an @value. It then stores did, analyticsId and Configuration values in
 * globalParams as Firebase default event parameters and turns collection on. sendEvent and
 * sendEventWithAttributes log only names found in providerEvent, using the mapped value as the
 * Firebase event name. Revenue, ad revenue and sign-in go to fixed Firebase events instead. While
 * isTrackUnder13 is true, setEnableTracker leaves collection unchanged, so trackUnder13's disable
 * holds.
 */
package com.galvivo.analytics.provider.firebase

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics.ConsentStatus
import com.galvivo.Analytics
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Kotlin object, so one instance holds providerEvent and globalParams for the whole process; its
 * fields are built on first access to the object.
 */
object AnalyticsProviderFirebase
    : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE) {

    private val KEY_events = "events"
    private val KEY_event = "event"

    // Attribute keys read from each event entry in the provider config by setProviderEventData.
    private val KEY_name = "@name"
    private val KEY_value = "@value"

    // Bundle keys used by sendRevenueEvent for the purchase event.
    object EventKeys {
        const val price  = "price"
        const val currency  = "currency"
        const val orderId   = "order_id"
        const val pid       = "pid"
        const val title     = "title"
        const val serverId  = "server_id"
        const val quantity  = "quantity"
        const val revenue     = "revenue"
    }

    // Taken from HiveCoreInitializer.initContext when the object is first initialised, not when
    // init runs.
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(HiveCoreInitializer.initContext)

    // Shared by init and onChangeProperty; each setDefaultEventParameters call passes the whole
    // accumulated set, and a put with an existing key replaces the old value.
    private val globalParams = Bundle()

    /**
     * Init 함수에 did, analyticsId는 사용하실 경우 파라미터와 전달해 주시기 바랍니다.
     * provider에서 Analytics init 이후 설정이 필요한 값들을 관리해 주실 수 있습니다.
     */
    @SuppressLint("MissingPermission")
    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {

        /**
         * Analytics > Provider event 정보 설정
         */
        setProviderEventData()

        /**
         * Analytics > did, analyticsId 등 이벤트를 통해 전달되어야 하는 파라미터 세팅
         */
        did?.let { globalParams.putString(HiveKeys.KEY_did.value, it) }
        // A null did or analyticsId is skipped, so any value already stored under that key stays.
        analyticsId?.let {
            globalParams.putString(HiveKeys.KEY_analyticsId.value, it)
        }

        // These Configuration values are read only once here; later changes reach Firebase only if
        // onChangeProperty is called.
        globalParams.putString(HiveKeys.KEY_serverId.value, Configuration.serverId)
        globalParams.putString(HiveKeys.KEY_hiveCountry.value, Configuration.hiveCountry)
        globalParams.putString(HiveKeys.KEY_appId.value, Configuration.appId)

        LoggerImpl.d("[AnalyticsProviderFirebase] init globalParams : $globalParams")
        firebaseAnalytics.setDefaultEventParameters(globalParams)

        /**
         * Provider init
         */
        val result = runCatching {
            // Only this call is inside runCatching, so init returns false only when enabling
            // collection throws; event mapping and default parameters are already applied by then.
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            LoggerImpl.d("[Analytics Firebase] AnalyticsProviderFirebase init success.")
        }
        result.onFailure {
            LoggerImpl.w("[Analytics Firebase] init failed: $it")
        }
        return result.isSuccess
    }


    /**
     * 전달할 Event 를 provider Event로 매칭하여 전송합니다.
     */
    override fun sendEvent(eventName: String) {
        // Names missing from providerEvent are dropped without a log. With the entry
        // {"@name":"login","@value":" user_login "}, sendEvent("login") logs "user_login" after
        // trim.
        if (isEnable && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let { event ->
                LoggerImpl.d("[AnalyticsProviderFirebase] sendEvent : $eventName")
                firebaseAnalytics.logEvent(event.trim(), null)
            }
        }
    }

    /**
     * 전달할 Event 를 provider Event로 매칭하여 속성값과 함께 전송합니다.
     * attributes 전달할 Event 의 속성값 JsonObject
     * customAttributes 값을 provider에서 사용하는 Bundle 파라미터로 변환합니다.
     */
    override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if (isEnable && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let { event ->
                val bundle = Bundle()
                // Only the nested customAttributes object becomes event parameters; other
                // top-level keys in attributes appear only in the debug log.
                val customAttributes = attributes.optJSONObject("customAttributes")
                customAttributes?.let {
                    val itr = it.keys()
                    while (itr.hasNext()) {
                        // Each key gets its own runCatching, so one failing key does not stop the
                        // rest. Types outside this chain, such as JSONObject.NULL, are skipped.
                        // For {"level":3,"tags":["a"]} the bundle gets level=3 as Int and
                        // tags="[\"a\"]" as String.
                        runCatching {
                            val key = itr.next()
                            val value = it.get(key)
                            if (value is String) {
                                bundle.putString(key, value)
                            } else if (value is Int) {
                                bundle.putInt(key, value)
                            } else if (value is Boolean) {
                                bundle.putBoolean(key, value)
                            } else if (value is Double) {
                                bundle.putDouble(key, value)
                            } else if (value is Long) {
                                bundle.putLong(key, value)
                            } else if (value is JSONArray) {
                                bundle.putString(key, value.toString())
                            } else if (value is JSONObject) {
                                bundle.putString(key, value.toString())
                            }
                        }
                    }
                }
                // An event still goes out with an empty bundle when customAttributes is missing or
                // nothing converts.
                LoggerImpl.d("[AnalyticsProviderFirebase] sendEventWithAttributes eventName : $eventName, original attributes :  $attributes, customAttributes : $customAttributes")
                firebaseAnalytics.logEvent(event.trim(), bundle)
            }
        }
    }

    /**
     * Firebase provider 에서는 referrer 를 처리하지 않음
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {}

    // eventName is not used; every call is logged as the Firebase PURCHASE event.
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if (isEnable) {
            val bundle = Bundle()
            // One runCatching covers all puts, so an exception skips the remaining keys, but the
            // event is still sent with the keys already set. Null strings are sent as empty
            // strings.
            runCatching {
                bundle.putDouble(EventKeys.price, analyticsRevenue.priceDouble)
                bundle.putString(EventKeys.currency, analyticsRevenue.currency ?: "")
                bundle.putString(EventKeys.orderId, analyticsRevenue.refId ?: "")
                bundle.putString(EventKeys.pid, analyticsRevenue.pid ?: "")
                bundle.putString(EventKeys.title, analyticsRevenue.title ?: "")
                bundle.putString(EventKeys.serverId, Configuration.serverId)
                bundle.putInt(EventKeys.quantity, analyticsRevenue.itemCount)
                bundle.putDouble(EventKeys.revenue, analyticsRevenue.revenue)
                // The revenue goes in twice, under revenue and under value.
                bundle.putDouble("value", analyticsRevenue.revenue)
            }
            LoggerImpl.d("[AnalyticsProviderFirebase] sendRevenueEvent : $bundle")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle)
        }
    }

    /**
     * analyticsAdRevenue 전달할 광고 수익 관련 데이터 Class 를 provider event 에 맞게 변환하여 전송합니다.
     */
    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        // Mapped onto Firebase's AD_IMPRESSION parameter names. As in sendRevenueEvent, a failure
        // partway still sends the partly filled bundle.
        if (isEnable) {
            val revenue = analyticsAdRevenue.revenue
            val params = Bundle()
            runCatching {
                params.putString("ad_platform", analyticsAdRevenue.adPlatform) // 광고 네트워크
                params.putString("ad_unit_name", analyticsAdRevenue.adUnitId) // 광고 단위 이름
                params.putString("ad_format", analyticsAdRevenue.adType) // 광고 유형
                params.putDouble("value", revenue) // 총 수익 추적
                params.putString("currency", analyticsAdRevenue.currency) // 통화
            }

            LoggerImpl.d("[AnalyticsProviderFirebase] sendAdRevenueEvent : $params")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params)
        }
    }

    // The log line runs even when the provider is disabled.
    override fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any>?) {
        LoggerImpl.d("[AnalyticsProviderFirebase] sendStandardEvent standardEventType : ${standardEventType.value}, attributes : $attributes")
        if (isEnable) {
            when (standardEventType) {
                // SIGN_IN is the only type with a Firebase mapping (LOGIN). Every other type takes
                // the run branch and is only logged.
                StandardEventType.SIGN_IN -> FirebaseAnalytics.Event.LOGIN
                else -> null
            }?.let { eventName ->
                firebaseAnalytics.logEvent(eventName, null)
            } ?: run {
                LoggerImpl.d("[AnalyticsProviderFirebase] sendStandardEvent not support event name : ${standardEventType.value}")
            }
        }
    }

    /**
     * 13세 미만 유져 트래킹 금지
     */
    override fun trackUnder13() {
        // Collection is turned off here whatever isEnable is; setEnableTracker then skips its own
        // call while isTrackUnder13 is true.
        super.trackUnder13()
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    override fun setCustomUserId(userId: String?) {
        // A null userId is passed through, which clears the Firebase user ID.
        firebaseAnalytics.setUserId(userId)
    }

    /**
     * 각 consent 항목의 "granted" / "denied" 값을 Firebase consent 상태로 변환하여 적용
     */
    override fun setConsent(settings: Map<String, String>) {
        // Consent states
        val consentSettings = mutableMapOf<FirebaseAnalytics.ConsentType, ConsentStatus>()

        // Only the exact strings "granted" and "denied" set a state. A missing key or any other
        // value leaves that consent type out of the map, so Firebase keeps its current state for
        // it. The same rule holds for the three blocks below.
        settings["ad_storage"].let {
            if (it == "granted") {
                consentSettings[FirebaseAnalytics.ConsentType.AD_STORAGE] = ConsentStatus.GRANTED
            } else if (it == "denied") {
                consentSettings[FirebaseAnalytics.ConsentType.AD_STORAGE] = ConsentStatus.DENIED
            }
        }
        settings["ad_user_data"].let {
            if (it == "granted") {
                consentSettings[FirebaseAnalytics.ConsentType.AD_USER_DATA] = ConsentStatus.GRANTED
            } else if (it == "denied") {
                consentSettings[FirebaseAnalytics.ConsentType.AD_USER_DATA] = ConsentStatus.DENIED
            }
        }
        settings["ad_personalization"].let {
            if (it == "granted") {
                consentSettings[FirebaseAnalytics.ConsentType.AD_PERSONALIZATION] = ConsentStatus.GRANTED
            } else if (it == "denied") {
                consentSettings[FirebaseAnalytics.ConsentType.AD_PERSONALIZATION] = ConsentStatus.DENIED
            }
        }
        settings["analytics_storage"].let {
            if (it == "granted") {
                consentSettings[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE] = ConsentStatus.GRANTED
            } else if (it == "denied") {
                consentSettings[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE] = ConsentStatus.DENIED
            }
        }

        LoggerImpl.d("[AnalyticsProviderFirebase] setConsent : $consentSettings")
        // Set Consent
        firebaseAnalytics.setConsent(consentSettings)
    }

    override fun setEnableTracker(enable: Boolean) {
        // The base class updates its state first; its isTrackUnder13 value is what the check below
        // reads.
        super.setEnableTracker(enable)
        /**
         * 13세 이상 유져의 데이터 수집 설정 여부
         */
        if (!isTrackUnder13) {
            // For example, after trackUnder13(), setEnableTracker(true) does not re-enable
            // Firebase collection.
            firebaseAnalytics.setAnalyticsCollectionEnabled(enable)
        }
    }

    /**
     * Global parameter 변경시 provider에 적용하는 함수
     */
    override fun onChangeProperty(key: String, value: String) {
        // Adds or replaces one key, then sends the full accumulated set again, because
        // setDefaultEventParameters takes the whole bundle.
        globalParams.putString(key, value)
        firebaseAnalytics.setDefaultEventParameters(globalParams)
    }

    /************ define private methods ************/
    private fun setProviderEventData() {
        // events is built lazily on first use here. A missing config gives an empty array, which
        // leaves providerEvent empty and disables sendEvent and sendEventWithAttributes.
        val size = events.length()
        for( i in 0 until size) {
            events.optJSONObject(i)?.let { event ->
                try {
                    // getString throws when a key is absent, and the catch below skips that entry.
                    val name = event.getString(KEY_name)
                    val value = event.getString(KEY_value)
                    // Blank names or values are ignored. If a name appears twice, the later entry
                    // overwrites the earlier one.
                    if (name.isNotBlank() && value.isNotBlank()) {
                        providerEvent[name] = value
                    }
                } catch (ignore: Exception) {}
            }
        }
    }

    private val events: JSONArray by lazy {
        val obj = providerJsonObject.optJSONObject(KEY_events)
        // Accepts event either as an array or as a single object, wrapping the object in a
        // one-element array. When neither form is present, the result is empty.
        obj?.optJSONArray(KEY_event) ?: JSONArray().apply { obj?.optJSONObject(KEY_event)?.let { put(it) } }
    }
    /************ define private methods ************/
}
