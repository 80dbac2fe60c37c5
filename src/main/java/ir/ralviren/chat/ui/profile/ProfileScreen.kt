/*
 * Shows and edits the signed-in user's profile in Compose, with all data and saving owned by a
 * ProfileViewModel. ProfileScreen collects the view model's state flows, starts one load, and
 * switches between an account tab and a personalization tab. Edits in either tab go back to the
 * view model through setter callbacks, and the Save buttons call its save methods. The screen
 * itself handles only two actions: sharing a referral through a system chooser, and opening
 * ChatActivity on its security settings route. Private helpers turn raw plan ids, roles,
 * timestamps and integers into display text.
 */
package ir.ralviren.chat.ui.profile

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.R
import ir.ralviren.chat.data.user.MeUserDto
import ir.ralviren.chat.data.user.ReferralDto
import ir.ralviren.chat.data.user.UserMemoryDto
import java.text.NumberFormat
import java.util.Locale

/**
 * Each view model flow is collected as Compose state, so any emission recomposes the screen. The
 * tab index lives only in remember, so it resets to the account tab whenever this composable
 * leaves and re-enters composition, and after a configuration change.
 */
@Composable
fun ProfileScreen(vm: ProfileViewModel, onLogout: () -> Unit) {
    val user by vm.user.collectAsState()
    val localDisplayName by vm.localDisplayName.collectAsState()
    val memoryDraft by vm.memoryDraft.collectAsState()
    val referral by vm.referral.collectAsState()
    val error by vm.error.collectAsState()
    val loading by vm.loading.collectAsState()
    val saving by vm.saving.collectAsState()
    val savedMessage by vm.savedMessage.collectAsState()
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    var tabIndex by remember { mutableIntStateOf(0) }

    // With a Unit key the load runs once when the screen enters composition, not on every
    // recomposition. It runs again only if the screen is removed and shown anew.
    LaunchedEffect(Unit) {
        vm.load()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(16.dp),
    ) {
        Text(stringResource(R.string.ralviren_profile_title), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))

        TabRow(selectedTabIndex = tabIndex) {
            Tab(
                selected = tabIndex == 0,
                onClick = { tabIndex = 0 },
                text = { Text(stringResource(R.string.ralviren_profile_tab_account)) },
            )
            Tab(
                selected = tabIndex == 1,
                onClick = { tabIndex = 1 },
                text = { Text(stringResource(R.string.ralviren_profile_tab_personalization)) },
            )
        }
        Spacer(Modifier.height(12.dp))

        // While loading, the spinner takes the place of messages, tab content and the logout
        // button, so the user cannot log out until loading ends.
        if (loading) {
            CircularProgressIndicator()
        } else {
            // An error and a saved message can both be present, and both are shown stacked.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            savedMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            // If loading ends with no user, no tab content is drawn, but the messages and the
            // logout button still appear.
            user?.let { dto ->
                when (tabIndex) {
                    // Index 0 selects the account tab; any other index falls through to the
                    // personalization tab.
                    0 -> AccountTab(
                        dto = dto,
                        localName = localDisplayName,
                        referral = referral,
                        saving = saving,
                        onNameChange = vm::setLocalDisplayName,
                        onSave = { vm.saveAccount() },
                        onShareReferral = { share ->
                            val send = Intent(Intent.ACTION_SEND).apply {
                                // Plain text type lets any app that accepts shared text appear in
                                // the chooser; the shared string is either the invite link or the
                                // bare code, as chosen in AccountTab.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, share)
                            }
                            context.startActivity(
                                Intent.createChooser(
                                    send,
                                    "اشتراک کد معرف",
                                ),
                            )
                        },
                    )
                    else -> PersonalizationTab(
                        memory = memoryDraft,
                        saving = saving,
                        onFieldChange = vm::updateMemoryField,
                        onSave = vm::savePersonalization,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error,
                ),
            ) {
                Text(stringResource(R.string.ralviren_profile_logout))
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws the settings, account, subscription and wallet cards, and a referral card when there is
 * one. The name field is controlled: its text is localName from the view model, so a keystroke
 * appears only after onNameChange updates that state.
 */
@Composable
private fun AccountTab(
    dto: MeUserDto,
    localName: String,
    referral: ReferralDto?,
    saving: Boolean,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
    onShareReferral: (String) -> Unit,
) {
    val context = LocalContext.current
    ProfileCard(title = stringResource(R.string.ralviren_profile_settings)) {
        OutlinedTextField(
            value = localName,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ralviren_profile_display_name)) },
            singleLine = true,
        )
        // The phone is display only: the field is disabled and drops edits, and a null phone shows
        // as an empty field.
        OutlinedTextField(
            value = dto.phone ?: "",
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ralviren_profile_phone)) },
            enabled = false,
            singleLine = true,
        )
        Text(
            stringResource(R.string.ralviren_profile_password_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(
            onClick = {
                context.startActivity(
                    Intent(context, ChatActivity::class.java).apply {
                        // Password changes are not handled on this screen; the button starts
                        // ChatActivity with a navigation target extra naming the security settings
                        // route.
                        putExtra(ChatActivity.EXTRA_NAV_TARGET, "/settings/security")
                    },
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.ralviren_profile_change_password))
        }
        // Disabled while saving so a second tap cannot start another save. The small spinner takes
        // the label's place and uses onPrimary so it shows against the button color.
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) {
            if (saving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text(stringResource(R.string.ralviren_profile_save))
            }
        }
    }

    Spacer(Modifier.height(10.dp))
    ProfileCard(title = stringResource(R.string.ralviren_profile_account)) {
        ProfileRow(stringResource(R.string.ralviren_profile_role), roleLabel(dto.role))
        ProfileRow(stringResource(R.string.ralviren_profile_member_since), formatDate(dto.createdAt))
    }

    Spacer(Modifier.height(10.dp))
    ProfileCard(title = stringResource(R.string.ralviren_profile_subscription)) {
        ProfileRow(stringResource(R.string.ralviren_profile_plan), planLabel(dto.planId))
        ProfileRow(stringResource(R.string.ralviren_profile_plan_expires), formatDate(dto.planExpiresAt))
        ProfileRow(
            stringResource(R.string.ralviren_profile_tokens_used),
            formatNumber(dto.tokensUsedThisPeriod),
        )
    }

    Spacer(Modifier.height(10.dp))
    ProfileCard(title = stringResource(R.string.ralviren_profile_wallet)) {
        // The balance uses fa-IR number formatting followed by a fixed currency word. The
        // auto-renew row below shows one of two fixed labels.
        ProfileRow(
            stringResource(R.string.ralviren_profile_balance),
            "${formatNumber(dto.walletBalanceToman)} تومان",
        )
        ProfileRow(
            stringResource(R.string.ralviren_profile_auto_renew),
            if (dto.walletAutoRenew) "فعال" else "غیرفعال",
        )
    }

    // The card appears only when a referral exists and its code is neither null nor blank. That
    // check is why the !! on the next line cannot throw.
    referral?.takeIf { !it.code.isNullOrBlank() }?.let { ref ->
        val code = ref.code!!
        Spacer(Modifier.height(10.dp))
        ProfileCard(title = stringResource(R.string.ralviren_profile_referral)) {
            ProfileRow(stringResource(R.string.ralviren_profile_referral_code), code)
            ref.shareUrl?.takeIf { it.isNotBlank() }?.let {
                ProfileRow("لینک دعوت", it)
            }
            // The share text prefers the invite link and falls back to the code. For example, a
            // shareUrl of "  " is blank, so the code is shared instead.
            Button(
                onClick = {
                    val share = ref.shareUrl?.takeIf { it.isNotBlank() } ?: code
                    onShareReferral(share)
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.ralviren_profile_referral_share))
            }
        }
    }
}

/**
 * Shows the five memory fields of the view model's draft. Each edit reports which field changed
 * and its new text, and Save hands the whole draft back through onSave.
 */
@Composable
private fun PersonalizationTab(
    memory: UserMemoryDto,
    saving: Boolean,
    onFieldChange: (MemoryField, String) -> Unit,
    onSave: () -> Unit,
) {
    Text(
        stringResource(R.string.ralviren_profile_personalization_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(Modifier.height(8.dp))
    ProfileCard(title = stringResource(R.string.ralviren_profile_tab_personalization)) {
        // Longer free-text fields get taller boxes: three lines for global instructions, two for
        // bio and preferences, and the default single line for profession and interests.
        MemoryField(
            value = memory.globalInstructions,
            label = stringResource(R.string.ralviren_profile_global_instructions),
            onValueChange = { onFieldChange(MemoryField.GLOBAL_INSTRUCTIONS, it) },
            minLines = 3,
        )
        MemoryField(
            value = memory.profession,
            label = stringResource(R.string.ralviren_profile_profession),
            onValueChange = { onFieldChange(MemoryField.PROFESSION, it) },
        )
        MemoryField(
            value = memory.bio,
            label = stringResource(R.string.ralviren_profile_bio),
            onValueChange = { onFieldChange(MemoryField.BIO, it) },
            minLines = 2,
        )
        MemoryField(
            value = memory.interests,
            label = stringResource(R.string.ralviren_profile_interests),
            onValueChange = { onFieldChange(MemoryField.INTERESTS, it) },
        )
        MemoryField(
            value = memory.preferences,
            label = stringResource(R.string.ralviren_profile_preferences),
            onValueChange = { onFieldChange(MemoryField.PREFERENCES, it) },
            minLines = 2,
        )
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
        ) {
            if (saving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text(stringResource(R.string.ralviren_profile_save_personalization))
            }
        }
    }
}

/**
 * Not singleLine, so any field can grow past minLines as the user types more lines.
 */
@Composable
private fun MemoryField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
    minLines: Int = 1,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        minLines = minLines,
    )
}

/**
 * The content lambda is invoked inside the card's Column, so each child it emits is stacked under
 * the bold title with 8dp between items.
 */
@Composable
private fun ProfileCard(
    title: String,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            content()
        }
    }
}

/**
 * Stacks a muted label above its value and is used for all read-only facts on the account tab.
 */
@Composable
private fun ProfileRow(label: String, value: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Null, empty and "free" all map to the same free-plan label. The three known paid ids get
 * capitalized names, and any other id is shown unchanged; for example "team" displays as "team".
 */
private fun planLabel(planId: String?): String = when (planId) {
    "free", null, "" -> "رایگان"
    "starter" -> "Starter"
    "business" -> "Business"
    "pro" -> "Pro"
    else -> planId
}

/**
 * Only the exact string "admin" gets the admin label. Every other value, including null or a
 * differently cased "Admin", shows as a regular user.
 */
private fun roleLabel(role: String?): String = when (role) {
    "admin" -> "مدیر"
    else -> "کاربر"
}

/**
 * Null or blank input becomes an em dash. Otherwise the first ten characters are kept, which trims
 * an ISO-style timestamp of the form YYYY-MM-DDThh:mm:ss to its date part. Strings shorter than
 * ten characters come back whole.
 */
private fun formatDate(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    return raw.take(10)
}

/**
 * A new fa-IR formatter is created on each call, so output follows that locale's digits and
 * grouping separators; for example, 1234567 is split into groups of three digits.
 */
private fun formatNumber(n: Int): String =
    NumberFormat.getNumberInstance(Locale("fa", "IR")).format(n)
