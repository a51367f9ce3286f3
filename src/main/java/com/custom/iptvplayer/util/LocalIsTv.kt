package com.custom.iptvplayer.util

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Compose ağacına TV modunu duyurur; varsayılan değer false. */
val LocalIsTv: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
