/*
 * Helpers for the Robolectric UI tests: a wait loop that also delivers stub service starts and
 * runs the main looper, and a reset of the app singletons between tests.
 */
package it.dortalin.nasosandownload

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Servizi

// Waits up to 2 minutes for condizione, delivering the services' starts and stops (stubs.Servizi)
// and running the main looper between two checks, as the system would.
fun ComposeTestRule.attendiconservizifnz(descrizione: String, condizione: () -> Boolean) =
    waitUntil(descrizione, 120_000) {
        // Pending service starts are delivered before idling, so anything they post to the main
        // looper runs in the same pass.
        Servizi.avviaserviziattesifnz(RuntimeEnvironment.getApplication())
        shadowOf(Looper.getMainLooper()).idle()
        condizione()
    }

// Robolectric keeps one class loader for every test of a run, so the app's singletons outlive a
// test. Called after each test: engines stopped, lists emptied, the next Application loads anew.
fun azzerastatofnz() {
    // campo reads a private field by reflection; a wrong name throws and fails the teardown.
    fun campo(o: Any, nome: String): Any? =
        o.javaClass.getDeclaredField(nome).apply { isAccessible = true }.get(o)
    for (g in listOf<Any>(GestoreDownload, GestoreCaricamento)) {
        // The engines are copied while holding the manager's lock, then stopped and awaited after
        // the lock is released.
        val motori = synchronized(g) { (campo(g, "motori") as Map<*, *>).values.toList() }
        for (m in motori) m!!.javaClass.getMethod("fermafnz", Int::class.java).invoke(m, 1)
        // Engines get up to 30 seconds to finish, polled every 20 ms. After that the lists are
        // cleared anyway.
        val limite = System.currentTimeMillis() + 30_000
        while (motori.any { it!!.javaClass.getMethod("inesecuzionefnz").invoke(it) == true } &&
            System.currentTimeMillis() < limite) Thread.sleep(20)
        synchronized(g) {
            (campo(g, "voci") as MutableList<*>).clear()
            (campo(g, "motori") as MutableMap<*, *>).clear()
            // Clearing inizializzato lets a later inizializzafnz load from storage again, which
            // riavviofnz in the tests relies on.
            g.javaClass.getDeclaredField("inizializzato").apply { isAccessible = true }.setBoolean(g, false)
        }
    }
    GestoreDownload.elenco.value = emptyList()
    GestoreCaricamento.elenco.value = emptyList()
    for (r in GestoreReti.reti) { r.callback = null; r.network = null }
    GestoreReti.javaClass.getDeclaredField("proprietari").apply { isAccessible = true }.setInt(GestoreReti, 0)
    GestoreReti.javaClass.getDeclaredField("attivo").apply { isAccessible = true }.setBoolean(GestoreReti, false)
    gloavvisoattuale.value = null
}
