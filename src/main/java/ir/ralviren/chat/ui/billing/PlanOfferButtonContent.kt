/*
 * Fills a plan's purchase button, showing a small spinner instead of the label while a checkout is
 * running.
 */
package ir.ralviren.chat.ui.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.data.billing.BillingPlanDto

@Composable
private fun RowScope.PlanOfferButtonContent(
    checkoutBusy: Boolean,
    plan: BillingPlanDto,
) {
    if (checkoutBusy) {
        // The spinner is sized to 18dp with a 2dp stroke and uses onPrimary, the colour meant for
        // content drawn on primary surfaces.
        CircularProgressIndicator(
            modifier = Modifier.height(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        // The label is fixed Persian text followed by the plan's name.
        Text("خرید ${plan.name}")
    }
}
