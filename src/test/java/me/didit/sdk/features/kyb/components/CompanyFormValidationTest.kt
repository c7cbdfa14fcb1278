/*
 * Tests validateCompanyData, which maps each field name to its error message, and firstErrorField,
 * which picks the first field with an error in a fixed order. The required-field messages and the
 * email message are passed in, so the tests can check the exact text of each error.
 */
package me.didit.sdk.features.kyb.components

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompanyFormValidationTest {
    /**
     * Fills every field the validator requires outside the United States, so any error comes from
     * the change a test makes.
     */
    private val complete = CompanyFormState(
        companyName = "Acme", registrationNumber = "123", countryCode = "DE",
        incorporationDate = "2020-01-01", legalAddress = "Main St 1",
    )

    /**
     * Required-field messages are built from the field's label, which turns the region error into
     * "Region is required".
     */
    private fun validate(state: CompanyFormState) = validateCompanyData(state, { "$it is required" }, "Invalid email")

    @Test
    fun regionIsRequiredOnlyForTheUnitedStates() {
        assertTrue(validate(complete).isEmpty())
        assertEquals("Region is required", validate(complete.copy(countryCode = "US"))["region"])
        assertFalse("region" in validate(complete.copy(countryCode = "US", region = "Texas")))
    }

    @Test
    fun emailIsOptionalAndTrimmed() {
        // A blank email counts as absent, and spaces around a valid address are trimmed before the
        // format check.
        assertFalse("email" in validate(complete.copy(email = "   ")))
        assertFalse("email" in validate(complete.copy(email = "  ceo@acme.com  ")))
        assertEquals("Invalid email", validate(complete.copy(email = "not an email"))["email"])
    }

    @Test
    fun firstErrorFollowsTheCanonicalOrder() {
        val errors = validate(CompanyFormState(email = "x"))
        // The map keys come out in the order the validator checks them, with email last.
        assertEquals(listOf("companyName", "countryCode", "incorporationDate", "legalAddress", "registrationNumber", "email"), errors.keys.toList())
        assertEquals("companyName", firstErrorField(errors))
        // Without companyName, the answer is registrationNumber even though countryCode comes
        // earlier in the map, so firstErrorField applies its own order, not the map's.
        assertEquals("registrationNumber", firstErrorField(errors - "companyName"))
        // A key outside that order gives null.
        assertNull(firstErrorField(mapOf("unknown" to "x")))
    }
}
