/*
 * Draws a circular avatar that downloads its picture off the main thread and shows initials in the
 * meantime. A helper also lightens design colours in the dark theme.
 */
package com.zenmebex.android.features.core.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A design colour as this theme shows it: lightened on a dark theme. */
@Composable
fun designColorFor(color: Color): Color = if (isSystemInDarkTheme()) lerp(color, Color.White, 0.4f) else color

/** The picture at [image] in a circle; the name's initials until it loads, or without one. */
@Composable
fun Avatar(name: String, image: String?, size: Dp = 40.dp, modifier: Modifier = Modifier) {
    // Keyed on image, so a new address resets the picture to null, and the initials show until the
    // new one loads.
    var bitmap by remember(image) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(image) {
        if (image != null) {
            // runCatching turns any network or decoding failure into null, and decodeStream
            // returns null for data it cannot decode, so a failed load keeps the initials.
            bitmap = withContext(Dispatchers.IO) {
                runCatching { URL(image).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
        }
    }
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
    ) {
        // A delegated property cannot be smart-cast, so it is copied to a local first.
        val loaded = bitmap
        if (loaded != null) {
            Image(loaded.asImageBitmap(), contentDescription = name, modifier = Modifier.size(size))
        } else {
            // Initials are the first letters of the first two non-empty words: "ada  lovelace
            // byron" gives "AL". The text size is 0.4 of the avatar, so 40.dp gives 16.sp.
            Text(
                name.split(" ").filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }.uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = (size.value * 0.4f).sp
            )
        }
    }
}
