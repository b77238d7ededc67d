/*
 * Defines the app's fixed color palette as Compose colors: warm cream backgrounds, ink text
 * shades, sage greens, gold, terracotta and amber accents with their pale tints, plus border and
 * divider tones. Each value is parsed once by hex from Theme.kt when TG is first accessed.
 */
package cn.mellatec.health.ui

import androidx.compose.ui.graphics.Color

object TG {
    val cream = hex("F5F0E8")
    val creamSoft = hex("F9F5EF")
    val welcomeTop = hex("FAF5EE")
    val welcomeBot = hex("F0E8D8")

    val ink = hex("2A2620")
    val inkMed = hex("7A7066")
    val inkSoft = hex("B0A89E")
    val inkFaint = hex("C0B8B0")

    val sage = hex("7A8C52")
    val sageDeep = hex("6A8040")
    val sageTint = hex("EEF2E4")
    val sageInk = hex("5A6A3A")

    val gold = hex("D4A040")
    val goldLight = hex("E8C46A")
    val goldDeep = hex("C49838")
    val terracotta = hex("C4725A")
    val terraTint = hex("F5E5DF")

    val amber = hex("C8932C")
    val amberTint = hex("F7ECCF")
    val warmOrange = hex("D4936A")
    val orangeTint = hex("FAE8D4")
    val mistBlue = hex("7A9BAD")
    val blueTint = hex("DCE8F0")
    val brandIndigo = hex("5A62A8")
    val brandPaleTint = hex("EAEBF6")

    val border = hex("E5DDD3")
    val divider = hex("F0EAE2")
    val white = Color.White
}
