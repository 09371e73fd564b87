package com.alvarex.sudoku.net

import com.badlogic.gdx.Gdx
import com.alvarex.sudoku.i18n.tr

private const val HEX = "0123456789ABCDEF"

private const val WA_ME = "https://wa.me/?text="

object RoomShare {

    /**
     * Open WhatsApp with a pre-filled invite message for [code].
     * Returns false when [code] is blank, otherwise whether the link could be opened.
     */
    fun shareInvite(code: String): Boolean {
        if (code.isBlank()) return false
        return Gdx.net.openURI(WA_ME + percentEncode(inviteText(code)))
    }

    /** Localized invite message for [code]. */
    fun inviteText(code: String): String = tr("room.shareMessage", code)

    // Minimal percent-encoder for the invite URL: every byte of the UTF-8 text
    // is escaped except ASCII letters, digits and -_.~
    private fun percentEncode(text: String): String {
        val out = StringBuilder()
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            val char = byte.toInt().toChar()
            // Negative bytes from multibyte UTF-8 become chars of code 128 or more, so they are
            // always escaped. The code check keeps non-ASCII letters from passing.
            if (char.isLetterOrDigit() && char.code < 128 || char in "-_.~") {
                out.append(char)
            } else {
                // Masking with 0xF keeps negative bytes in range, e.g. 'é' gives %C3%A9.
                out.append('%')
                    .append(HEX[(byte.toInt() shr 4) and 0xF])
                    .append(HEX[byte.toInt() and 0xF])
            }
        }
        return out.toString()
    }
}
