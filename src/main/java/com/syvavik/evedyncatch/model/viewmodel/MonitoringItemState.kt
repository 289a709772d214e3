/*
 * Bundles one reading's display text with its progress value as immutable UI state.
 */
package com.syvavik.evedyncatch.model.viewmodel

data class MonitoringItemState(
    val value: String,
    val progress: Float
)
