package it.dortalin.nasosandownload

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Controllo delle reti fisiche affidato ad Android.
 *
 * Si chiede ad Android una rete Wi-Fi e una rete dati tramite ConnectivityManager,
 * e si lavora attraverso quei "Network".
 */
object GestoreReti {

    val idwifi = 0
    val iddati = 1

    /**
     * Stato di una rete: il Network agganciato e la callback registrata.
     */
    internal class StatoRete {
        /**
         * Volatile because ConnectivityManager callbacks write it on their own thread while other
         * threads read it.
         */
        @Volatile var network: Network? = null
        var callback: ConnectivityManager.NetworkCallback? = null
    }

    internal val reti = arrayOf(StatoRete(), StatoRete())

    /** Per ciascuna linea: Android ha rifiutato il legame alla rete fisica. */
    private val bindfallito = arrayOf(false, false)
    private val ultimoerrore = arrayOf("", "")

    private var attivo = false
    private var proprietari = 0

    private fun gestorefnz(c: Context): ConnectivityManager =
        c.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Richiesta di una rete con INTERNET sul trasporto indicato.
     */
    private fun richiestafnz(trasporto: Int): NetworkRequest =
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(trasporto)
            .build()

    fun attivofnz(): Boolean = attivo

    @Synchronized
    fun avviafnz(c: Context) {
        // proprietari counts owners, so every avviafnz needs a matching fermafnz. Only the first
        // owner clears the bind refusals and last errors; later owners keep them.
        proprietari++
        if (proprietari == 1) {
            for (i in 0..1) { bindfallito[i] = false; ultimoerrore[i] = "" }
        }
        val cm = gestorefnz(c)
        registrafnz(cm, c, idwifi, NetworkCapabilities.TRANSPORT_WIFI)
        registrafnz(cm, c, iddati, NetworkCapabilities.TRANSPORT_CELLULAR)
        attivo = true
    }

    private fun registrafnz(cm: ConnectivityManager, c: Context, id: Int, trasporto: Int) {
        val stato = reti[id]
        // A line that already has a callback is not requested again, so further owners never
        // register a second one. If requestNetwork threw, callback is still null and the next
        // avviafnz tries again.
        if (stato.callback != null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                stato.network = network
                aggiornafnz()
            }

            override fun onLost(network: Network) {
                // A loss reported for some other network leaves the held one in place.
                if (stato.network == network) stato.network = null
                aggiornafnz()
            }

            override fun onUnavailable() {
                stato.network = null
                aggiornafnz()
            }
        }
        try {
            cm.requestNetwork(richiestafnz(trasporto), cb)
            stato.callback = cb
        } catch (e: Exception) {
            GestoreLog.scrivilogfnz(c, "Reti", "requestNetwork $id", "ERRORE", e.toString())
        }
    }

    private fun annullafnz(cm: ConnectivityManager, id: Int) {
        val stato = reti[id]
        val cb = stato.callback
        if (cb != null) {
            try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
        }
        // The state is cleared even if unregister threw, so a later avviafnz registers from
        // scratch.
        stato.callback = null
        stato.network = null
        aggiornafnz()
    }

    @Synchronized
    fun fermafnz(c: Context) {
        // The count never goes below zero, and the callbacks are released only when the last owner
        // stops.
        if (proprietari > 0) proprietari--
        if (proprietari > 0) return
        val cm = gestorefnz(c)
        annullafnz(cm, idwifi)
        annullafnz(cm, iddati)
        attivo = false
    }

    /** Chi è pronto in questo momento: bit 0 Wi-Fi, bit 1 dati. */
    val disponibili = MutableStateFlow(0)

    /**
     * Bitmask of held lines, e.g. only data gives 2 and both give 3.
     */
    internal fun aggiornafnz() {
        var v = 0
        if (reti[idwifi].network != null) v = v or 1
        if (reti[iddati].network != null) v = v or 2
        disponibili.value = v
    }

    fun retefnz(id: Int): Network? = reti[id].network

    /** La rete attiva di Android e' una VPN? */
    fun vpnattivafnz(c: Context): Boolean {
        return try {
            val cm = gestorefnz(c)
            val attiva = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(attiva) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (_: Exception) { false }
    }

    /** La rete e' agganciata. */
    fun reteusabilefnz(c: Context, id: Int): Boolean = reti[id].network != null

    fun reteperbindfnz(c: Context, id: Int): Network? {
        // Once the bind has been refused, this returns null even while the network is still held.
        if (bindfallito[id]) return null
        return reti[id].network
    }

    /**
     * Le linee con una rete agganciata. Se non ce n'e' nessuna, la linea
     * corrispondente alla rete attiva di Android.
     */
    fun idlineefnz(c: Context): List<Int> {
        val vivi = (0..1).filter { reti[it].network != null }
        // The fallback is always a single line, from the active network's transport. It is Wi-Fi
        // if that cannot be read.
        return if (vivi.isNotEmpty()) vivi else listOf(idperretefnz(c, null))
    }

    /**
     * Attende prima che almeno una rete sia agganciata, poi per un margine
     * ulteriore che lo siano entrambe, a passi di 100 ms.
     */
    fun attendiretefnz(fermarefnz: () -> Boolean, attendifnz: (Long) -> Unit) {
        // First waits up to gloattesaretems for any network, then up to glomargineseconda for
        // both, in 100 ms steps. Either wait stops early when fermarefnz returns true.
        var attesoprima = 0L
        while (!fermarefnz() && attesoprima < gloattesaretems) {
            if (reti[idwifi].network != null || reti[iddati].network != null) break
            attendifnz(100L)
            attesoprima += 100L
        }
        var atteso = 0L
        while (!fermarefnz() && atteso < glomargineseconda) {
            if (reti[idwifi].network != null && reti[iddati].network != null) break
            attendifnz(100L)
            atteso += 100L
        }
    }

    fun registraerrorefnz(c: Context, id: Int, fase: String, e: Throwable?, dettaglio: String) {
        val sb = StringBuilder(fase)
        // A missing message adds nothing, and the trim drops the trailing space.
        if (e != null) sb.append(": ").append(e.javaClass.simpleName).append(' ').append(e.message ?: "")
        if (dettaglio.isNotEmpty()) sb.append(' ').append(dettaglio)
        ultimoerrore[id] = sb.toString().trim()

        // Un rifiuto del legame (EPERM / "Binding socket") si segna una volta sola:
        // da quel momento la linea passa al routing di default.
        val msg = e?.message ?: ""
        // The text is checked only until the first refusal, while ultimoerrore is overwritten on
        // every call.
        if (!bindfallito[id]) {
            if (msg.contains("EPERM") || msg.contains("Binding socket")) {
                bindfallito[id] = true
                val nome = if (id == idwifi) "Wi-Fi" else "dati"
                GestoreLog.scrivilogfnz(c, "Reti", "bind $nome", "WARN",
                    "Android rifiuta il legame alla rete fisica ($msg): la linea passa al routing di default")
            }
        }
    }

    /**
     * Elenco leggibile delle reti offerte da Android, con trasporto, capability
     * e se sono agganciate o attive.
     */
    fun elencoreteandroidfnz(c: Context): String {
        return try {
            val cm = gestorefnz(c)
            val attiva = cm.activeNetwork
            val sb = StringBuilder()
            for (n in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(n) ?: continue
                val trasporto = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "dati mobili"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                    else -> "altro"
                }
                val nostra = when (n) {
                    reti[idwifi].network -> "si (come Wi-Fi)"
                    reti[iddati].network -> "si (come dati)"
                    else -> "no"
                }
                if (sb.isNotEmpty()) sb.append("; ")
                sb.append(trasporto)
                    .append(" [internet=").append(if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) "si" else "no")
                    .append(" validata=").append(if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "si" else "no")
                    .append(" agganciata=").append(nostra)
                    .append(" attiva=").append(if (n == attiva) "si" else "no")
                    .append(']')
            }
            if (sb.isEmpty()) "nessuna connessione offerta da Android" else sb.toString()
        } catch (e: Exception) {
            "elenco connessioni non leggibile (${e.javaClass.simpleName})"
        }
    }

    /**
     * Aggiunge al messaggio l'elenco delle reti di Android e lo stato di
     * ciascuna linea con il suo ultimo errore.
     */
    fun causacompletafnz(c: Context, intro: String): String {
        val sb = StringBuilder(intro.trim())
        sb.append(" | Connessioni Android: ").append(elencoreteandroidfnz(c))
        for (i in 0..1) {
            val nome = if (i == idwifi) "Wi-Fi" else "Dati"
            sb.append(" | ").append(nome).append(": ")
            when {
                reti[i].network == null -> sb.append("non agganciata")
                bindfallito[i] -> sb.append("agganciata, legame rifiutato (routing di default)")
                else -> sb.append("agganciata")
            }
            if (ultimoerrore[i].isNotEmpty()) sb.append(", ultimo errore: ").append(ultimoerrore[i])
        }
        return sb.toString()
    }

    /** Banda in discesa segnalata da Android, 0 se la rete non e' agganciata o non leggibile. */
    fun bandakbpsfnz(c: Context, id: Int): Int {
        val n = reti[id].network ?: return 0
        return try {
            // Android's downstream figure is an estimate, and a missing value reads as 0.
            gestorefnz(c).getNetworkCapabilities(n)?.linkDownstreamBandwidthKbps ?: 0
        } catch (e: Exception) { 0 }
    }

    /**
     * La linea da preferire: con entrambe agganciate quella con la banda
     * dichiarata da Android maggiore (a parita' il Wi-Fi), -1 se nessuna.
     */
    fun idmigliorefnz(c: Context): Int {
        val wifi = reti[idwifi].network != null
        val dati = reti[iddati].network != null
        if (wifi && dati) {
            val kbpsWifi = bandakbpsfnz(c, idwifi)
            val kbpsDati = bandakbpsfnz(c, iddati)
            // Only a strictly higher data figure wins, so equal readings, both 0 included, pick
            // Wi-Fi.
            if (kbpsDati > kbpsWifi) return iddati
        }
        else if (!wifi) {
            if (dati) return iddati
            // Nessuna rete agganciata.
            return -1
        }
        return idwifi
    }

    /** Wi-Fi o dati secondo il trasporto della rete indicata, o di quella attiva. */
    fun idperretefnz(c: Context, rete: Network?): Int {
        return try {
            val cm = gestorefnz(c)
            val r = rete ?: cm.activeNetwork ?: return idwifi
            val caps = cm.getNetworkCapabilities(r)
            // Only a cellular transport maps to data; VPN, ethernet and unknown transports count
            // as Wi-Fi.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) iddati
            else idwifi
        } catch (e: Exception) { idwifi }
    }

    /**
     * La rete che ha l'host nella propria sottorete locale, null se nessuna.
     */
    fun reteperhostlocalefnz(c: Context, host: String): Network? {
        return try {
            // A host name may trigger a DNS lookup, and any failure returns null.
            val addr = InetAddress.getByName(host)
            val cm = gestorefnz(c)
            for (n in cm.allNetworks) {
                val lp = cm.getLinkProperties(n) ?: continue
                for (la in lp.linkAddresses) {
                    val indirizzolocale = la.address
                    val prefisso = la.prefixLength
                    if (stessosottoretefnz(indirizzolocale, prefisso, addr)) return n
                }
            }
            null
        } catch (e: Exception) { null }
    }

    private fun stessosottoretefnz(indirizzorete: InetAddress, prefisso: Int, indirizzohost: InetAddress): Boolean {
        val a = indirizzorete.address
        val b = indirizzohost.address
        // IPv4 and IPv6 addresses differ in length, so they never match each other.
        if (a.size != b.size) return false
        // A prefix outside 0 to the address bits never matches; a prefix of 0 matches every
        // address of the same family.
        if (prefisso < 0 || prefisso > a.size * 8) return false
        var restante = prefisso
        var i = 0
        while (restante > 0) {
            val bit = if (restante >= 8) 8 else restante
            // For prefix 20 the first two bytes use mask 0xFF and the third uses 4 bits: 0xFF shl
            // 4 = 0xFF0, and 0xFF0 and 0xFF = 0xF0.
            val maschera = (0xFF shl (8 - bit)) and 0xFF
            // toInt sign-extends the byte, but the mask keeps only the low 8 bits.
            if ((a[i].toInt() and maschera) != (b[i].toInt() and maschera)) return false
            restante -= bit
            i++
        }
        return true
    }
}
