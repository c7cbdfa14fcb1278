package me.didit.sdk.core.utils

import android.content.Context
import android.telephony.TelephonyManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import me.didit.sdk.DiditSdk
import java.util.Locale

/** The country the device reports: telephony network, else SIM, else the default locale. No web service. */
object GeolocationManager {
    private val country = MutableStateFlow<String?>(null)
    private val attempted = MutableStateFlow(false)

    /** ISO alpha-2 code of the detected country. */
    val detectedCountry: StateFlow<String?> get() = country

    val detectionAttempted: StateFlow<Boolean> get() = attempted

    suspend fun detectCountry() {
        val telephony = DiditSdk.getApplicationContext()?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        country.value = listOf(telephony?.networkCountryIso, telephony?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { it?.length == 2 }?.uppercase()
        attempted.value = true
    }
}
