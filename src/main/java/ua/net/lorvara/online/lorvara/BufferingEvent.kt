/*
 * Wraps one BufferingMessage as an event, with equality by value.
 */
package ua.net.lorvara.online.lorvara

data class BufferingEvent(val message: BufferingMessage)
