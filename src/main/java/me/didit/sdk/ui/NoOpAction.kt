/*
 * Shared singleton () -> Unit whose invoke does nothing when called.
 */
package me.didit.sdk.ui

internal object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
