// Part of the backend stand-in: the KYB endpoints, checking what the backend requires before it
// moves the session on.
package me.didit.stub

import com.google.gson.JsonObject
import me.didit.stub.BackendStandIn.Companion.EMAIL
import me.didit.stub.BackendStandIn.Companion.body
import me.didit.stub.BackendStandIn.Companion.rejected

private fun JsonObject.text(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

fun BackendStandIn.addKybEndpoints() {
    handlers["/v1/kyb/select/"] = { request ->
        val company = body(request)
        val required = listOf("company_name", "registration_number", "country_code", "incorporation_date", "legal_address") +
            listOfNotNull("region".takeIf { company.text("country_code").equals("US", ignoreCase = true) })
        val missing = required.filter { company.text(it).isBlank() }
        if (missing.isEmpty()) advance() else rejected("missing_fields", "Required: ${missing.joinToString()}")
    }
    handlers["/v1/kyb/key-people/"] = { request ->
        val people = body(request).getAsJsonArray("key_people")?.map { it.asJsonObject }.orEmpty()
        when {
            people.any { it.text("name").isBlank() } -> rejected("missing_name", "Every key person needs a name")
            people.any { !EMAIL.matches(it.text("email")) } -> rejected("invalid_email", "Every key person needs a valid email")
            else -> advance()
        }
    }
    handlers["/v1/kyb/documents/"] = { request ->
        val files = BackendStandIn.parts(request).values.filter { (name, bytes) -> name != null && bytes.isNotEmpty() }
        if (files.isNotEmpty()) advance() else rejected("missing_documents", "At least one document file is required")
    }
    handlers["/v1/kyb/submit/"] = {
        if (currentStep == "KYB_COMPANY_AML") advance() else rejected("wrong_step", "The session is at $currentStep")
    }
}
