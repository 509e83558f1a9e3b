/*
 * Gives kotlinx.coroutines' BufferOverflow the local name OverflowPolicy.
 */
package channels

typealias OverflowPolicy = kotlinx.coroutines.channels.BufferOverflow
