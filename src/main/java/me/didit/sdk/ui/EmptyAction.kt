/*
 * Supplies a no-argument callback whose invocation does nothing at all.
 */
package me.didit.sdk.ui

private object EmptyAction : () -> Unit {
    override fun invoke() {}
}
