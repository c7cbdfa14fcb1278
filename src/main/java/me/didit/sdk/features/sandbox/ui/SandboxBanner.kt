package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.Composable

@Composable
fun SandboxBanner() {
    TODO("owned by a later issue")
}
