/*
 * Turns numbers, speeds and byte counts into Italian-style strings with a comma as decimal
 * separator. All of them build on formatnumerofnz and use decimal units of 1000.
 */
package it.dortalin.nasosandownload

import java.util.Locale
import kotlin.math.floor

// Helpers per formattazione numeri
// NB: usiamo Locale.ITALY per avere la virgola come separatore decimale
fun formatnumerofnz(valore: Double, decimali: Int): String {
    // The %f format has no grouping flag, so 1234.5 with 2 decimals prints "1234,50" with no
    // thousands separator.
    return "%.${decimali}f".format(Locale.ITALY, valore)
}

// Rimuove eventuali zeri finali superflui (es. 16.000 -> 16)
fun formatnumerounitafnz(valore: Double): String {
    return when {
        // Whole values drop their decimals, so 16.0 gives "16". Otherwise 1.5 becomes "1,500" and
        // then "1,5".
        valore == floor(valore) -> valore.toLong().toString()
        else -> formatnumerofnz(valore, 3).trimEnd('0').trimEnd(',')
    }
}

// unita: 1=KB/s, 2=MB/s, altrimenti auto
fun formatvelocitafnz(bytealsecondo: Double, unita: Int): String {
    val kb = bytealsecondo / gloperkb
    val mb = kb / gloperkb
    return when {
        // The kb > 0 check makes zero print as "0" instead of "0,0".
        unita == 1 -> "${formatnumerofnz(kb, if (kb < 10.0 && kb > 0.0) 1 else 0)} KB/s"
        unita == 2 -> "${formatnumerofnz(mb, if (mb < 10.0) 2 else 1)} MB/s"
        // In auto mode MB/s starts at 1000 KB/s. For example, 2_500_000 bytes/s gives kb 2500 and
        // mb 2.5, printed "2,50 MB/s".
        kb >= gloperkb -> "${formatnumerofnz(mb, if (mb < 10.0) 2 else 1)} MB/s"
        //KB/s: un decimale sotto 10, altrimenti intero
        else -> "${formatnumerofnz(kb, if (kb < 10.0 && kb > 0.0) 1 else 0)} KB/s"
    }
}

fun formatdimensionefnz(bytes: Long): String {
    val kb = bytes / gloperkb
    val mb = kb / gloperkb
    val gb = mb / gloperkb
    return when {
        // The largest unit of at least 1 is used, and below one KB the raw byte count prints.
        gb >= 1.0 -> "${formatnumerofnz(gb, 2)} GB"
        mb >= 1.0 -> "${formatnumerofnz(mb, if (mb < 10.0) 2 else 1)} MB"
        // For example, 1023 bytes gives kb 1.023, printed "1 KB", while 999 bytes prints "999 B".
        kb >= 1.0 -> "${formatnumerofnz(kb, 0)} KB"
        else -> "$bytes B"
    }
}
