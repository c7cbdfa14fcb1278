package me.didit.sdk.models

import me.didit.sdk.models.session.SessionCurrentStep

/** The backend's answer to a step's submission. */
class NextStepResponse(val nextStepEnum: SessionCurrentStep?)
