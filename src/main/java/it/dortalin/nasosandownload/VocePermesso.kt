/*
 * Immutable entry with labels, a required flag, an Int-returning Context check and an optional
 * action.
 */
package it.dortalin.nasosandownload

import android.content.Context

class VocePermesso(
    val id: String,
    val etichetta: String,
    val nota: String,
    val necessario: Boolean,
    val verifica: (Context) -> Int,
    val azione: ((Context) -> Unit)?,
)
