package it.dortalin.nasosandownload

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SchermataPrincipaleTest {
    @get:Rule
    val regola = createAndroidComposeRule<PrincipaleActivity>()

    @After
    fun fine() = azzerastatofnz()

    private fun scrivilinkfnz(link: String) {
        regola.onNode(hasSetTextAction()).performTextInput(link)
        regola.onNodeWithText("Aggiungi").performClick()
        regola.waitForIdle()
    }

    @Test
    fun avvioMostraLaSchermataPrincipale() {
        // L'Application del manifest e' partita e ha caricato i gestori.
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is DortaLinDownloadApp)
        regola.onNodeWithText("TOTALE DOWNLOAD").assertExists()
        regola.onNodeWithText("Incolla o scrivi un link http o https").assertExists()
        regola.onNodeWithText("Aggiungi").assertExists()
        regola.onNodeWithText("PROVA VELOCITÀ").assertExists()
        // L'elenco e' l'ultima lista scorrevole della schermata.
        regola.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Nessun download", substring = true))
        regola.onNodeWithText("v1.0", substring = true).assertExists()
    }

    @Test
    fun linkNonHttpMostraErrore() {
        scrivilinkfnz("ftp://esempio/file.zip")
        regola.onNodeWithText("Link non valido", substring = true).assertExists()
        assertTrue(GestoreDownload.elenco.value.isEmpty())
    }

    @Test
    fun vpnAttivaMostraIlBlocco() {
        val cm = regola.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        regola.runOnUiThread { gloripresa.intValue = gloripresa.intValue + 1 }
        regola.onNodeWithText("VPN attiva").assertExists()
        regola.onNodeWithText("Apri impostazioni VPN").assertExists()
        regola.onNodeWithText("TOTALE DOWNLOAD").assertDoesNotExist()
    }
}
