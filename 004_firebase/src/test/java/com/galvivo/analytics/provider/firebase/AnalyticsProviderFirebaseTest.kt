/*
 * Runs the shared and parameter checks for module 26.6.0. In this version a purchase is logged as
 * a typed purchase event whatever name it is sent under, and of the standard events only sign-in
 * is logged.
 */
package com.galvivo.analytics.provider.firebase

import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.mockito.Mockito.verifyNoMoreInteractions

class AnalyticsProviderFirebaseTest : ParamProviderTestBase("26.6.0") {
    @Test
    fun revenueIsLoggedAsTypedPurchase() {
        provider.sendRevenueEvent("not_mapped", revenue)
        assertEquals(
            mapOf("price" to 1.5, "currency" to "USD", "order_id" to "order-1", "pid" to "gem", "title" to "",
                "server_id" to "server-1", "quantity" to 2, "revenue" to 3.0, "value" to 3.0),
            logged("purchase")
        )
    }

    @Test
    fun onlySignInStandardEventIsLoggedAsLogin() {
        provider.sendStandardEvent(StandardEventType.SIGN_UP, null)
        provider.sendStandardEvent(StandardEventType.SIGN_IN, mapOf("method" to "guest"))
        // Login is logged once with no parameters, so the method attribute is dropped, and SIGN_UP
        // makes no call at all.
        assertNull(logged("login"))
        verifyNoMoreInteractions(firebase)
    }
}
