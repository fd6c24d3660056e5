package com.obnoria.module.util

object RegexUtils {
    private val PHONE = Regex("^1[3-9]\\d{9}$")
    private val ID_CARD = Regex("^\\d{17}[\\dXx]$")
    private val ID_CARD_15 = Regex("^\\d{15}$")
    private val HTML_TAG = Regex("<[^>]*>")

    /** A mainland mobile number: 11 digits starting 13 to 19. */
    fun isPhone(phone: String?): Boolean = phone != null && PHONE.matches(phone)

    /** A resident identity card number: 17 digits and a digit or X. */
    fun isCarID(id: String?): Boolean = id != null && ID_CARD.matches(id)

    /** A first-generation identity card number: 15 digits. */
    fun isCarID2(id: String?): Boolean = id != null && ID_CARD_15.matches(id)

    /** The text of an HTML fragment: tags dropped, non-breaking spaces made plain. */
    fun replaceHtml(html: String?): String =
        HTML_TAG.replace(html ?: "", "").replace("&nbsp;", " ").trim()
}
