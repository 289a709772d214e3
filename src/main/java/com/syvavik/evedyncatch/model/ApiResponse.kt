/*
 * Serializable wrapper pairing a status code and message with typed data.
 */
package com.syvavik.evedyncatch.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse<T>(
    val code: Int,
    val data: T,
    val message: String,
)
