/*
 * Suspends until a SetNotifyOperate's deferred completes and returns its Boolean result.
 */
package com.syvavik.evedyncatch.core

internal suspend fun awaitNotify(op: SetNotifyOperate): Boolean =
    op.deferred.await()
