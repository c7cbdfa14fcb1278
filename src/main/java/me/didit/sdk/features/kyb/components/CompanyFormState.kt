package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.Composable

/** The company form's values; countryCode is ISO alpha-2, incorporationDate is yyyy-MM-dd. */
data class CompanyFormState(
    val companyName: String = "",
    val alternativeNames: String = "",
    val registrationNumber: String = "",
    val taxNumber: String = "",
    val countryCode: String = "",
    val region: String = "",
    val companyType: String = "",
    val incorporationDate: String = "",
    val legalEntityIdentifier: String = "",
    val locationOfRegistration: String = "",
    val legalAddress: String = "",
    val natureOfBusiness: String = "",
    val registeredCapitalAmount: String = "",
    val registeredCapitalCurrency: String = "",
    val website: String = "",
    val email: String = "",
    val phoneCountryAlpha2Code: String = "",
    val phoneCountryCallingCode: String = "",
    val phoneNationalNumber: String = "",
    val controlScheme: String = "",
)

data class UsState(val code: String, val name: String)

@Composable
fun UsStateSelectorButton(selectedStateName: String, onClick: () -> Unit, isEditable: Boolean) {
    TODO("owned by a later issue")
}

@Composable
fun UsStateSelectionModal(selectedRegion: String, onSelect: (UsState) -> Unit, onDismiss: () -> Unit) {
    TODO("owned by a later issue")
}
