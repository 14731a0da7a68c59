/*
 * Message kinds carried by PlayerEvent between screen, notification and subscribers.
 */
package ua.net.lorvara.online.lorvara

enum class PlaybackMessage {
    Play,
    Stop,
    Close,
    ButtonClicked,
    QualityChanged
}
