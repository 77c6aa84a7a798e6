/*
 * Runs the shared and parameter checks for module 25.7.0, with revenue sent as text.
 */
package com.galvivo.analytics.provider.firebase

import org.junit.Test

class AnalyticsProviderFirebaseTest : ParamProviderTestBase("25.7.0") {
    @Test
    fun revenueIsSentAsText() = checkRevenueSentAsText()
}
