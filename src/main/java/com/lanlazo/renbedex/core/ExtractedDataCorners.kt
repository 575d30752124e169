package com.lanlazo.renbedex.core

import kotlinx.serialization.Serializable

/**
 * Where each character of the optional data of a machine-readable zone lies in the image: for
 * every character its four corners as [x, y] pairs.
 */
@Serializable
class ExtractedDataCorners(val optionalData1CharCorners: Array<Array<IntArray>>)
