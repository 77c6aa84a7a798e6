package com.galvivo.analytics.provider;

import android.content.Context;
import android.content.Intent;

import com.galvivo.Analytics;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every analytics provider: the tracker state that the SDK shares with the provider, and
 * the calls that the SDK hands on to it.
 */
public abstract class AnalyticsProviderAdapter {

    public enum AnalyticsProviderType { FIREBASE }

    public enum StandardEventType {
        SIGN_IN("sign_in"),
        SIGN_UP("sign_up"),
        PURCHASE("purchase");

        private final String value;

        StandardEventType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final AnalyticsProviderType providerType;
    private boolean isEnable = true;
    private boolean isTrackUnder13 = false;
    /** Event name of the SDK to the provider's event name, filled by the provider from its config. */
    private final Map<String, String> providerEvent = new HashMap<>();
    /** The provider's config, handed in by the app: {"events":{"event":[{"@name":…,"@value":…}]}}. */
    private JSONObject providerJsonObject = new JSONObject();

    public AnalyticsProviderAdapter(AnalyticsProviderType providerType) {
        this.providerType = providerType;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public boolean isTrackUnder13() {
        return isTrackUnder13;
    }

    public Map<String, String> getProviderEvent() {
        return providerEvent;
    }

    public JSONObject getProviderJsonObject() {
        return providerJsonObject;
    }

    public void setProviderJsonObject(JSONObject providerJsonObject) {
        this.providerJsonObject = providerJsonObject;
    }

    public abstract boolean init(String did, String analyticsId, Intent onCreateIntent);

    public abstract void sendEvent(String eventName);

    public void sendEventWithAttributes(String eventName, JSONObject attributes) {
    }

    public abstract void onReferrerReceive(Context context, Intent intent);

    public abstract void sendRevenueEvent(String eventName, Analytics.AnalyticsRevenue analyticsRevenue);

    public abstract void sendAdRevenueEvent(Analytics.AnalyticsAdRevenue analyticsAdRevenue);

    public void sendStandardEvent(StandardEventType standardEventType, Map<String, Object> attributes) {
    }

    public abstract void setConsent(Map<String, String> settings);

    public void onChangeProperty(String key, String value) {
    }

    public void setCustomUserId(String userId) {
    }

    public void trackUnder13() {
        isTrackUnder13 = true;
    }

    public void setEnableTracker(boolean enable) {
        isEnable = enable;
    }
}
