/*
 * Shows the user's token usage and spending on one scrollable screen. The first composition asks
 * the view model to load, and recomposition follows its usage, loading and error flows. While
 * loading only a spinner shows. Once loading ends, any error appears above the data: a summary
 * card with quota progress, per-mode totals built from recent events, and up to five entries from
 * the per-model list.
 */
package ir.ralviren.chat.ui.usage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.data.usage.UsageDetailDto
import ir.ralviren.chat.data.usage.UsageEventDto
import ir.ralviren.chat.ui.util.formatFaNumber
import ir.ralviren.chat.ui.util.formatToman
import ir.ralviren.chat.ui.util.modeLabelFa

/**
 * Groups events by lowercased mode, with a null mode counted as "auto", then sums request counts
 * and userChargeToman and sorts by cost, highest first. Example: charges 10 ("Auto"), 5 (null) and
 * 30 ("premium") give premium with 1 request and 30, then auto with 2 requests and 15. An empty
 * list gives an empty result.
 */
private fun aggregateByMode(events: List<UsageEventDto>): List<ModeUsageRow> {
    // mutableMapOf keeps insertion order, and sortedByDescending is stable, so modes with equal
    // cost stay in first-seen order.
    val acc = mutableMapOf<String, ModeUsageRow>()
    for (event in events) {
        // Lowercasing merges spellings like "Auto" and "auto" into one row.
        val key = (event.mode ?: "auto").lowercase()
        // A mode seen for the first time starts from a row with zero requests and zero cost.
        val previous = acc[key] ?: ModeUsageRow(key, 0, 0)
        acc[key] = previous.copy(
            requests = previous.requests + 1,
            costToman = previous.costToman + event.userChargeToman,
        )
    }
    return acc.values.sortedByDescending { it.costToman }
}

@Composable
fun UsageScreen(vm: UsageViewModel) {
    // Each collected value triggers recomposition when its flow emits.
    val usage by vm.usage.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val scroll = rememberScrollState()

    // Keyed on Unit, so load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
    ) {
        Text("مصرف و هزینه", style = MaterialTheme.typography.headlineMedium)
        Text(
            "جزئیات مصرف به تفکیک حالت Auto، Premium و دستی",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )

        // While loading, the error and any earlier data are hidden behind the spinner.
        if (loading) {
            CircularProgressIndicator()
        } else {
            if (error != null) {
                // error is a delegated property, which Kotlin cannot smart-cast after the null
                // check, so it is asserted here.
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }
            // Copying to a local val lets the null check smart-cast dto.
            val dto = usage
            if (dto != null) {
                UsageSummaryCard(dto)
                Spacer(Modifier.height(16.dp))
                // Without detail, the list is empty and the "no requests" message shows. Per-mode
                // totals cover only these recent events.
                val events = dto.detail?.recentEvents ?: emptyList()
                val modeRows = aggregateByMode(events)
                Text("مصرف به تفکیک حالت", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                if (modeRows.isEmpty()) {
                    Text("هنوز درخواستی ثبت نشده.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    modeRows.forEach { row ->
                        ModeUsageCard(row)
                        Spacer(Modifier.height(8.dp))
                    }
                }
                // Takes the first five entries in the order received, with no sorting here. A null
                // byModel hides the section. An empty list still shows the heading with no rows.
                dto.detail?.byModel?.take(5)?.let { models ->
                    Spacer(Modifier.height(12.dp))
                    Text("پرتکرارترین مدل‌ها", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    models.forEach { m ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp),
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.surface,
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(m.model, style = MaterialTheme.typography.bodySmall)
                                Text(formatToman(m.estimatedCostToman), style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun UsageSummaryCard(dto: UsageDetailDto) {
    // Each figure prefers the detail value and falls back to the top-level field when detail is
    // null.
    val tokensUsed = dto.detail?.tokensUsed ?: dto.used
    val tokenQuota = dto.detail?.tokenQuota ?: dto.quota
    val tokensRemaining = dto.detail?.tokensRemaining ?: dto.remaining
    // Example: 750 used of 1000 gives 0.75. A quota of zero or less gives 0 instead of dividing by
    // zero.
    val progress = if (tokenQuota > 0) tokensUsed.toFloat() / tokenQuota.toFloat() else 0f
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Falls back to a fixed label when detail or its periodLabel is null.
            val periodLabel = dto.detail?.periodLabel ?: "دوره جاری"
            Text(periodLabel, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(8.dp))
            // Usage above quota (1200 of 1000 gives 1.2) is clamped to a full bar.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Text("مصرف: ${formatFaNumber(tokensUsed)} از ${formatFaNumber(tokenQuota)}", style = MaterialTheme.typography.bodyMedium)
            Text(
                "باقی‌مانده: ${formatFaNumber(tokensRemaining)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null planId shows a dash.
            Text(
                "پلن: ${dto.planId ?: "—"}",
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Draws one aggregated mode: its label from modeLabelFa with the request count beneath, and the
 * total cost on the opposite side.
 */
@Composable
private fun ModeUsageCard(row: ModeUsageRow) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text(modeLabelFa(row.mode), style = MaterialTheme.typography.titleMedium)
                Text(
                    "${formatFaNumber(row.requests)} درخواست",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                formatToman(row.costToman),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
