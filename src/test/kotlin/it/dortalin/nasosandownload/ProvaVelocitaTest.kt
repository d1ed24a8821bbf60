/*
 * Runs the download (D) and upload (U) speed tests from the panel against a local ServerProva that
 * only accepts a fixed token, setting up each test through the UI. Setup starts the server and
 * shrinks the smallest size option to 1 MB. Teardown cancels both tests, waits for them to stop,
 * resets their shared state flows, restores the option and stops the server. As the checks show,
 * fase goes to 2 on a finished run, 3 on a refused or unconfigured run, and back to 0 on cancel.
 * The tests cover a full D and U run, a wrong token, an empty site, cancelling U and the help
 * dialog.
 */
package it.dortalin.nasosandownload

// The speed-test kit is stubs.ServerProva (stubs/ServerProva.kt): down.php?mb=N and up.php at
// baseurl, X-Test-Token checked against tokentest (403 otherwise); byteinviati counts the body
// bytes it sent, bytecaricati the bytes up.php read.

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ServerProva

/**
 * Runs on Robolectric with the default configuration.
 */
@RunWith(RobolectricTestRunner::class)
class ProvaVelocitaTest {
    /**
     * Launches PrincipaleActivity, whose panel the tests drive.
     */
    @get:Rule
    val regola = createAndroidComposeRule<PrincipaleActivity>()

    /**
     * A new server per test instance, started in inizio and stopped in fine.
     */
    private val server = ServerProva()

    // The panel offers 500 MB, 1 GB and 2 GB, and Configurazione.tagliatestmbfnz reads back only
    // those values, so neither the panel nor the saved setting can ask for less. The first option
    // is made 1 MB for these tests: the panel's "500 MB" then means down.php?mb=1 and 1 MB sent.
    private val taglie = glotagliatestopzionimb as MutableList<Long>

    @Before
    fun inizio() {
        // The only token the server accepts. Tests pass this one or a different one through the
        // panel.
        server.tokentest = "segreto"
        server.avviafnz()
        // Sets the first option to 1 MB, so the "500 MB" chip means down.php?mb=1.
        taglie[0] = 1L
    }

    @After
    fun fine() {
        // Both tests are cancelled, since one test may have left either of them running.
        ProvaVelocita.annullafnz()
        ProvaVelocitaInvio.annullafnz()
        // Polls every 20 ms for up to 30 s, then clears state even if a test is still running.
        val limite = System.currentTimeMillis() + 30_000
        while ((ProvaVelocita.inesecuzionefnz() || ProvaVelocitaInvio.inesecuzionefnz()) &&
            System.currentTimeMillis() < limite) Thread.sleep(20)
        // Returns both state flows to their idle values, so the next test starts at fase 0 with no
        // message.
        ProvaVelocita.stato.value = StatoProva(0, 0, 0.0, 0.0, 0.0, 0.0, "")
        ProvaVelocitaInvio.stato.value = StatoProvaInvio(0, 0, 0.0, 0.0, 0.0, 0.0, "")
        // The options list is global and outlives the test, so its first entry is set back to 500.
        taglie[0] = 500L
        server.fermafnz()
        azzerastatofnz()
    }

    // Opens the panel and chooses, as a user does, destination "Altro", site, token and the
    // smallest size.
    private fun sceglifnz(sito: String, token: String) {
        // Opens the speed-test panel.
        regola.onNodeWithText("PROVA VELOCITÀ").performScrollTo().performClick()
        regola.onNodeWithText("Altro").performScrollTo().performClick()
        // After the add bar's field come the panel's two: site, then token.
        regola.onAllNodes(hasSetTextAction())[1].performTextReplacement(sito)
        // Index 0 is the add bar's field, so index 2 is the token field.
        regola.onAllNodes(hasSetTextAction())[2].performTextReplacement(token)
        // Picks the first option, which setup made 1 MB.
        regola.onNodeWithText("500 MB").performScrollTo().performClick()
    }

    /**
     * Scrolls first, because the panel's controls may be off screen.
     */
    private fun toccafnz(testo: String) = regola.onNodeWithText(testo).performScrollTo().performClick()

    /**
     * Waits up to 60 s for any node containing the text.
     */
    private fun attendifnz(testo: String) = regola.waitUntil(60_000) {
        regola.onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun provaDeUConLeScelteDelRiquadroMostranoLaVelocita() {
        sceglifnz(server.baseurl, "segreto")
        toccafnz("Avvia D")
        // fase 2 marks a finished download run.
        regola.waitUntil(60_000) { ProvaVelocita.stato.value.fase == 2 }
        // The run used the panel's site, token and size: down.php?mb=1 sent 1 MB.
        assertEquals(1_000_000L, server.byteinviati.get())
        // The measured speed appears on screen, formatted with unit 0, which is automatic.
        attendifnz(formatvelocitafnz(ProvaVelocita.stato.value.vdownload, 0))

        toccafnz("Avvia U")
        regola.waitUntil(60_000) { ProvaVelocitaInvio.stato.value.fase == 2 }
        // up.php read the same 1,000,000 bytes.
        assertEquals(1_000_000L, server.bytecaricati.get())
        assertTrue(ProvaVelocitaInvio.stato.value.vupload > 0)
        attendifnz(formatvelocitafnz(ProvaVelocitaInvio.stato.value.vupload, 0))
    }

    @Test
    fun tokenSbagliatoMostraIlRifiuto() {
        sceglifnz(server.baseurl, "sbagliato")
        toccafnz("Avvia D")
        // The server's 403 reply is shown as a "Test non disponibile" dialog that mentions the
        // denial.
        attendifnz("Test non disponibile")
        regola.onNodeWithText("negato l'accesso (403)", substring = true).assertExists()
        // The dialog is dismissed before the upload test is started.
        regola.onNodeWithText("OK").performClick()
        // A refused run ends in fase 3.
        regola.waitUntil(60_000) { ProvaVelocita.stato.value.fase == 3 }

        toccafnz("Avvia U")
        attendifnz("Test non disponibile")
        regola.onNodeWithText("negato l'accesso (403)", substring = true).assertExists()
        regola.waitUntil(60_000) { ProvaVelocitaInvio.stato.value.fase == 3 }
    }

    @Test
    fun sitoVuotoDaLaFase3ConIlMessaggio() {
        // An empty site with a valid token is enough to make both runs fail.
        sceglifnz("", "segreto")
        toccafnz("Avvia D")
        toccafnz("Avvia U")
        // Each test shows its own "non inserito" message, so two must be on screen.
        regola.waitUntil(10_000) {
            regola.onAllNodesWithText("non inserito", substring = true).fetchSemanticsNodes().size == 2
        }
        assertEquals(3, ProvaVelocita.stato.value.fase)
        assertEquals(3, ProvaVelocitaInvio.stato.value.fase)
    }

    @Test
    fun annullaURiportaAInattiva() {
        sceglifnz(server.baseurl, "segreto")
        toccafnz("Avvia U")
        // Waits for the cancel button, which is only there while U runs.
        attendifnz("Annulla U")
        toccafnz("Annulla U")
        regola.waitUntil(30_000) { !ProvaVelocitaInvio.inesecuzionefnz() }
        // Cancelling returns to fase 0, not to the error fase 3.
        assertEquals(0, ProvaVelocitaInvio.stato.value.fase)
        attendifnz("Avvia U")
        // up.php read no bytes at all.
        assertEquals(0L, server.bytecaricati.get())
    }

    @Test
    fun aiutoSiApreDalPulsanteESiChiudeConCapitoOIndietro() {
        // Help needs neither site nor token.
        sceglifnz("", "")
        toccafnz("Come configurare il tuo sito")
        // "Capito" closes the help dialog.
        regola.onNodeWithText("Capito").performClick()
        regola.onNodeWithText("Capito").assertDoesNotExist()
        toccafnz("Come configurare il tuo sito")
        regola.onNodeWithText("Capito").assertExists()
        // System back closes it too.
        Espresso.pressBack()
        regola.onNodeWithText("Capito").assertDoesNotExist()
    }
}
