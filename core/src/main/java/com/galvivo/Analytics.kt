package com.galvivo

object Analytics {

    /**
     * An in-app purchase, as the app reports it.
     */
    data class AnalyticsRevenue(
        val priceDouble: Double,
        val currency: String?,
        val refId: String?,
        val pid: String?,
        val title: String?,
        val itemCount: Int,
        val revenue: Double
    )

    /**
     * Revenue of one shown ad, as the app reports it.
     */
    data class AnalyticsAdRevenue(
        val revenue: Double,
        val adPlatform: String?,
        val adUnitId: String?,
        val adType: String?,
        val currency: String?
    )
}
