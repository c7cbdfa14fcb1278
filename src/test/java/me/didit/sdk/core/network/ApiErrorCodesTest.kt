/*
 * Checks that ApiErrorCodes.parse maps the top-level "code" string of a JSON error body to its
 * constant. It must return null for a whitespace-only code, a missing code, text that is not JSON,
 * and a null body.
 */
package me.didit.sdk.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiErrorCodesTest {
    @Test
    fun parsesTheTopLevelCode() {
        assertEquals(
            ApiErrorCodes.KYB_REGISTRY_PROVIDER_UNAVAILABLE,
            ApiErrorCodes.parse("""{"code":"kyb_registry_provider_unavailable","detail":"x"}"""),
        )
    }

    @Test
    fun blankMissingOrMalformedGivesNull() {
        assertNull(ApiErrorCodes.parse("""{"code":"  "}"""))
        assertNull(ApiErrorCodes.parse("""{"detail":"x"}"""))
        assertNull(ApiErrorCodes.parse("not json {"))
        assertNull(ApiErrorCodes.parse(null))
    }
}
