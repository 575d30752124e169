package com.lanlazo.renbedex.core

import kotlinx.serialization.Serializable

/**
 * The kind of document a capture was recognised as (a document type name such as "CHECK_FRONT").
 */
@Serializable
class DocumentClassification(val documentType: String)
