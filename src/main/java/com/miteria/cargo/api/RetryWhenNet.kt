/*
 * Supplies retryWhen logic that waits a growing delay before each resubscription and gives up with
 * the latest error once maxRetries is passed.
 */
package com.miteria.cargo.api

import io.reactivex.Flowable
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

import org.reactivestreams.Publisher

class RetryWhenNet(
    private val maxRetries: Int = 3,
    private val initialDelayMillis: Long = 3000L,
    private val delayIncrementMillis: Long = 3000L
) : Function<Flowable<Throwable>, Publisher<*>> {

    /**
     * Lives on the instance and is never reset, so one instance serves one request chain; with the
     * defaults the waits are 3000, 6000 and 9000 ms and the fourth error is passed on.
     */
    private var retryCount = 0

    override fun apply(attempts: Flowable<Throwable>): Publisher<*> {
        return attempts.flatMap { throwable ->
            if (++retryCount <= maxRetries) {
                // 重试一定次数之后终止
                val delay = initialDelayMillis + (delayIncrementMillis * (retryCount-1))
                Flowable.timer(delay, TimeUnit.MILLISECONDS)
            } else {
                Flowable.error<Long>(throwable)
            }
        }
    }
}
