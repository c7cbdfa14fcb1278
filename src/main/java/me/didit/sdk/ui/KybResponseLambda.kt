package me.didit.sdk.ui

/** The same callback as [StepResponseLambda]: it hands the step's answer to the coordinator. */
internal typealias KybResponseLambda = StepResponseLambda
