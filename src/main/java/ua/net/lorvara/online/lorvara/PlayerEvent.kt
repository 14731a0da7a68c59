/*
 * Wraps one PlaybackMessage so it can be posted on EventBus.
 */
package ua.net.lorvara.online.lorvara

data class PlayerEvent(val message: PlaybackMessage)
