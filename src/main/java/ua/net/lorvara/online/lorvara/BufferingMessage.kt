/*
 * The two buffering states that a BufferingEvent can carry.
 */
package ua.net.lorvara.online.lorvara

enum class BufferingMessage {
    BufferingStart,
    BufferingEnd
}
