/*
 * Suspends until a WriteCharOperate's deferred completes and returns its Boolean result.
 */
package com.syvavik.evedyncatch.core

internal suspend fun awaitWrite(op: WriteCharOperate): Boolean =
    op.deferred.await()
