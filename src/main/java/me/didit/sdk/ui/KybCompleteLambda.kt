package me.didit.sdk.ui

/** The same callback as [StepCompleteLambda]: it hands the step's answer to the coordinator. */
internal typealias KybCompleteLambda = StepCompleteLambda
