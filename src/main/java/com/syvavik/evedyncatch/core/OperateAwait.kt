/*
 * Suspends on any BleOperate's deferred, returning its untyped result or rethrowing its failure.
 */
package com.syvavik.evedyncatch.core

internal suspend fun awaitOperate(op: BleOperate<*>): Any? =
    op.deferred.await()
