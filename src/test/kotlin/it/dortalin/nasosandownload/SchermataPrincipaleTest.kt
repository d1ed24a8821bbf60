package it.dortalin.nasosandownload

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SchermataPrincipaleTest {
    @get:Rule
    val rule = createAndroidComposeRule<PrincipaleActivity>()

    @After
    fun fine() = azzerastatofnz()

    private fun scrivilinkfnz(link: String) {
        rule.onNode(hasSetTextAction()).performTextInput(link)
        rule.onNodeWithText("Aggiungi").performClick()
        rule.waitForIdle()
    }

    @Test
    fun avvioMostraLaSchermataPrincipale() {
        // L'Application del manifest e' partita e ha caricato i gestori.
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is DortaLinDownloadApp)
        rule.onNodeWithText("TOTALE DOWNLOAD").assertExists()
        rule.onNodeWithText("Incolla o scrivi un link http o https").assertExists()
        rule.onNodeWithText("Aggiungi").assertExists()
        rule.onNodeWithText("PROVA VELOCITÀ").assertExists()
        // L'elenco e' l'ultima lista scorrevole della schermata.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Nessun download", substring = true))
        rule.onNodeWithText("v1.0", substring = true).assertExists()
    }

    @Test
    fun linkNonHttpMostraErrore() {
        scrivilinkfnz("ftp://esempio/file.zip")
        rule.onNodeWithText("Link non valido", substring = true).assertExists()
        assertTrue(GestoreDownload.elenco.value.isEmpty())
    }

    @Test
    fun bigliettoCreaLinkApreLaSceltaFile() {
        scrivilinkfnz(glodominiocrealinkdefault + "/upload.php?biglietto=b1&token=t1")
        val avviata = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, avviata.intent.action)
        assertTrue(GestoreDownload.elenco.value.isEmpty())
    }

    @Test
    fun pausaEAnnullaDiUnCaricamento() {
        // Un sito che accetta e non risponde tiene il caricamento in corso.
        val muto = ServerSocket(0)
        val accettate = ArrayList<java.net.Socket>()
        thread(isDaemon = true) { try { while (true) accettate.add(muto.accept()) } catch (_: Exception) {} }
        val c = rule.activity
        Configurazione.scrivistringafnz(c, Configurazione.chiavedominiocrealink, "http://127.0.0.1:${muto.localPort}")
        val f = File(c.cacheDir, "carica.bin").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        GestoreCaricamento.aggiungifilefnz(c, "pacchetto1", "token1", Uri.fromFile(f))
        rule.waitUntil(10_000) { GestoreCaricamento.elenco.value.any { it.stato == StatoCaricamento.incorso } }
        rule.onNodeWithText("Pausa").performScrollTo().performClick()
        rule.waitUntil(30_000) { GestoreCaricamento.elenco.value.any { it.stato == StatoCaricamento.pausa } }
        rule.onNodeWithText("Riprendi").assertExists()
        rule.onNodeWithText("Annulla").performScrollTo().performClick()
        rule.waitUntil(10_000) { GestoreCaricamento.elenco.value.isEmpty() }
        muto.close()
    }

    @Test
    fun vpnAttivaMostraIlBlocco() {
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        rule.runOnUiThread { gloresume.intValue = gloresume.intValue + 1 }
        rule.onNodeWithText("VPN attiva").assertExists()
        rule.onNodeWithText("Apri impostazioni VPN").assertExists()
        rule.onNodeWithText("TOTALE DOWNLOAD").assertDoesNotExist()
    }
}
