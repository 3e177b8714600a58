/*
 * Wraps the model's memory fact read invalidation as a no-argument function value.
 */
package com.obtenor.android

internal class InvalidateMemoryFactReads(private val receiver: AvatarViewModel) : () -> Unit {
    override fun invoke() = receiver.invalidateMemoryFactReads()
}
