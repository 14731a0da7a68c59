/*
 * Carries a song name, which MainActivity shows in its song text view.
 */
package ua.net.lorvara.online.lorvara

data class SongChangeEvent(val songName: String)
