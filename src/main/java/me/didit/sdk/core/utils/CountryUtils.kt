package me.didit.sdk.core.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale
import java.util.MissingResourceException

object CountryUtils {
    fun alpha2ToAlpha3(alpha2: String): String? = try {
        Locale("", alpha2.uppercase(Locale.ROOT)).isO3Country.ifEmpty { null }
    } catch (_: MissingResourceException) {
        null
    }

    /** The calling code without "+", or null for a region that has none. */
    fun alpha2ToCallingCode(alpha2: String): String? =
        PhoneNumberUtil.getInstance().getCountryCodeForRegion(alpha2.uppercase(Locale.ROOT))
            .takeIf { it != 0 }?.toString()
}
