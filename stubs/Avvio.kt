// Sostituisce: il telefono con il suo launcher. Un programma (non un test: la CI non lo esegue)
// che apre l'app sotto Robolectric come farebbe il launcher: Application e PrincipaleActivity dal
// manifest dell'app (intent MAIN/LAUNCHER, oppure il VIEW di un link, risolto sui filtri del
// manifest), servizi creati e avviati come farebbe Android (Servizi), le due reti (DueReti) e
// ServerProva acceso con un file di prova fatto al momento. Stampa i testi sullo schermo (albero
// semantico di Compose di ogni finestra), scrive una schermata PNG e resta su per N secondi
// facendo girare il looper principale, ristampando a intervalli.
//
// Uso: stubs.AvvioKt [secondi=30] [link|demo|nspt:...|-] [png=target/avvio.png]
//   link "demo" = il file di prova su ServerProva; "/percorso" = quel percorso su ServerProva
//   (es. /file/senzarange.bin, /file/vai, /pacchetto-demo); "nspt:1:..." = il QR di PontePc, dato allo
//   scanner (ScannerQr) dopo aver premuto QR; "-" o assente = solo avvio dal launcher.
// Sullo stesso server c'e' SitoCreaLink (il dominio CreaLink delle impostazioni punta li'), con il
// pacchetto "pacchetto-demo" e il biglietto di invio "demo" (token "demo-token").
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import it.dortalin.nasosandownload.Configurazione
import java.io.File
import java.io.FileOutputStream
import java.security.Security
import java.time.Duration
import kotlin.random.Random
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

fun main(args: Array<String>) {
    if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
    }
    System.setProperty("avvio.secondi", args.getOrNull(0) ?: "30")
    System.setProperty("avvio.link", args.getOrNull(1)?.takeIf { it != "-" } ?: "")
    System.setProperty("avvio.png", args.getOrNull(2) ?: "target/avvio.png")
    val esito = JUnitCore().run(Request.method(AvvioHost::class.java, "eseguifnz"))
    for (f in esito.failures) println("AVVIO FALLITO: " + f.trace)
    // Il server, i thread dell'app e di Robolectric non devono tenere in vita la JVM.
    exitProcess(if (esito.wasSuccessful()) 0 else 1)
}

/** Il "telefono": gira dentro Robolectric; il nome non finisce in Test, surefire non lo prende. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvvioHost {

    @Test
    fun eseguifnz() {
        val secondi = System.getProperty("avvio.secondi")?.toIntOrNull() ?: 30
        var link = System.getProperty("avvio.link") ?: ""
        val png = File(System.getProperty("avvio.png") ?: "target/avvio.png")
        val app = RuntimeEnvironment.getApplication()

        val server = ServerProva().avviafnz()
        // File di prova fatto adesso, servito a blocchi e piano (~0,5 MB/s per connessione) per
        // vedere l'avanzamento sulle due linee.
        val demo = Random(System.currentTimeMillis()).nextBytes(24_000_000)
        server.registrafilefnz("/file/demo.bin", demo, "demo-nasosan.bin")
        server.registrafilefnz("/file/senzarange.bin", demo.copyOf(3_000_000), "senzarange.bin", conrange = false)
        server.reindirizzafnz("/file/vai", "/file/demo.bin", 302)
        server.rallentamentoms = 120
        val sito = SitoCreaLink(server).installafnz()
        sito.pacchettofnz("pacchetto-demo", demo.copyOf(3_000_000), "demo-crealink", "bin")
        val biglietto = sito.bigliettofnz("demo", "demo-token")
        println("ServerProva: ${server.baseurl}")
        println("  file a blocchi:  ${server.urlfnz("/file/demo.bin")}  (${demo.size} byte, nome demo-nasosan.bin)")
        println("  senza Range:     ${server.urlfnz("/file/senzarange.bin")}")
        println("  reindirizzato:   ${server.urlfnz("/file/vai")} -> /file/demo.bin")
        println("  test velocita':  ${server.urlfnz("/down.php?mb=10")}  ${server.urlfnz("/up.php")}")
        println("  CreaLink:        ${sito.linkfnz("pacchetto-demo")}  ${sito.linkbigliettofnz(biglietto)}")
        val qr = link.takeIf { it.startsWith("nspt:") }
        if (qr != null) link = ""
        if (link == "demo") link = server.urlfnz("/file/demo.bin")
        else if (link.startsWith("/")) link = server.urlfnz(link)

        DueReti.installafnz(app)
        Configurazione.scrivistringafnz(app, Configurazione.chiavedominiocrealink, server.baseurl)
        cryptox25519coerentefnz()

        // Come il launcher: l'intent MAIN/LAUNCHER del pacchetto, o il VIEW del link risolto
        // sui filtri del manifest.
        val intent = if (link.isEmpty()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("nessuna attivita' MAIN/LAUNCHER nel manifest")
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(app.packageName)
        }
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("nessuna attivita' del manifest accetta $intent")
        intent.setClassName(info.packageName, info.name)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        println("Avvio: $intent")
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(info.name, true, app.classLoader) as Class<Activity>
        val controllore = Robolectric.buildActivity(classe, intent).setup()
        val attivita = controllore.get()

        val looper = shadowOf(Looper.getMainLooper())
        if (qr != null) {
            looper.idleFor(Duration.ofMillis(500))
            premifnz("QR")
            println("QR dato allo scanner: $qr (${if (ScannerQr.rispondifnz(attivita, qr)) "letto" else "nessuna scansione avviata"})")
        }
        var ultimo = ""
        val passoms = 100L
        val passi = (secondi * 1000L / passoms).toInt()
        for (n in 0..passi) {
            Servizi.avviaserviziattesifnz(app)
            looper.idleFor(Duration.ofMillis(passoms))
            if (n % 50 == 0 || n == passi) {
                val testi = testischermofnz()
                val notifiche = Servizi.notifichefnz(app)
                val blocco = (testi + notifiche.map { "[notifica] $it" }).joinToString("\n")
                if (blocco != ultimo || n == passi) {
                    println("---- schermo a ${n * passoms / 1000} s ----")
                    println(blocco)
                    ultimo = blocco
                }
                schermatafnz(attivita, png)
            }
            if (n < passi) Thread.sleep(passoms)
        }
        println("Schermata: ${png.absolutePath}")
        println("Biglietto demo su SitoCreaLink: " + (biglietto.file?.let { "${it.size} byte, sha256 ${SitoCreaLink.shafnz(it)}" }
            ?: "${biglietto.blocchi.size} blocchi, file non ancora composto"))
        println("Richieste a ServerProva: ${server.registro.size}; byte Wi-Fi ${DueReti.wifi?.bytericevuti?.get()}, " +
            "Dati ${DueReti.dati?.bytericevuti?.get()}")

        controllore.pause().stop().destroy()
        Servizi.avviaserviziattesifnz(app)
        Servizi.fermatuttifnz()
        DueReti.disinstallafnz()
        server.fermafnz()
    }
}

/**
 * Sotto Robolectric Conscrypt e' il primo provider e da' KeyFactory "X25519", mentre
 * KeyPairGenerator e KeyAgreement vengono da SunEC, che rifiuta le chiavi di Conscrypt: il ponte
 * (SicurezzaPonte) fallirebbe con InvalidKeyException. Sul telefono un solo provider fa tutto
 * X25519; qui SunEC va davanti. Ritorna la funzione che rimette l'ordine di prima.
 */
fun cryptox25519coerentefnz(): () -> Unit {
    val sunec = Security.getProvider("SunEC") ?: return {}
    val posto = Security.getProviders().indexOf(sunec) + 1
    Security.removeProvider(sunec.name)
    Security.insertProviderAt(sunec, 1)
    return { Security.removeProvider(sunec.name); Security.insertProviderAt(sunec, posto) }
}

/** Tocca il primo nodo cliccabile con quel testo, in qualunque finestra. */
fun premifnz(testo: String): Boolean {
    for (radice in WindowManagerGlobal.getInstance().windowViews) for (compose in radicicomposefnz(radice)) {
        val nodo = trovafnz(compose.semanticsOwner.rootSemanticsNode, testo) ?: continue
        nodo.config[SemanticsActions.OnClick].action?.invoke()
        return true
    }
    return false
}

private fun trovafnz(n: SemanticsNode, testo: String): SemanticsNode? {
    val t = n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
    if (t == testo && n.config.contains(SemanticsActions.OnClick)) return n
    return n.children.firstNotNullOfOrNull { trovafnz(it, testo) }
}

/** I testi di tutte le finestre (attivita' e dialoghi), dall'albero semantico fuso di Compose. */
fun testischermofnz(): List<String> {
    val righe = ArrayList<String>()
    val finestre = try { WindowManagerGlobal.getInstance().windowViews } catch (_: Throwable) { emptyList<View>() }
    for (radice in finestre) {
        if (!radice.isShown) continue
        for (compose in radicicomposefnz(radice)) {
            visitafnz(compose.semanticsOwner.rootSemanticsNode, 0, righe)
        }
    }
    return righe
}

private fun radicicomposefnz(v: View): List<ViewRootForTest> {
    if (v is ViewRootForTest) return listOf(v)
    if (v !is ViewGroup) return emptyList()
    val r = ArrayList<ViewRootForTest>()
    for (i in 0 until v.childCount) r += radicicomposefnz(v.getChildAt(i))
    return r
}

private fun visitafnz(nodo: SemanticsNode, livello: Int, righe: MutableList<String>) {
    val cfg = nodo.config
    val parti = ArrayList<String>()
    cfg.getOrNull(SemanticsProperties.EditableText)?.let { parti += "[campo] \"${it.text}\"" }
    cfg.getOrNull(SemanticsProperties.Text)?.let { t -> parti += t.joinToString(" ") { it.text } }
    cfg.getOrNull(SemanticsProperties.ContentDescription)?.let { parti += "(" + it.joinToString(" ") + ")" }
    var sotto = livello
    if (parti.isNotEmpty()) {
        val bottone = if (cfg.contains(SemanticsActions.OnClick) && cfg.getOrNull(SemanticsProperties.EditableText) == null) "[bottone] " else ""
        righe += "  ".repeat(livello) + bottone + parti.joinToString(" ")
        sotto = livello + 1
    }
    for (figlio in nodo.children) visitafnz(figlio, sotto, righe)
}

/** Disegna la finestra dell'attivita' in un PNG (GraphicsMode NATIVE). */
fun schermatafnz(attivita: Activity, file: File) {
    try {
        val v = attivita.window.decorView
        if (v.width <= 0 || v.height <= 0) return
        val img = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(img))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
    } catch (e: Throwable) {
        println("schermata non riuscita: $e")
    }
}
