/*
 * Groups one role color with its content color and its container color variants.
 */
package com.syvavik.evedyncatch.ui.theme

import androidx.compose.ui.graphics.Color

data class ColorFamily(
    val color: Color,
    val onColor: Color,
    val colorContainer: Color,
    val onColorContainer: Color
)
