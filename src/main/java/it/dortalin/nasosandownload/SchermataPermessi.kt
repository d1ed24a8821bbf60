/*
 * Shows the permission list and the autostart question, and opens the system or manufacturer
 * settings screens that fix missing permissions. RighePermessiFnz runs every check from
 * Permessi.elencofnz and colours each row with colorestatopermessofnz; tapping a row runs its
 * action, which can lead to apriavvioautomaticofnz or apriimpostazionifnz. Two top-level states
 * tie these together. Opening a manufacturer screen sets gloavvioautomaticoinattesa, so the list
 * then shows the autostart question. A "Si" answer saves the setting and increments gloripresa,
 * and the new key makes the remembered checks run again.
 */
package it.dortalin.nasosandownload

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* Permessi e avvio automatico: elenco dei permessi,
   impostazioni specifiche per marca e avviso. */

/** Contatore che, quando cambia, fa rileggere lo stato dei permessi. */
val gloripresa = mutableIntStateOf(0)
/** Se era aperta l'impostazione del produttore: al ritorno, si chiede se l'avvio automatico è stato attivato. */
val gloavvioautomaticoinattesa = mutableStateOf(false)

/** Schermate di avvio automatico note per i produttori piu diffusi. */
private val componentiavvioautomatico: List<ComponentName> = listOf(
    ComponentName("com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity"),
    ComponentName("com.huawei.systemmanager",
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
    ComponentName("com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
    ComponentName("com.vivo.permissionmanager",
        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    ComponentName("com.oneplus.security",
        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
    ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
    ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")
)

/**
 * Tries each known manufacturer autostart screen in list order and stops at the first one that
 * starts; an absent screen makes startActivity throw, which moves on to the next.
 */
fun apriavvioautomaticofnz(c: Context) {
    for (destinazione in componentiavvioautomatico) {
        try {
            // A new Intent is built on every pass, so a failed attempt leaves no component or
            // flags on the next one.
            val intento = Intent()
            intento.setComponent(destinazione)
            // NEW_TASK lets the start work from a Context that is not an Activity.
            intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(intento)
            // The flag is set only after a screen actually opened, so the question appears when
            // the user returns.
            gloavvioautomaticoinattesa.value = true
            // Returning here skips the app details fallback below; that fallback only runs when no
            // listed screen could be started.
            return
        } catch (_: Exception) {
            // Schermata non presente su questo produttore: si prova la successiva.
        }
    }
    // Nessuna schermata nota: resta il dettaglio dell'app nelle Impostazioni.
    apriimpostazionifnz(c, Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + c.packageName)))
    // Also set after the app details fallback, so the autostart question is asked in this case
    // too.
    gloavvioautomaticoinattesa.value = true
}

/** Apre le Impostazioni; se non riesce, ripiega sul dettaglio dell'app. */
fun apriimpostazionifnz(c: Context, intento: Intent) {
    // The caller's Intent gets the flag added; the same object is changed, not a copy.
    try {
        intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        c.startActivity(intento)
    } catch (_: Exception) {
        // If even the app details screen cannot open, the error is ignored and nothing opens.
        try {
            // The fallback builds its own Intent instead of reusing intento, so it always targets
            // this package's app details page, whatever the caller asked for.
            val intento2 = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + c.packageName))
            intento2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(intento2)
        } catch (_: Exception) { }
    }
}

/**
 * Any value other than verde or giallo, unknown ones included, shows the error colour.
 */
fun colorestatopermessofnz(stato: Int): Color = when (stato) {
    // Each permission check returns one of these Int codes, and this one mapping colours the dot
    // of every row in the list.
    StatoPermesso.verde -> Colori.statook
    StatoPermesso.giallo -> Colori.statoavviso
    else -> Colori.statoerrore
}

/** Elenco dei permessi con il loro stato. */
@Composable
fun RighePermessiFnz() {
    // The context of this composition is used both to run the checks and to run the row actions.
    val c = LocalContext.current
    // Reading intValue here subscribes this composable to gloripresa, so every increment
    // recomposes it and gives remember below a new key.
    val ripresa = gloripresa.intValue
    // Verifica dei permessi, ripetuta a ogni cambio di gloripresa.
    val righe = androidx.compose.runtime.remember(ripresa) { Permessi.elencofnz().map { Pair(it, it.verifica(c)) } }
    Column(modifier = Modifier.fillMaxWidth()) {
        for (r in righe) {
            // azione is nullable: a row without one gets no clickable modifier, so it cannot be
            // tapped and shows no ripple.
            val azione = r.first.azione
            Row(
                modifier = Modifier.fillMaxWidth()
                    .then(if (azione != null) Modifier.clickable { azione(c) } else Modifier)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The small top padding lines the dot up with the label's first line.
                Box(
                    modifier = Modifier.padding(top = 3.dp).size(10.dp)
                        .clip(CircleShape).background(colorestatopermessofnz(r.second)))
                // weight(1f) gives the text column all the width left after the dot, so a long
                // note wraps instead of widening the row.
                Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                    Text(r.first.etichetta, color = Colori.testoetichette, fontSize = 14.sp)
                    Text(r.first.nota, color = Colori.testonota, fontSize = 11.sp)
                }
            }
        }
        // The flag is set as soon as a settings screen is started, so the question is already
        // composed when the user returns. "No" and back only clear the flag: nothing is saved and
        // the rows are not checked again.
        if (gloavvioautomaticoinattesa.value) {
            // Al "Si" l'avvio automatico diventa una configurazione salvata.
            FinestraScelteFnz(
                titolo = "Avvio automatico",
                messaggio = "Hai attivato l'avvio automatico per l'app nelle impostazioni del produttore?",
                pulsanti = listOf(
                    PulsanteFinestra("No", RuoloPulsante.annulla) { gloavvioautomaticoinattesa.value = false },
                    PulsanteFinestra("Si", RuoloPulsante.conferma) {
                        // Saved before the flag is cleared, so the re-check below already sees the
                        // confirmed setting.
                        Configurazione.confermaavvioautomaticofnz(c, true)
                        gloavvioautomaticoinattesa.value = false
                        // Bumping the counter invalidates the remembered rows, so the list shows
                        // the new state at once.
                        gloripresa.intValue = gloripresa.intValue + 1
                    }
                ),
                onIndietro = { gloavvioautomaticoinattesa.value = false }
            )
        }
    }
}

/**
 * A full-width warning bar. The whole row is clickable and forwards taps to onClick; the main
 * screen passes its onPermessi callback here.
 */
@Composable
fun AvvisoPermessiFnz(onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Colori.sfondoscuro)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot uses the same warning colour as the text, which is also the colour of a giallo
        // permission row.
        Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(Colori.statoavviso))
        Text(
            "Alcuni permessi consigliati mancano. Tocca per sistemarli.",
            color = Colori.statoavviso, fontSize = 12.sp,
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}
