package com.lanlazo.renbedex.controller.a

import com.lanlazo.renbedex.controller.RenbeDexController

/**
 * The analysis of a frame failed in a way that ends the capture.
 */
internal class ControllerException(val error: RenbeDexController.Error) : Exception(error.toString())
