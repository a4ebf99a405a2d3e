/*
 * Two small composables for recording cards: a centred metric with its value above a muted,
 * translated label, and a full-width row that places a monospace label and its value at the two
 * edges.
 */
package net.talsano.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.talsano.core.ui.tr

/**
 * The value is shown exactly as passed; only the label goes through tr, so callers format numbers
 * and units themselves.
 */
@Composable
internal fun RecordingSummaryMetric(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            tr(label),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun RecordingInfoLine(label: String, value: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Only the label is translated; the value beside it is shown unchanged.
        Text(tr(label), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
        // A missing timestamp shows a dash instead of an empty cell.
        Text(value ?: "–", style = MaterialTheme.typography.bodySmall)
    }
}
