/*
 * Formats numbers with one shared Persian (Iran) number format, adds a toman suffix, and maps mode
 * codes to labels.
 */
package ir.ralviren.chat.ui.util

import java.text.NumberFormat
import java.util.Locale

private val faNumber: NumberFormat = NumberFormat.getNumberInstance(Locale("fa", "IR"))

fun formatFaNumber(value: Int): String = faNumber.format(value.toLong())

fun formatFaNumber(value: Long): String = faNumber.format(value)

fun formatToman(value: Int): String = "${formatFaNumber(value)} تومان"

/**
 * Matching ignores case; an unknown mode passes through unchanged, and null shows a dash.
 */
fun modeLabelFa(mode: String?): String = when (mode?.lowercase()) {
    "auto" -> "Auto"
    "manual" -> "دستی"
    "premium" -> "Premium"
    else -> mode ?: "—"
}
