package com.galvivo.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter

/**
 * An analytics provider module, as the SDK finds it through the module manager.
 */
interface AnalyticsModule {
    fun getProviderModuleInstance(): AnalyticsProviderAdapter

    /**
     * Module name to version, for this module and the library that it wraps.
     */
    fun getVersionInfo(): Map<String, String>
}
