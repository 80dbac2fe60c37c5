/*
 * Builds a scrollable, static welcome screen: a logo, a title with a gradient-painted highlight,
 * four feature cards, two plan teasers, three FAQ entries and two buttons. Content comes from
 * string resources and literals, so nothing here holds state beyond the scroll position. The
 * private composables only lay out the values they are given. Navigation goes through the two
 * callbacks, and no work is done here.
 */
package ir.ralviren.chat.ui.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.R
import ir.ralviren.chat.ui.theme.RalvirenColors
import ir.ralviren.chat.ui.util.formatToman

@Composable
fun WelcomeScreen(onStartLogin: () -> Unit, onStartRegister: () -> Unit) {
    // Remembered so the scroll offset survives recomposition. It is handed to verticalScroll
    // below.
    val scroll = rememberScrollState()
    // Shared by the highlighted title span, so the gradient runs across that word's text.
    val accentBrush = Brush.linearGradient(listOf(RalvirenColors.gradientStart, RalvirenColors.gradientEnd))

    // With three colors spread evenly, the stops sit at 0, 0.5 and 1. The tinted primary (14%
    // alpha) fades into the background over the top half, and the bottom half is solid background.
    Box(modifier = Modifier.fillMaxSize().background(
        Brush.verticalGradient(
            listOf(
                RalvirenColors.primary.copy(alpha = 0.14f),
                MaterialTheme.colorScheme.background,
                MaterialTheme.colorScheme.background,
            )
        )
    )) {
        // Padding comes after verticalScroll in the chain, so the 20/28 dp insets are part of the
        // scrolled content and move with it rather than staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The contentDescription is null, so accessibility services skip the logo.
            Image(
                painter = painterResource(R.drawable.ralviren_mark),
                contentDescription = null,
                modifier = Modifier.size(104.dp),
            )
            Spacer(Modifier.height(16.dp))
            Surface(
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) { }
            Spacer(Modifier.height(14.dp))
            Text(
                text = buildAnnotatedString {
                    // The title is built as prefix, then a space, then the highlighted resource
                    // word in bold with the gradient brush, then a hard-coded Persian suffix. Only
                    // the first two parts change with localization.
                    append(stringResource(R.string.ralviren_welcome_title_prefix))
                    append(" ")
                    withStyle(SpanStyle(brush = accentBrush, fontWeight = FontWeight.Bold)) {
                        append(stringResource(R.string.ralviren_welcome_title_highlight))
                    }
                    append(" را یاد بگیر")
                },
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.ralviren_welcome_body),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
            // Each card gets an emoji as its icon plus a title and body resolved from paired
            // resources, numbered 1 to 4.
            WelcomeFeatureCard("🪄", stringResource(R.string.ralviren_welcome_feature_1_title), stringResource(R.string.ralviren_welcome_feature_1_body))
            Spacer(Modifier.height(8.dp))
            WelcomeFeatureCard("🔄", stringResource(R.string.ralviren_welcome_feature_2_title), stringResource(R.string.ralviren_welcome_feature_2_body))
            Spacer(Modifier.height(8.dp))
            WelcomeFeatureCard("📊", stringResource(R.string.ralviren_welcome_feature_3_title), stringResource(R.string.ralviren_welcome_feature_3_body))
            Spacer(Modifier.height(8.dp))
            WelcomeFeatureCard("🛠", stringResource(R.string.ralviren_welcome_feature_4_title), stringResource(R.string.ralviren_welcome_feature_4_body))
            Spacer(Modifier.height(20.dp))
            Text("پلن‌ها", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            // Both teasers use weight(1f), so they split the row width equally after the 8 dp gap
            // between them. Top alignment keeps their headers level when the note lengths differ.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PlanTeaser(
                    name = "رایگان",
                    price = "رایگان",
                    note = "Auto + ابزار پایه",
                    modifier = Modifier.weight(1f),
                )
                // The price is passed to formatToman as a whole amount, and the string it returns
                // is shown as-is. highlighted switches this card to the primaryContainer color.
                PlanTeaser(
                    name = "حرفه‌ای",
                    price = formatToman(299_000),
                    note = "Premium + همه ابزار",
                    modifier = Modifier.weight(1f),
                    highlighted = true,
                )
            }
            Spacer(Modifier.height(20.dp))
            Text("سوالات متداول", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            FaqItem("Premium چیست؟", "مدل قوی‌تر برای پرامپت‌های مهم — نیاز به پلن حرفه‌ای دارد.")
            FaqItem("سینک چت؟", "گفتگوها روی حساب شما ذخیره و بین موبایل و وب همگام می‌شود.")
            FaqItem("پرداخت؟", "از وب app.example/billing با درگاه امن بانکی.")
            Spacer(Modifier.height(24.dp))
            // Register is the filled primary button and login is the outlined one below it. Each
            // only calls its callback, and the caller decides where to navigate.
            Button(
                onClick = onStartRegister,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) { Text("ثبت‌نام") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = onStartLogin,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("ورود") }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Lays out a full-width, lightly elevated card with the icon on the left and the title and body
 * stacked beside it. Top alignment keeps the icon level with the title when the body wraps onto
 * several lines.
 */
@Composable
private fun WelcomeFeatureCard(icon: String, title: String, body: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Text(icon, style = MaterialTheme.typography.headlineMedium)
            Column(Modifier, horizontalAlignment = Alignment.Start) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Shows a plan card whose size comes only from the caller's modifier. Because of that, a weight
 * set in the caller's Row scope takes effect here. Name, price and note are stacked in that order,
 * and highlighted only changes the container color.
 */
@Composable
private fun PlanTeaser(
    name: String,
    price: String,
    note: String,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = if (highlighted) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
    ) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
            Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(price, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Lays out a question over its answer on a full-width surface. The vertical padding sits outside
 * the Surface, so adjacent items are 8 dp apart (4 + 4). The first and last items also get 4 dp
 * beyond the surrounding spacers.
 */
@Composable
private fun FaqItem(q: String, a: String) {
    Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
            Text(q, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(a, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
