package me.didit.sdk.models

import me.didit.sdk.core.utils.CountryUtils
import java.util.Locale

/** A country: [code] is ISO alpha-3, as the backend names countries. */
data class Country(val code: String, val alpha2Code: String, val name: String) {
    companion object {
        private val all: List<Country> by lazy {
            Locale.getISOCountries().mapNotNull { alpha2 ->
                CountryUtils.alpha2ToAlpha3(alpha2)?.let { Country(it, alpha2, Locale("", alpha2).displayCountry) }
            }
        }

        /** The country with this ISO alpha-3 code. */
        fun from(code: String): Country? = all.firstOrNull { it.code.equals(code, ignoreCase = true) }

        fun fromAlpha2(alpha2: String): Country? = all.firstOrNull { it.alpha2Code.equals(alpha2, ignoreCase = true) }

        /** An alpha-2 or alpha-3 code. */
        fun fromAny(code: String): Country? = if (code.length == 2) fromAlpha2(code) else from(code)

        /** The allowed countries that are known, in the given order. */
        fun fromAllowedCodes(codes: List<String>): List<Country> = codes.mapNotNull { fromAny(it) }
    }
}
