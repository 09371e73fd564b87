package com.alvarex.sudoku.ui

/** The 8 avatar bases. */
val AVATAR_IDS = listOf("avatar1", "avatar2", "avatar3", "avatar4", "avatar5", "avatar6", "avatar7", "avatar8")

/** Corner radius of an avatar tile, as a fraction of its side. */
const val AVATAR_CORNER_FRACTION = 0.17f

/** Per-base accent colour as hex, in the same order as [AVATAR_IDS]. */
val AVATAR_ACCENTS = listOf(
    "8EB3D1",
    "6D9175",
    "443654",
    "E28D44",
    "FBB996",
    "D2D6D9",
    "E6C57B",
    "246476",
)

/** The accent for [id], or the first accent for anything unknown. */
fun avatarAccent(id: String): String =
    AVATAR_ACCENTS.getOrElse(AVATAR_IDS.indexOf(id)) { AVATAR_ACCENTS.first() }
