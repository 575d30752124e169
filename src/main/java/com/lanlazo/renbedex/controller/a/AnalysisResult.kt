package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.core.UserAction

/**
 * The outcome of analysing one frame: what the user should do next.
 */
internal open class AnalysisResult(val userAction: UserAction)
