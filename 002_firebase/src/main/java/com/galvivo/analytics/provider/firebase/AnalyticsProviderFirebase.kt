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

/**
 * @brief   Firebase Analytics를 사용하는 로그데이터 처리 클래스
 */
object AnalyticsProviderFirebase : AnalyticsProviderAdapter(AnalyticsProviderType.FIREBASE) {

    private val KEY_events = "events"   //! 이벤트 Key Object text
    private val KEY_event = "event"     //! 이벤트 Key Array text
    private val KEY_name = "@name"      //! 이벤트 Key Name text
    private val KEY_value = "@value"    //! 이벤트 Key value text

    // event 값이 배열이 아닌 단일 객체인 경우 배열로 감싸서 사용
    private val events: JSONArray by lazy {
        // A missing "events" object gives an empty table. A single "event" object instead of an
        // array is wrapped, so both forms are read the same way. The table is built once, on first
        // access from setProviderEventData.
        providerJsonObject.optJSONObject(KEY_events).let { eventsObject ->
            eventsObject?.optJSONArray(KEY_event) ?: JSONArray().also {
                eventsObject?.optJSONObject(KEY_event)?.let { jsonobj ->
                    it.put(jsonobj)
                }
            }
        }
    }

    /**
     * This runs when the object is first referenced. FirebaseInitializer references it only after
     * its dependencies, including HiveCoreInitializer, have run.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(HiveCoreInitializer.initContext)
    /**
     * The defaults are kept here so onChangeProperty can add a key and re-apply the whole set.
     */
    private val globalParams = Bundle()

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

    /**
     * @brief Analytics 초기화 함수
     *
     * @param did 디바이스에서 고유의 Device Id 값
     * @param analyticsId 사용자 계정 고유 Analytics Id 값
     * @param onCreateIntent 현재 생성된 activity의 Intent 값
     * @remark did, analyticsId 값은 순서대로 사용한다
     */
    @SuppressLint("MissingPermission")
    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        // The event map must be filled before anything is sent. The send functions return early or
        // drop names that have no entry.
        setProviderEventData()

        did?.let { globalParams.putString(HiveKeys.KEY_did.value, it) }
        analyticsId?.let { globalParams.putString(HiveKeys.KEY_analyticsId.value, it) }
        // These values are read from Configuration once. Later changes reach Firebase only through
        // onChangeProperty.
        globalParams.putString(HiveKeys.KEY_serverId.value, Configuration.serverId)
        globalParams.putString(HiveKeys.KEY_hiveCountry.value, Configuration.hiveCountry)
        globalParams.putString(HiveKeys.KEY_appId.value, Configuration.appId)
        LoggerImpl.d("[AnalyticsProviderFirebase] init globalParams : $globalParams")
        firebaseAnalytics.setDefaultEventParameters(globalParams)

        // This returns false only when enabling collection throws. The default parameters above
        // are applied either way.
        return kotlin.runCatching {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            LoggerImpl.d("[Analytics Firebase] AnalyticsProviderFirebase init success.")
            true
        }.onFailure {
            LoggerImpl.w("[Analytics Firebase] init failed: $it")
        }.getOrDefault(false)
    }

    /**
     * @brief Parameter가 없는 간단한 이벤트 전송 함수
     *
     * @param eventName 이벤트 키값
     */
    override fun sendEvent(eventName: String) {
        // Only Hive event names with a table entry are sent, under their mapped name. Others are
        // dropped silently.
        if(!isEnable || providerEvent.isEmpty()) return
        providerEvent[eventName]?.let { eventValue ->
            firebaseAnalytics.logEvent(eventValue.trim(), null)
        }
    }

    /**
     * @brief Parameter가 존재하는 이벤트 전송 함수
     *
     * @param eventName 이벤트 키값
     * @param attributes Analytics로 보낼 데이터 Object
     */
    override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if(!isEnable || providerEvent.isEmpty()) return
        providerEvent[eventName]?.let { eventValue ->
            val bundle = Bundle()

            // Only the "customAttributes" object becomes event parameters. Other keys in
            // attributes are only logged.
            val customAttributes: JSONObject? = attributes.optJSONObject("customAttributes")
            customAttributes?.let { jsonData ->
                val keys = jsonData.keys()
                while (keys.hasNext()) {
                    // A failure on one key skips that key and the loop continues. Numbers and
                    // booleans keep their type, and arrays and objects are sent as JSON text. Any
                    // other value, such as JSONObject.NULL, is left out.
                    kotlin.runCatching {
                        val key = keys.next()
                        val value = jsonData[key]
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

            LoggerImpl.d("[AnalyticsProviderFirebase] sendEventWithAttributes eventName : $eventName, original attributes :  $attributes, customAttributes : $customAttributes")
            firebaseAnalytics.logEvent(eventValue.trim(), bundle)
        }
    }

    /**
     * @brief 앱 유입 경로 캠페인 콜백 리시버 함수
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
    }

    /**
     * @brief 인앱 결제 데이터 전송을 위한 이벤트 전송 함수
     *
     * @param eventName 이벤트 키값
     * @param analyticsRevenue 이벤트 Parameter 데이터 객체
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if(!isEnable) return
        providerEvent[eventName]?.let { eventValue ->
            val bundle = Bundle()
            // Every value is sent as a string, including price, quantity and revenue. A null field
            // becomes "". If a put throws, the keys after it are missing, but the event is still
            // logged.
            kotlin.runCatching {
                bundle.putString(EventKeys.price, analyticsRevenue.priceDouble.toString())
                bundle.putString(EventKeys.currency, analyticsRevenue.currency ?: "")
                bundle.putString(EventKeys.orderId, analyticsRevenue.refId ?: "")
                bundle.putString(EventKeys.pid, analyticsRevenue.pid ?: "")
                bundle.putString(EventKeys.title, analyticsRevenue.title ?: "")
                bundle.putString(EventKeys.serverId, Configuration.serverId)
                bundle.putString(EventKeys.quantity, analyticsRevenue.itemCount.toString())
                bundle.putString(EventKeys.revenue, analyticsRevenue.revenue.toString())
            }

            firebaseAnalytics.logEvent(eventValue.trim(), bundle)
        }
    }

    /**
     * @brief 광고 매출 데이터 전송을 위한 이벤트 전송 함수
     *
     * @param analyticsAdRevenue 이벤트 Parameter 데이터 객체
     */
    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if(!isEnable) {
            return
        }

        // Ad revenue bypasses the event table and is always logged as "ad_impression". It is the
        // only value here sent as a number.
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

    /**
     * @brief 부모 동의가 없는 만 13세 미만 사용자 대상 분석 작업 수행용 초기화 구성
     */
    override fun trackUnder13() {
        super.trackUnder13()
        // After this, setEnableTracker does not turn collection back on while isTrackUnder13 is
        // true.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    /**
     * @brief 사용자 개인 ID를 등록하는 함수
     *
     * @param userId 사용자 개인 ID값
     */
    override fun setCustomUserId(userId: String?) {
        firebaseAnalytics.setUserId(userId)
    }

    /**
     * @brief 로그 수집 사용자 동의에 대한 파라미터 전달 함수
     */
    override fun setConsent(settings: Map<String, String>) {
        // Only the exact lowercase "granted" or "denied" is recognised. A missing key or any other
        // text leaves that consent type out of the map.
        val map = mutableMapOf<ConsentType, ConsentStatus>()
        settings["ad_storage"]?.let { status ->
            if (status == "granted") {
                map[ConsentType.AD_STORAGE] = ConsentStatus.GRANTED
            } else if (status == "denied") {
                map[ConsentType.AD_STORAGE] = ConsentStatus.DENIED
            }
        }
        settings["ad_user_data"]?.let { status ->
            if (status == "granted") {
                map[ConsentType.AD_USER_DATA] = ConsentStatus.GRANTED
            } else if(status == "denied") {
                map[ConsentType.AD_USER_DATA] = ConsentStatus.DENIED
            }
        }
        settings["ad_personalization"]?.let { status ->
            if (status == "granted") {
                map[ConsentType.AD_PERSONALIZATION] = ConsentStatus.GRANTED
            } else if (status == "denied") {
                map[ConsentType.AD_PERSONALIZATION] = ConsentStatus.DENIED
            }
        }
        settings["analytics_storage"]?.let { status ->
            if (status == "granted") {
                map[ConsentType.ANALYTICS_STORAGE] = ConsentStatus.GRANTED
            } else if (status == "denied") {
                map[ConsentType.ANALYTICS_STORAGE] = ConsentStatus.DENIED
            }
        }
        LoggerImpl.d("[AnalyticsProviderFirebase] setConsent : $map")
        firebaseAnalytics.setConsent(map)
    }

    /**
     * @brief Tracker 동작 상태에 대한 Flag 설정 값 적용 함수
     */
    override fun setEnableTracker(enable: Boolean) {
        super.setEnableTracker(enable)
        // An under-13 user keeps collection off whatever enable is.
        if (!isTrackUnder13) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(enable)
        }
    }

    /**
     * @brief 변동 사항이 생겨 업데이트를 요구하는 함수
     */
    override fun onChangeProperty(key: String, value: String) {
        // An existing key is overwritten, then the full bundle, including the init values, is
        // applied again.
        globalParams.putString(key, value)
        firebaseAnalytics.setDefaultEventParameters(globalParams)
    }

    /**
     * @brief Hive에서 정의한 이벤트 데이터 정보를 Key값 검색 및 최적화를 위해 별도 Map변수에 추가
     */
    private fun setProviderEventData() {
        // An entry without @name or @value makes getString throw, and the entry is skipped. Blank
        // names or values are skipped too. A repeated name keeps the last value. A value like "
        // buy " is stored as is and sent trimmed as "buy".
        for (i in 0 until events.length()) {
            events.optJSONObject(i)?.let {
                try {
                    val name = it.getString(KEY_name)
                    val value = it.getString(KEY_value)
                    if (name.isNotBlank() && value.isNotBlank()) {
                        providerEvent[name] = value
                    }
                } catch (_: Exception) { }
            }
        }
    }
}
