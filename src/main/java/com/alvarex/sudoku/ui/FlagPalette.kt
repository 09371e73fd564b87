package com.alvarex.sudoku.ui

/** Flag aspect ratio (width / height) for the language selector cards. */
const val FLAG_ASPECT = 1.5f

/** Corner radius as a fraction of a flag tile's shorter side. */
const val FLAG_CORNER_FRACTION = 0.22f
