/*
 * Reach the Application and its active gathering from composables.
 */
package com.zenmebex.android.features.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.zenmebex.android.Application
import com.zenmebex.android.data.configuration.Gathering

@Composable
fun application(): Application = LocalContext.current.applicationContext as Application

/**
 * Throws until reloadConfiguration has set activeGathering.
 */
@Composable
fun gathering(): Gathering = application().activeGathering
