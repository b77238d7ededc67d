/*
 * Maps a section key to its health area, sending any unrecognised key to traits.
 */
package cn.mellatec.health.profile

import cn.mellatec.health.ui.GeneHealthArea

fun areaOfSection(key: String): GeneHealthArea =
    when (key) {
        "cancer", "genetic", "disease" -> GeneHealthArea.prevention
        "nutrition" -> GeneHealthArea.nutrition
        "pgx" -> GeneHealthArea.medication
        else -> GeneHealthArea.traits
    }
