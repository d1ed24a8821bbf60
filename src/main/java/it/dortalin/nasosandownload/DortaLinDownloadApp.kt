/*
 * Installs the crash handler before any other step, logs the start, then initialises
 * GestoreDownload and GestoreCaricamento.
 */
package it.dortalin.nasosandownload

import android.app.Application

class DortaLinDownloadApp : Application() {
    override fun onCreate() {
        super.onCreate()
        GestoreLog.installacrashhandlerfnz(this)
        GestoreLog.scrivilogfnz(this, "Avvio", "Application.onCreate", "OK", "processo avviato")
        GestoreDownload.inizializzafnz(this)
        GestoreCaricamento.inizializzafnz(this)
    }
}
