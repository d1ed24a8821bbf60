// Sostituisce: le due reti fisiche del telefono, Wi-Fi e dati mobili, come Android le offre a
// GestoreReti: risponde alle sue ConnectivityManager.requestNetwork con onAvailable (come il
// ConnectivityThread di Android, su un thread suo), con capability Wi-Fi / cellulare e una rete
// attiva sensata (Wi-Fi, niente VPN), e fa arrivare le connessioni aperte con
// Network.openConnection / Network.getSocketFactory a questa macchina (solo loopback),
// contando i byte di ciascuna linea.
//
// Perche' serve: sotto Robolectric 4.18.1 requestNetwork si limita a registrare la callback
// (ShadowConnectivityManager.registerNetworkCallback), nessuna onAvailable arriva da sola; e
// Network.openConnection (okhttp di Android) fallisce alla risoluzione dei nomi
// (NoSuchMethodError InetAddress.getAllByNameOnNet). Qui: le reti sono sottoclassi di
// android.net.Network che risolvono i nomi sulla JVM e danno una SocketFactory che conta; le
// callback si leggono dal registro di ShadowConnectivityManager. Nessuna ombra personalizzata da
// registrare: basta DueReti.installafnz(contesto) prima che l'app chieda le reti.
@file:Suppress("DEPRECATION")

package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.telephony.TelephonyManager
import java.io.FileDescriptor
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object DueReti {

    /**
     * Una linea del telefono. netId = tipo di rete di ConnectivityManager (1 Wi-Fi, 0 dati),
     * perche' ShadowConnectivityManager.getActiveNetwork cerca la rete attiva per tipo.
     * Ogni nome si risolve in 127.0.0.1; gli indirizzi numerici devono essere di loopback.
     */
    class ReteProva(netid: Int, val nome: String) : Network(netid) {
        /** Byte passati su questa linea (grezzi: intestazioni HTTP comprese). */
        val bytericevuti = AtomicLong(0)
        val bytesinviati = AtomicLong(0)
        private val fabbrica = FabbricaProva(this)

        override fun getAllByName(host: String): Array<InetAddress> = arrayOf(risolvifnz(host))
        override fun getByName(host: String): InetAddress = risolvifnz(host)
        override fun getSocketFactory(): SocketFactory = fabbrica
        // I socket della nostra fabbrica sono gia' "su questa linea"; gli altri restano come sono.
        override fun bindSocket(socket: Socket) {}
        override fun bindSocket(socket: DatagramSocket) {}
        override fun bindSocket(fd: FileDescriptor) {}
        override fun toString(): String = "$nome(${getNetId()})"
    }

    private class FabbricaProva(val rete: ReteProva) : SocketFactory() {
        override fun createSocket(): Socket = PresaProva(rete)
        override fun createSocket(host: String, porta: Int): Socket =
            PresaProva(rete).apply { connect(InetSocketAddress(risolvifnz(host), porta)) }
        override fun createSocket(host: String, porta: Int, locale: InetAddress?, portalocale: Int): Socket =
            createSocket(host, porta)
        override fun createSocket(host: InetAddress, porta: Int): Socket =
            PresaProva(rete).apply { connect(InetSocketAddress(host, porta)) }
        override fun createSocket(host: InetAddress, porta: Int, locale: InetAddress?, portalocale: Int): Socket =
            createSocket(host, porta)
    }

    /** Socket che accetta solo destinazioni di loopback e conta i byte sulla sua linea. */
    private class PresaProva(val rete: ReteProva) : Socket() {
        private var ingresso: InputStream? = null
        private var uscita: OutputStream? = null

        override fun connect(indirizzo: SocketAddress, timeout: Int) {
            val a = indirizzo as? InetSocketAddress ?: throw IOException("indirizzo non supportato: $indirizzo")
            val ip = a.address ?: risolvifnz(a.hostString)
            if (!ip.isLoopbackAddress) throw IOException("${rete.nome}: solo loopback, non $ip")
            super.connect(InetSocketAddress(ip, a.port), timeout)
        }

        override fun connect(indirizzo: SocketAddress) = connect(indirizzo, 0)

        @Synchronized override fun getInputStream(): InputStream =
            ingresso ?: object : FilterInputStream(super.getInputStream()) {
                override fun read(): Int {
                    val b = super.read()
                    if (b >= 0) rete.bytericevuti.incrementAndGet()
                    return b
                }
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    val n = super.read(b, off, len)
                    if (n > 0) rete.bytericevuti.addAndGet(n.toLong())
                    return n
                }
            }.also { ingresso = it }

        @Synchronized override fun getOutputStream(): OutputStream =
            uscita ?: object : FilterOutputStream(super.getOutputStream()) {
                override fun write(b: Int) {
                    out.write(b)
                    rete.bytesinviati.incrementAndGet()
                }
                override fun write(b: ByteArray, off: Int, len: Int) {
                    out.write(b, off, len)
                    rete.bytesinviati.addAndGet(len.toLong())
                }
            }.also { uscita = it }
    }

    fun risolvifnz(host: String): InetAddress {
        val h = host.trim().removePrefix("[").removeSuffix("]")
        val numerico = h.isNotEmpty() && (h.all { it.isDigit() || it == '.' } || h.contains(':'))
        if (!numerico) return InetAddress.getByAddress(h, byteArrayOf(127, 0, 0, 1))
        val ip = InetAddress.getByName(h)
        if (!ip.isLoopbackAddress) throw UnknownHostException("solo loopback su queste reti: $host")
        return ip
    }

    // ---------------------------------------------------------------- stato

    val tipowifi = ConnectivityManager.TYPE_WIFI    // 1
    val tipodati = ConnectivityManager.TYPE_MOBILE  // 0

    @Volatile var wifi: ReteProva? = null
        private set
    @Volatile var dati: ReteProva? = null
        private set
    private val capacita = HashMap<Network, NetworkCapabilities>()
    private val proprieta = HashMap<Network, LinkProperties>()
    @Volatile private var generazione = 0
    private var filo: Thread? = null
    private val consegnate = HashSet<Pair<ConnectivityManager.NetworkCallback, Network>>()

    /**
     * Mette in piedi le linee (di norma entrambe) e il "ConnectivityThread" che risponde alle
     * callback registrate ora e dopo. Da chiamare sul thread principale, prima o dopo l'avvio
     * dell'app. Azzera i contatori.
     */
    @Synchronized
    fun installafnz(c: Context, conwifi: Boolean = true, condati: Boolean = true) {
        disinstallafnz()
        val cm = c.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val scm = shadowOf(cm)
        val w = ReteProva(tipowifi, "Wi-Fi")
        val d = ReteProva(tipodati, "Dati")
        val infowifi = ShadowNetworkInfo.newInstance(
            if (conwifi) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, conwifi, conwifi)
        val infodati = ShadowNetworkInfo.newInstance(
            if (condati) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, condati, condati)
        scm.clearAllNetworks()
        scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, infowifi)
        scm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, infodati)
        // La rete attiva di Android: il Wi-Fi se c'e', altrimenti i dati, altrimenti nessuna.
        scm.setActiveNetworkInfo(if (conwifi) infowifi else if (condati) infodati else null)
        scm.setDefaultNetworkActive(conwifi || condati)
        capacita.clear()
        proprieta.clear()
        if (conwifi) {
            scm.addNetwork(w, infowifi)
            capacita[w] = capacitafnz(NetworkCapabilities.TRANSPORT_WIFI, 50_000, true)
            // La "rete locale" del Wi-Fi e' 127/8: un PC sulla LAN (il ponte) e' questa macchina.
            proprieta[w] = proprietafnz("wlan0", byteArrayOf(127, 0, 0, 2), 8)
        }
        if (condati) {
            scm.addNetwork(d, infodati)
            capacita[d] = capacitafnz(NetworkCapabilities.TRANSPORT_CELLULAR, 20_000, false)
            proprieta[d] = proprietafnz("rmnet0", byteArrayOf(127, 0, 0, 3), 32)
        }
        for ((n, caps) in capacita) scm.setNetworkCapabilities(n, caps)
        for ((n, lp) in proprieta) scm.setLinkProperties(n, lp)
        wifi = if (conwifi) w else null
        dati = if (condati) d else null
        synchronized(consegnate) { consegnate.clear() }
        val mia = ++generazione
        filo = Thread({ ciclofnz(mia) }, "ConnectivityThread").apply { isDaemon = true; start() }
    }

    /** Ferma il thread delle consegne (le reti registrate nello shadow restano fino al suo reset). */
    @Synchronized
    fun disinstallafnz() {
        generazione++
        filo?.let { try { it.join(1000) } catch (_: InterruptedException) {} }
        filo = null
    }

    private fun capacitafnz(trasporto: Int, kbps: Int, nonamisura: Boolean): NetworkCapabilities {
        val caps = ShadowNetworkCapabilities.newInstance()
        val s = shadowOf(caps)
        s.addTransportType(trasporto)
        for (cap in listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
            NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
        )) s.addCapability(cap)
        if (nonamisura) s.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        s.setLinkDownstreamBandwidthKbps(kbps)
        s.setLinkUpstreamBandwidthKbps(kbps / 2)
        return caps
    }

    private fun proprietafnz(interfaccia: String, indirizzo: ByteArray, prefisso: Int): LinkProperties {
        val lp = LinkProperties()
        lp.interfaceName = interfaccia
        lp.addLinkAddress(LinkAddress(InetAddress.getByAddress(indirizzo), prefisso))
        return lp
    }

    // ---------------------------------------------------------------- il "ConnectivityThread"

    private fun ciclofnz(mia: Int) {
        while (generazione == mia) {
            try { consegnafnz() } catch (_: Throwable) {}
            try { Thread.sleep(20) } catch (_: InterruptedException) { return }
        }
    }

    /**
     * Per ogni callback registrata presso ShadowConnectivityManager e ogni nostra rete che ne
     * soddisfa la richiesta: onAvailable, onCapabilitiesChanged, onLinkPropertiesChanged, una
     * volta sola. Una callback senza richiesta (registerDefaultNetworkCallback) riceve la rete
     * attiva.
     */
    private fun consegnafnz() {
        val reti = listOfNotNull(wifi, dati)
        for ((cb, registrazione) in registrazionifnz()) {
            val richiesta = campofnz(registrazione, "request") as NetworkRequest?
            @Suppress("UNCHECKED_CAST")
            val disponibili = campofnz(registrazione, "availableNetworks") as MutableSet<Network>?
            for (rete in reti) {
                val caps = capacita[rete] ?: continue
                val va = if (richiesta == null) rete == (wifi ?: dati) else richiesta.canBeSatisfiedBy(caps)
                if (!va) continue
                val nuova = synchronized(consegnate) { consegnate.add(Pair(cb, rete)) }
                if (!nuova) continue
                // Segnata anche nello shadow, cosi' una setNetworkCapabilities non la ripete.
                if (disponibili != null && !disponibili.add(rete)) continue
                cb.onAvailable(rete)
                cb.onCapabilitiesChanged(rete, NetworkCapabilities(caps))
                proprieta[rete]?.let { cb.onLinkPropertiesChanged(rete, LinkProperties(it)) }
            }
        }
    }

    /** Il registro privato delle callback di ShadowConnectivityManager (Robolectric 4.18.1). */
    private fun registrazionifnz(): List<Pair<ConnectivityManager.NetworkCallback, Any>> {
        val f = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks")
        f.isAccessible = true
        val mappa = f.get(null) as Map<*, *>
        return mappa.entries.mapNotNull { (k, v) ->
            if (k is ConnectivityManager.NetworkCallback && v != null) Pair(k, v) else null
        }
    }

    private fun campofnz(o: Any, nome: String): Any? = try {
        val f = o.javaClass.getDeclaredField(nome)
        f.isAccessible = true
        f.get(o)
    } catch (_: Exception) { null }
}
