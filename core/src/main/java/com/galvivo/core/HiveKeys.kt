package com.galvivo.core

/**
 * Names of the parameters that the SDK adds to every event.
 */
enum class HiveKeys(val value: String) {
    KEY_did("did"),
    KEY_analyticsId("analytics_id"),
    KEY_serverId("server_id"),
    KEY_hiveCountry("country"),
    KEY_appId("app_id")
}
