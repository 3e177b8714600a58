/*
 * Parses the text once per markdown value into blocks, each either a paragraph or a list item,
 * then renders every block through a local styler that adds bold and code spans. Blocks and inline
 * spans are handled in separate passes. Markers that cross a block boundary therefore stay as
 * literal characters.
 */
package com.obtenor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Renders simple markdown: blank lines separate paragraphs, lines starting with "-", "*", "+" or
 * "1." / "1)" are list items (bulleted, or keeping their number), and inside any line **bold**
 * and `code` are styled; code sits on codeBackground. Anything else is shown as written.
 */
@Composable
fun MarkdownMessageText(
    markdown: String,
    tokens: AppThemeTokens,
    contentColor: Color = tokens.text,
    codeBackground: Color = tokens.soft,
) {
    // Each block is (list marker or null for a paragraph, text).
    val blocks = remember(markdown) {
        // Group 1 captures the marker and group 2 the item text; for example "  2) milk" gives
        // "2)" and "milk". Whitespace must follow the marker, so "-x" or "**bold**" at the start
        // of a line is not an item.
        val listItem = Regex("""^\s*([-*+]|\d+[.)])\s+(.*)$""")
        val result = mutableListOf<Pair<String?, String>>()
        var paragraph = ""
        markdown.lines().forEach { line ->
            val item = listItem.find(line)
            // A blank line or a list item closes the running paragraph, and list items never join
            // one. Consecutive non-blank lines merge into a single paragraph, each trimmed and
            // joined by a newline.
            if (line.isBlank() || item != null) {
                if (paragraph.isNotEmpty()) result += null to paragraph
                paragraph = ""
                if (item != null) result += item.groupValues[1] to item.groupValues[2]
            } else {
                paragraph = if (paragraph.isEmpty()) line.trim() else paragraph + "\n" + line.trim()
            }
        }
        // Flushes the last paragraph, which no blank line closed.
        if (paragraph.isNotEmpty()) result += null to paragraph
        result
    }
    // Group 1 holds bold text and group 2 code. Matching runs left to right, so an unclosed ** or
    // backtick stays literal. Neither span can cross a newline inside a paragraph.
    val inline = remember { Regex("""\*\*(.+?)\*\*|`([^`]+)`""") }
    fun styled(text: String): AnnotatedString = buildAnnotatedString {
        // start marks the end of the previous match. Text between matches is appended unstyled,
        // and each match contributes only its inner text, without the ** or backticks.
        var start = 0
        inline.findAll(text).forEach { match ->
            append(text.substring(start, match.range.first))
            val bold = match.groups[1]
            if (bold != null) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold.value) }
            } else {
                withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBackground)) {
                    append(match.groupValues[2])
                }
            }
            // range.last is inclusive, hence the + 1.
            start = match.range.last + 1
        }
        append(text.substring(start))
    }
    val style = MaterialTheme.typography.bodyMedium
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { (marker, text) ->
            if (marker == null) {
                Text(styled(text), color = contentColor, style = style)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Numbered markers are shown as written, so "3)" stays "3)". The markers -, *
                    // and + all become a bullet.
                    Text(if (marker.first().isDigit()) marker else "•", color = contentColor, style = style)
                    Text(styled(text), color = contentColor, style = style)
                }
            }
        }
    }
}
