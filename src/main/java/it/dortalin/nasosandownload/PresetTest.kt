/*
 * Holds a preset's name, a range flag and a size parameter name.
 */
package it.dortalin.nasosandownload

data class PresetTest(
    val nome: String,
    val rangesi: Boolean,
    val parametrotaglia: String
)
