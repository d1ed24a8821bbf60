package it.dortalin.nasosandownload

/**
 * Velocita' misurata sui bytes ricevuti dalle due reti, come media mobile.
 */
class Misuratore {
    /** Peso della media mobile: quanto conta l'ultima misura rispetto alla fila. */
    val peso = 0.6
    @Volatile var vwifi = 0.0
    @Volatile var vdati = 0.0
    private var precwifi = 0L
    private var precdati = 0L
    private var precora = 0L
    private var inizializzato = false

    fun vtotalefnz(): Double = vwifi + vdati

    fun campionafnz(bytewifi: Long, bytedati: Long, ora: Long) {
        if (!inizializzato) {
            precwifi = bytewifi; precdati = bytedati; precora = ora
            inizializzato = true
            return
        }
        val dt = (ora - precora) / 1000.0
        // The previous values are not updated here, so the skipped bytes count toward the next
        // sample.
        if (dt < 0.2) return  // Troppo ravvicinato: lo prendo al prossimo giro.
        val dw = bytewifi - precwifi
        val dd = bytedati - precdati
        // A counter that went backwards counts as 0 rather than a negative speed.
        val istw = (dw.coerceAtLeast(0L)) / dt
        val istd = (dd.coerceAtLeast(0L)) / dt
        // Example: vwifi 1000 and instantaneous 2000 give 0.6·2000 + 0.4·1000 = 1600 bytes/s.
        vwifi = peso * istw + (1 - peso) * vwifi
        vdati = peso * istd + (1 - peso) * vdati
        // Sotto 1 byte/s si considera fermo.
        if (vwifi < 1.0) vwifi = 0.0
        if (vdati < 1.0) vdati = 0.0
        precwifi = bytewifi; precdati = bytedati; precora = ora
    }

    fun azzerafnz() {
        vwifi = 0.0; vdati = 0.0
        // The next sample only rebases the counters and computes no speed.
        inizializzato = false
    }
}
