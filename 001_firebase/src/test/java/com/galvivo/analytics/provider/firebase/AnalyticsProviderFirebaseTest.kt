/*
 * Runs the shared provider checks against module version 23.3.0, and also checks that its init
 * sets no default event parameters and that tracking under 13 turns collection off.
 */
package com.galvivo.analytics.provider.firebase

import org.junit.Test
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.never
import org.mockito.Mockito.verify

class AnalyticsProviderFirebaseTest : ProviderTestBase("23.3.0") {
    @Test
    fun initSetsNoDefaultParameters() {
        provider.init("device-1", "user-1", null)
        verify(firebase, never()).setDefaultEventParameters(any())
    }

    @Test
    fun revenueIsSentAsText() = checkRevenueSentAsText()

    @Test
    fun trackUnder13TurnsCollectionOff() {
        provider.trackUnder13()
        verify(firebase).setAnalyticsCollectionEnabled(false)
    }
}
