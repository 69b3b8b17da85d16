/*
 * Shows a conversation in a WebView as one HTML page. The page is rebuilt from the whole list on
 * each update and ends with a script that scrolls to the chosen message.
 */
package com.zenmebex.android.features.messages.ui.components

import android.text.TextUtils
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.zenmebex.android.features.messages.model.Message
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The messages as one HTML page, scrolled to scrollState's message or else to the last one. Each
 * unread message is marked read through viewMessage once shown.
 */
@Composable
fun WebViewMessageList(
    messages: State<List<Message>>,
    modifier: Modifier = Modifier,
    scrollState: MutableState<Message?>,
    viewMessage: (String) -> Unit
) {
    val list = messages.value
    // An explicit scroll target wins over the last message. With an empty list and no target, no
    // scroll script is written.
    val target = scrollState.value?.id ?: list.lastOrNull()?.id
    // Keyed on the list, so every new list object reruns the effect and reports its unread ids
    // again.
    LaunchedEffect(list) {
        list.filter { !it.read }.forEach { viewMessage(it.id) }
    }
    AndroidView(
        factory = { context -> WebView(context).apply { settings.javaScriptEnabled = true } },
        modifier = modifier,
        update = { webView ->
            webView.loadDataWithBaseURL(null, html(list, target), "text/html", "utf-8", null)
        }
    )
}

private val timeFormat = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())

private fun html(messages: List<Message>, target: String?) = buildString {
    append("<html><body style=\"font-family:sans-serif\">")
    messages.forEach { message ->
        val content = if (message.type == "text/html") message.content else TextUtils.htmlEncode(message.content)
        // The m prefix ties the div to the scroll script, e.g. message 110 gets id m110.
        append("<div id=\"m${message.id}\" style=\"margin:8px 0\"><b>${TextUtils.htmlEncode(message.participant.name)}</b> ")
        append("<small>${timeFormat.format(message.createdAt)}</small><div>$content</div></div>")
    }
    // Written after all the divs so the target element exists when the script runs.
    if (target != null) append("<script>document.getElementById('m$target').scrollIntoView()</script>")
    append("</body></html>")
}
