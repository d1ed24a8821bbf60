/*
 * Drives the app through its UI the way a user does, moving between the main screen, settings and
 * the manual and checking what each control stores in Configurazione, LimitiDati, PresetVelocita
 * and Permessi. Helpers find nodes by text, scroll before clicking, press back through the
 * activity's dispatcher, and read the next started intent from the Robolectric shadow. The
 * settings gear has no text, so apriimpostazioni locates it by its position next to "?". Each test
 * starts on the main screen from a freshly launched activity. fine clears the app's shared state
 * afterwards so settings do not leak into the next test.
 */
package it.dortalin.nasosandownload

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

// Header, settings, manual and permissions, reached as the user does from the main screen.
@RunWith(RobolectricTestRunner::class)
class NavigazioneTest {
    /**
     * Launches PrincipaleActivity, which is also the context passed to the Configurazione readers.
     */
    @get:Rule
    val regola = createAndroidComposeRule<PrincipaleActivity>()

    /**
     * Resets the app's global state after every test.
     */
    @After
    fun fine() = azzerastatofnz()

    private fun testo(t: String) = regola.onNodeWithText(t)
    /**
     * Scrolls to the node first, so rows further down a settings list are brought into view before
     * the click.
     */
    private fun tocca(t: String) = testo(t).performScrollTo().performClick()
    /**
     * The main screen is recognised by its "TOTALE DOWNLOAD" heading.
     */
    private fun principale() = testo("TOTALE DOWNLOAD").assertExists()
    /**
     * Runs on the UI thread and goes through the activity's OnBackPressedDispatcher, the same path
     * a system back press takes.
     */
    private fun indietro() = regola.runOnUiThread { regola.activity.onBackPressedDispatcher.onBackPressed() }
    /**
     * Pops the next intent the activity started from the shadow's queue, so each call returns a
     * different intent.
     */
    private fun avviata() = shadowOf(regola.activity).nextStartedActivity

    // The gear has no text: the clickable node on the header's line nearest left of the "?".
    private fun apriimpostazioni() {
        // The "?" button's bounds serve as the reference point for finding the gear.
        val aiuto = testo("?").fetchSemanticsNode().boundsInRoot
        // Keeps clickable nodes with no Text that end left of "?" and whose vertical centre lies
        // within 1 px of it. maxBy then takes the rightmost, and throws if none is left.
        val ingranaggio = regola.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter {
            SemanticsProperties.Text !in it.config && it.boundsInRoot.right <= aiuto.left &&
                abs(it.boundsInRoot.center.y - aiuto.center.y) < 1f
        }.maxBy { it.boundsInRoot.right }
        // The node has no text to match, so it is selected by its semantics id.
        regola.onNode(SemanticsMatcher("ingranaggio") { it.id == ingranaggio.id }).performClick()
        // Confirms the settings screen opened.
        testo("IMPOSTAZIONI").assertExists()
    }

    @Test
    fun intestazioneEIndietro() {
        // The clickable app name in the header opens the site.
        regola.onNode(hasClickAction() and hasText(nomeappvisualizzatofnz())).performClick()
        // The VIEW of the site, and the selector asks for a browser.
        val sito = avviata()
        assertEquals(Uri.parse(glosito), sito.data)
        assertEquals(Intent.ACTION_VIEW, sito.action)
        // The selector carries CATEGORY_APP_BROWSER, so only browsers can handle the VIEW.
        assertTrue(sito.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
        // System back from settings returns to the main screen.
        apriimpostazioni(); indietro(); principale()
        // The on-screen "Indietro" button does the same.
        apriimpostazioni(); testo("Indietro").performClick(); principale()
        // Both ways of leaving are then checked from the manual.
        testo("?").performClick(); testo("MANUALE").assertExists(); indietro(); principale()
        testo("?").performClick(); testo("Indietro").performClick(); principale()
        // The "?" in the header also opens the manual from inside settings.
        apriimpostazioni(); testo("?").performClick(); testo("MANUALE").assertExists()
    }

    @Test
    fun reteConnessioniEBlocchi() {
        val c = regola.activity
        // Opens the RETE section of settings.
        apriimpostazioni(); tocca("RETE")
        // Two taps on + reach 6 and disable it. Five taps on - then reach 1 and disable -, so
        // connections stay within 1 to 6.
        repeat(2) { tocca("+") }
        testo("+").assertIsNotEnabled(); assertEquals(6, Configurazione.connessionifnz(c))
        repeat(5) { tocca("-") }
        testo("-").assertIsNotEnabled(); assertEquals(1, Configurazione.connessionifnz(c))
        // Each chip stores its size in KB, with 1 MB stored as 1024.
        for ((t, kb) in listOf("256 KB" to 256, "512 KB" to 512, "1 MB" to 1024, "2 MB" to 2048, "4 MB" to 4096)) {
            tocca(t); assertEquals(kb, Configurazione.dimbloccokbfnz(c))
        }
    }

    @Test
    fun sitiProvaEDominioCreaLink() {
        val c = regola.activity
        apriimpostazioni(); tocca("SITI DI PROVA VELOCITÀ")
        // The three fields in order are the first preset's site, the "altro" site and the link
        // domain.
        val campi = regola.onAllNodes(hasSetTextAction())
        // Spaces around the input are trimmed before the value is saved.
        campi[0].performTextReplacement(" http://a.example/t/ ")
        campi[1].performTextReplacement("http://b.example/")
        campi[2].performTextReplacement("  crea.example ")
        assertEquals("http://a.example/t/", PresetVelocita.sitofnz(c, PresetVelocita.dortalin))
        assertEquals("http://b.example/", PresetVelocita.sitofnz(c, PresetVelocita.altro))
        // The raw stored key and dominiocrealinkfnz both return the trimmed domain.
        assertEquals("crea.example", Configurazione.leggistringafnz(c, Configurazione.chiavedominiocrealink, ""))
        assertEquals("crea.example", Configurazione.dominiocrealinkfnz(c))
    }

    @Test
    fun limitiMbEGbInPassoFinoAlMassimo() {
        val c = regola.activity
        apriimpostazioni(); tocca("LIMITI DATI MOBILI")
        // Field 0 and field 1 hold the per-download limit in MB and GB. Fields 2 and 3 hold the
        // monthly limit the same way.
        val campi = regola.onAllNodes(hasSetTextAction())
        // 2500 MB shows as "2,5" GB: 1000 MB to the GB, with a decimal comma.
        campi[0].performTextReplacement("2500")
        campi[1].assert(hasText("2,5")); assertEquals(2500L, Configurazione.limitedownloadmbfnz(c))
        // Typing 3,5 GB fills the MB field with 3500.
        campi[3].performTextReplacement("3,5")
        campi[2].assert(hasText("3500")); assertEquals(3500L, Configurazione.limitemensilembfnz(c))
        // 5000 GB is over the cap and is clamped to 1000 GB, which is 1,000,000 MB, in both
        // fields.
        campi[1].performTextReplacement("5000")
        campi[0].assert(hasText("1000000")); campi[1].assert(hasText("1000"))
        assertEquals(1000000L, Configurazione.limitedownloadmbfnz(c))
        // An MB value over the cap is clamped the same way: 99,999,999 becomes 1,000,000.
        campi[2].performTextReplacement("99999999")
        campi[2].assert(hasText("1000000")); campi[3].assert(hasText("1000"))
        assertEquals(1000000L, Configurazione.limitemensilembfnz(c))
    }

    @Test
    fun unitaVelocitaCambiaIlRiepilogo() {
        val c = regola.activity
        // Unit codes are 0 for automatic, 1 for KB/s and 2 for MB/s. At zero speed the main
        // screen's summary reads "0,00 MB/s" in MB/s and "0 KB/s" otherwise.
        for ((scelta, unita, cifra) in listOf(Triple("Sempre MB/s", 2, "0,00 MB/s"),
                Triple("Sempre KB/s", 1, "0 KB/s"), Triple("Automatica", 0, "0 KB/s"))) {
            // Settings are opened anew each round, because "Indietro" leaves them.
            apriimpostazioni(); tocca(scelta)
            assertEquals(unita, Configurazione.unitavelocitafnz(c))
            testo("Indietro").performClick(); testo(cifra).assertExists()
        }
    }

    @Test
    fun contatoreMeseMostratoEAzzerato() {
        val c = regola.activity
        // Adds 12,345,678 bytes to the monthly counter before the screen is opened.
        LimitiDati.aggiungibytesfnz(c, 12_345_678)
        apriimpostazioni(); tocca("LIMITI DATI MOBILI")
        // The screen shows the stored total as formatted by formatdimensionefnz.
        testo(formatdimensionefnz(LimitiDati.bytesmesefnz(c))).assertExists()
        tocca("Azzera")
        // Finding the node inside a dialog tells the confirm button apart from the screen's own
        // "Azzera".
        regola.onNode(hasText("Azzera") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(0L, LimitiDati.bytesmesefnz(c)); testo("0 B").assertExists()
    }

    @Test
    fun permessiStatiAzioniEAvviso() {
        val c = regola.activity
        // Through the shadow, the test can switch the app's notifications off and back on.
        val notifiche = shadowOf(c.getSystemService(NotificationManager::class.java))
        notifiche.setNotificationsEnabled(false)
        // Re-evaluates every permission's verifica each time it is called.
        fun stati() = Permessi.elencofnz().map { it.verifica(c) }
        // The main screen's banner about missing permissions leads to settings.
        testo("Alcuni permessi consigliati mancano. Tocca per sistemarli.").performClick()
        testo("IMPOSTAZIONI").assertExists()
        // With notifications off and the camera not granted, the three states start red, yellow,
        // yellow.
        assertEquals(listOf(StatoPermesso.rosso, StatoPermesso.giallo, StatoPermesso.giallo), stati())
        // Each row opens its own system settings screen, checked through the next started intent.
        tocca("Notifiche"); assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, avviata().action)
        tocca("Fotocamera"); assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, avviata().action)
        // The autostart row targets a vendor security app's package.
        tocca("Avvio automatico"); assertEquals("com.miui.securitycenter", avviata().component?.packageName)
        // Answering "Si" in the dialog turns the second state green with no system grant involved.
        regola.onNode(hasText("Si") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(StatoPermesso.verde, stati()[1])
        notifiche.setNotificationsEnabled(true)
        // Grants the camera through the shadow application, after which every state reads green.
        shadowOf(c.application).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(stati().all { it == StatoPermesso.verde })
        testo("Indietro").performClick()
        // The banner is gone once every permission is green.
        testo("Alcuni permessi consigliati mancano. Tocca per sistemarli.").assertDoesNotExist()
    }

    @Test
    fun manualeUnaSezioneAllaVolta() {
        testo("?").performClick()
        // The manual lists nine sections, and all their titles are on screen together.
        assertEquals(9, glosezionimanuale.size)
        glosezionimanuale.forEach { testo(it.titolo).assertExists() }
        // Destructuring takes the first two sections.
        val (a, b) = glosezionimanuale
        tocca(a.titolo); testo(a.testo).assertExists()
        // Opening a second section closes the first, so only one body is shown at a time.
        tocca(b.titolo); testo(a.testo).assertDoesNotExist(); testo(b.testo).assertExists()
        // Tapping the title of the open section closes it.
        tocca(b.titolo); testo(b.testo).assertDoesNotExist()
    }

    @Test
    fun notificheChiesteUnaVolta() {
        // The first launch has already asked for POST_NOTIFICATIONS and stored the flag recording
        // that it did.
        assertTrue(Configurazione.leggibooleanfnz(regola.activity, Configurazione.chiavenotificheschieste, false))
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(regola.activity).lastRequestedPermission.requestedPermissions)
        // A second activity in the same sandbox reads the stored flag and makes no request.
        val seconda = Robolectric.buildActivity(PrincipaleActivity::class.java).setup()
        assertNull(shadowOf(seconda.get()).lastRequestedPermission)
        // The rule does not manage this activity, so the test tears it down itself.
        seconda.pause().stop().destroy()
    }
}
