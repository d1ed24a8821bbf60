/*
 * Builds a file name by turning each disallowed character of the trimmed input into '_', then
 * keeping only the tail and patching unusable results.
 */
package it.dortalin.nasosandownload

// Rende un nome di file sicuro: solo lettere, cifre, '_', '-', '.', al massimo gli ultimi 120 caratteri
fun sanificanomefilefnz(nome: String): String {
    val sicuro = StringBuilder()
    for (carattere in nome.trim()) {
        when {
            carattere.isLetterOrDigit() || carattere == '_' || carattere == '-' || carattere == '.' -> sicuro.append(carattere)
            carattere == ' ' -> sicuro.append('_')
            else -> sicuro.append('_')
        }
    }

    var risultato = sicuro.toString()
    if (risultato.length > 120) risultato = risultato.substring(risultato.length - 120)
    // For example, "@@" first becomes "__" and is replaced here, as is "..", so the result is
    // never empty.
    if (risultato.isEmpty() || risultato.all { it == '_' || it == '.' }) risultato = "download"
    // The added '_' turns "-a" into "_-a" and can bring a cut name to 121 characters.
    if (risultato.startsWith("-") || risultato.startsWith(".")) risultato = "_" + risultato
    return risultato
}
