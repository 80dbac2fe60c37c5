/*
 * Renders the subscription screen from a BillingViewModel: it collects six of the view model's
 * state flows, starts a load once when the screen is first composed, and then shows either a
 * spinner or the full content in one vertically scrolling column. The content stacks the error and
 * checkout messages, a web payment button, a card for the current plan built from the summary,
 * fixed pitch cards, a comparison table and one offer card per loaded plan. Buying goes through
 * the view model's startCheckout, whose callback receives a URL that is opened in the browser. The
 * single checkoutBusy flag is passed to every offer card, so one pending checkout disables every
 * buy button.
 */
package ir.ralviren.chat.ui.billing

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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.data.billing.BillingPlanDto
import ir.ralviren.chat.data.billing.BillingSummaryDto
import ir.ralviren.chat.ui.util.openInBrowser
import ir.ralviren.chat.ui.util.formatFaNumber
import ir.ralviren.chat.ui.util.formatToman

/**
 * Each Triple is (feature label, free-column cell, pro-column cell) and becomes one body row of
 * ComparisonTable. These cells are fixed text and never change with the loaded plans; only the
 * header names and the price row come from plan data.
 */
private val compareRows =
    listOf(
        Triple("حالت Auto", "✓", "✓"),
        Triple("حالت Premium", "—", "✓"),
        Triple("انتخاب دستی مدل", "—", "✓"),
        Triple("ابزارهای پیشرفته", "محدود", "کامل"),
        Triple("سینک بین دستگاه", "✓", "✓"),
        Triple("پشتیبانی اولویت‌دار", "—", "✓"),
    )

@Composable
fun BillingScreen(vm: BillingViewModel) {
    // collectAsState subscribes to each flow, so a new value in any of these six flows recomposes
    // the screen with it.
    val summary by vm.summary.collectAsState()
    val plans by vm.plans.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val checkoutBusy by vm.checkoutBusy.collectAsState()
    val checkoutMessage by vm.checkoutMessage.collectAsState()
    val ctx = LocalContext.current
    // Keyed on Unit, the effect runs load once when BillingScreen enters composition and not on
    // later recompositions. Leaving the composition and coming back runs it again.
    LaunchedEffect(Unit) { vm.load() }
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp)
    ) {
        Text("اشتراک ExampleApp", style = MaterialTheme.typography.headlineMedium)
        Text(
            "با ارتقای پلن، به Premium، مدل‌های قوی‌تر و ابزارهای حرفه‌ای دسترسی بگیرید.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
        )
        // While loading is true, only the spinner shows below the header. The error, the summary
        // and the plans stay hidden even if they still hold values from an earlier load.
        if (loading) {
            CircularProgressIndicator()
        } else {
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            checkoutMessage?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // Opens the web billing page without going through startCheckout, so it does not
            // depend on any plan or on checkoutBusy.
            OutlinedButton(
                onClick = { openInBrowser(ctx, "https://billing.example/billing") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) { Text("پرداخت از طریق درگاه Zarinpal") }
            Spacer(Modifier.height(12.dp))

            // While summary is null, the current-plan card is left out entirely.
            summary?.let { s -> CurrentPlanCard(s) }
            Spacer(Modifier.height(20.dp))

            Text(
                "چرا ارتقا؟",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // The three pitch cards are fixed text and do not depend on the summary or on the
            // plans.
            PitchCard(
                "پاسخ‌های حرفه‌ای‌تر",
                "با Premium مدل قوی‌تر انتخاب می‌شود — برای پرامپت‌های مهم و خروجی دقیق.",
            )
            Spacer(Modifier.height(8.dp))
            PitchCard(
                "ابزارهای کامل",
                "PDF، Word، جستجوی وب، تحلیل فایل و OCR — همه در یک چت.",
            )
            Spacer(Modifier.height(8.dp))
            PitchCard(
                "مصرف شفاف",
                "سهمیه ماهانه و کیف پول را دقیق ببینید؛ بدون غافلگیری.",
            )

            Spacer(Modifier.height(20.dp))
            Text(
                "مقایسه پلن‌ها",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            // Receives the whole plan list; ComparisonTable picks its two columns itself.
            ComparisonTable(plans = plans)

            Spacer(Modifier.height(20.dp))
            Text(
                "پلن‌های موجود",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            // isCurrent compares each plan id with summary's planId. While summary is null that is
            // a comparison with null, so no card is marked current and every paid plan shows its
            // buy buttons.
            plans.forEach { plan ->
                PlanOfferCard(
                    plan = plan,
                    isCurrent = plan.id == summary?.planId,
                    checkoutBusy = checkoutBusy,
                    onBuy = {
                        vm.startCheckout(plan.id) { url ->
                            openInBrowser(ctx, url)
                        }
                    },
                    onOpenBillingWeb = {
                        openInBrowser(ctx, "https://billing.example/billing")
                    },
                )
                Spacer(Modifier.height(10.dp))
            }

            // A fixed footer note, drawn after the plan cards whenever loading is false.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Text(
                    "تعرفه‌های تکمیلی توکن و بسته اینترنت متناسب با مصرف شماست. جزئیات در پنل وب.",
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Shows the summary's plan name, a usage bar, used versus quota as formatted numbers, and the
 * wallet balance in Toman.
 */
@Composable
private fun CurrentPlanCard(s: BillingSummaryDto) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 2.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                "پلن فعلی شما",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // ifBlank means an empty or whitespace-only plan name shows the free-plan label.
            Text(
                s.planName.ifBlank { "رایگان" },
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(10.dp))
            // The bar fraction is used divided by quota: 250 used of 1000 gives 0.25. A quota of
            // zero or less gives 0f instead of dividing by it.
            val frac =
                if (s.tokenQuota > 0) {
                    s.tokensUsed.toFloat() / s.tokenQuota.toFloat()
                } else {
                    0f
                }
            LinearProgressIndicator(
                progress = { frac },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "مصرف: ${formatFaNumber(s.tokensUsed)} از ${formatFaNumber(s.tokenQuota)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "کیف پول: ${formatToman(s.walletBalanceToman)}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A titled card with a muted body line, used for the three selling points.
 */
@Composable
private fun PitchCard(title: String, body: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(
                body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun ComparisonTable(plans: List<BillingPlanDto>) {
    // Picks the columns: free is the plan with id "free", or else the first plan; pro is the first
    // highlighted plan, or else the second. For [basic, gold(highlighted)], free is basic and pro
    // is gold. If the only plan is highlighted, both columns show that plan. If the list is empty,
    // both are null and the headers fall back to fixed labels.
    val free = plans.find { it.id == "free" } ?: plans.firstOrNull()
    val pro = plans.find { it.highlighted } ?: plans.getOrNull(1)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(12.dp)) {
            // Weights 1.2, 1 and 1 give the feature column 1.2/3.2, about 37.5% of the width. The
            // body and price rows use the same weights, so the columns line up.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    "ویژگی",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1.2f),
                )
                Text(
                    free?.name ?: "رایگان",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    pro?.name ?: "حرفه‌ای",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // The triple is destructured into the three cells of one row in compareRows order.
            compareRows.forEach { (feature, freeCol, proCol) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(feature, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1.2f))
                    Text(freeCol, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    Text(proCol, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("قیمت ماهانه", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1.2f))
                // A free plan priced exactly 0 shows the free label. A missing free plan has a
                // null price, which is not equal to 0, so formatToman(0) is shown instead. Any
                // other price is formatted.
                Text(
                    if (free?.priceMonthly == 0) "رایگان" else formatToman(free?.priceMonthly ?: 0),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                // With no pro plan, the price cell formats 0 rather than hiding the row.
                Text(
                    formatToman(pro?.priceMonthly ?: 0),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * A card for one plan. Its buy and web callbacks come from BillingScreen, so this card never calls
 * the view model itself.
 */
@Composable
private fun PlanOfferCard(
    plan: BillingPlanDto,
    isCurrent: Boolean,
    checkoutBusy: Boolean,
    onBuy: () -> Unit,
    onOpenBillingWeb: () -> Unit,
) {
    // Highlighted plans get the container colour and 4.dp of elevation, compared with surface
    // colour and 1.dp for the rest.
    val isHighlighted = plan.highlighted
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color =
            if (isHighlighted) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
        shadowElevation = if (isHighlighted) 4.dp else 1.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(plan.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // If a plan is both current and highlighted, only the current badge appears.
                if (isCurrent) {
                    Text(
                        "فعلی",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else if (isHighlighted) {
                    Text(
                        "پیشنهادی",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // A price of 0 shows the free label instead of a formatted amount.
            Text(
                if (plan.priceMonthly == 0) "رایگان" else formatToman(plan.priceMonthly),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
            )
            // A non-positive included usage falls back to the token quota.
            Text(
                "سهمیه: ${formatToman(plan.includedUsageToman.takeIf { it > 0 } ?: plan.tokenQuota)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The Premium line appears only when the plan's premiumEnabled flag is true.
            if (plan.premiumEnabled) {
                Text(
                    "✓ Premium فعال",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Each feature string becomes its own bullet line, in list order; an empty list shows
            // none.
            plan.features.forEach { f ->
                Text("• $f", style = MaterialTheme.typography.bodySmall)
            }
            // Both buttons appear only for paid plans that are not current, so the free plan and
            // the current plan have no purchase actions.
            if (!isCurrent && plan.priceMonthly > 0) {
                Spacer(Modifier.height(12.dp))
                // While checkoutBusy is true, the button is disabled and its label switches to the
                // connecting text, which blocks repeated checkouts from any card.
                Button(
                    onClick = onBuy,
                    enabled = !checkoutBusy,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                        ),
                ) { Text(if (checkoutBusy) "در حال اتصال…" else "خرید با زرین‌پال") }
                // The web payment button ignores checkoutBusy and stays enabled during a pending
                // checkout.
                OutlinedButton(
                    onClick = onOpenBillingWeb,
                    shape = RoundedCornerShape(12.dp),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                ) { Text("باز کردن در صفحه پرداخت وب") }
            }
        }
    }
}
