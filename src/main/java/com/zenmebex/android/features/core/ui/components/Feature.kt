/*
 * Composition locals for the shown feature and the sliding-menu manager; each throws when read
 * without a provider.
 */
package com.zenmebex.android.features.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.zenmebex.android.data.configuration.Feature
import com.zenmebex.android.widget.SlidingMenuManager

/** The feature whose screens are shown; MainActivity provides it. */
val LocalFeature = staticCompositionLocalOf<Feature> { throw IllegalStateException("No feature") }

val LocalSlidingMenuManager = staticCompositionLocalOf<SlidingMenuManager> {
    throw IllegalStateException("No sliding menu")
}

/**
 * Reads the feature that the nearest provider supplies.
 */
@Composable
fun feature(): Feature = LocalFeature.current
