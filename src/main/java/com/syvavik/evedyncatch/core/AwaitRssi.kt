/*
 * Suspends until a ReadRssiOperate's deferred completes and returns its Int value.
 */
package com.syvavik.evedyncatch.core

internal suspend fun awaitRssi(op: ReadRssiOperate): Int = op.deferred.await()
