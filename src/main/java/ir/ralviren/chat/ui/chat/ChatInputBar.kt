/*
 * Draws the chat composer as a Compose bar: a horizontally scrolling row of pills for output kind,
 * tools, prompt improvement and model choice, an optional notice line and attachment line, then an
 * attach button, the text field and a send button. The only state kept here is the open flag for
 * each of the two dropdowns and the pill row's scroll offset. Every other change is reported
 * through callbacks, so the pills and field reflect a change only once the caller passes the
 * updated values back in.
 */
package ir.ralviren.chat.ui.chat

import android.view.SoundEffectConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ir.ralviren.chat.R
import ir.ralviren.chat.data.chat.ManagedModelDto
import ir.ralviren.chat.data.chat.isImageModelId
import ir.ralviren.chat.domain.chat.ModelPickMode
import ir.ralviren.chat.domain.chat.OutputKind
import ir.ralviren.chat.ui.theme.RalvirenColors

/**
 * Renders entirely from its parameters. loading disables the attach button, the field and send.
 * sendBlocked disables only the field and send, so attaching stays possible while sending is
 * blocked.
 */
@Composable
fun ChatInputBar(
    modifier: Modifier = Modifier,
    input: String,
    onInputChange: (String) -> Unit,
    loading: Boolean,
    improving: Boolean,
    modelMode: ModelPickMode,
    manualModelId: String?,
    models: List<ManagedModelDto>,
    allowedCapabilities: List<String>,
    selectedCapabilities: List<String>,
    attachedFileNames: List<String>,
    premiumEnabled: Boolean,
    fileAttachEnabled: Boolean,
    infoNotice: String? = null,
    /** Blocks sending and disables the input field. */
    sendBlocked: Boolean = false,
    outputKind: OutputKind = OutputKind.TEXT,
    imageModeEnabled: Boolean = true,
    onOutputKindChange: (OutputKind) -> Unit = {},
    onModelModeChange: (ModelPickMode) -> Unit,
    onManualModelChange: (String) -> Unit,
    onToggleCapability: (String) -> Unit,
    onAttachClick: () -> Unit,
    onImproveClick: () -> Unit,
    onSend: () -> Unit,
) {
    // Only the menu's dismiss request resets this. Toggling a capability leaves the menu open, so
    // several tools can be switched in one visit.
    var toolsOpen by remember { mutableStateOf(false) }
    // Closed either by dismissal or by picking a model, unlike the tools menu.
    var modelMenuOpen by remember { mutableStateOf(false) }
    // Keeps the pill row's horizontal offset across recompositions, so a scrolled row does not
    // jump back when input changes.
    val modeScroll = rememberScrollState()
    // Used only to play the click sound on send.
    val view = LocalView.current
    // Show only models matching the active mode (Text/Image); Auto/Premium are
    // selection chips, not runnable models, so they never appear in the manual menu.
    val visibleModels = if (outputKind == OutputKind.IMAGE) {
        // The same predicate is applied here and negated in the other branch, so each model other
        // than auto/premium lands in exactly one of the two lists. When this list is empty, the
        // Manual pill is not drawn at all.
        models.filter { it.id !in listOf("auto", "premium") && isImageModelId(it.id, it.kind, it.label) }
    } else {
        models.filter { it.id !in listOf("auto", "premium") && !isImageModelId(it.id, it.kind, it.label) }
    }
    // The tools panel lists only allowed capabilities that are not hidden from it.
    val visibleTools = ChatCapabilities.items.filter {
        // When nothing survives this filter, the Tools pill and its menu are omitted.
        it.id in allowedCapabilities && !it.hideInToolsPanel
    }

    // A shadow of 8dp over a tonal elevation of 2dp separates the bar from the message list above
    // it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 2.dp,
        shadowElevation = 8.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
            // Pill row: output modes (Text/Image) first, then actions
            // (Tools/Improve/Auto/Premium/Manual).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(modeScroll),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clicking only reports the choice. The pill turns active after the caller changes
                // outputKind.
                ModePill(
                    stringResource(R.string.ralviren_output_text),
                    outputKind == OutputKind.TEXT,
                    onClick = { onOutputKindChange(OutputKind.TEXT) },
                )
                // When imageModeEnabled is false the pill ignores clicks, but it still shows as
                // active if outputKind is already IMAGE.
                ModePill(
                    stringResource(R.string.ralviren_output_image),
                    outputKind == OutputKind.IMAGE,
                    enabled = imageModeEnabled,
                    onClick = { onOutputKindChange(OutputKind.IMAGE) },
                )
                if (visibleTools.isNotEmpty()) {
                    Box {
                        // Marked active whenever any capability is selected, including ids that
                        // the panel does not list.
                        ModePill(
                            stringResource(R.string.ralviren_tools),
                            active = selectedCapabilities.isNotEmpty(),
                            onClick = { toolsOpen = true },
                        )
                        // Selected tools are tinted primary, and each click calls
                        // onToggleCapability with that tool's id.
                        DropdownMenu(expanded = toolsOpen, onDismissRequest = { toolsOpen = false }) {
                            visibleTools.forEach { cap ->
                                val sel = cap.id in selectedCapabilities
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            cap.label,
                                            color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                        )
                                    },
                                    onClick = {
                                        onToggleCapability(cap.id)
                                    },
                                )
                            }
                        }
                    }
                }
                // Styled as a primary pill that is never active. It is clickable only when the
                // input has non-blank text and no improvement is running. For example, "   " keeps
                // it disabled.
                ModePill(
                    stringResource(R.string.ralviren_prompt_short),
                    active = false,
                    primary = true,
                    enabled = !improving && input.isNotBlank(),
                    onClick = onImproveClick,
                )
                // A small spinner beside the Improve pill while improving is true.
                if (improving) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                }
                // Unlike the other pills, the Auto and Premium labels are literal strings rather
                // than string resources.
                ModePill(
                    "Auto",
                    active = modelMode == ModelPickMode.AUTO,
                    onClick = { onModelModeChange(ModelPickMode.AUTO) },
                )
                // Premium is offered only when premiumEnabled is true.
                if (premiumEnabled) {
                    ModePill(
                        "Premium",
                        active = modelMode == ModelPickMode.PREMIUM,
                        onClick = { onModelModeChange(ModelPickMode.PREMIUM) },
                    )
                }
                if (visibleModels.isNotEmpty()) {
                    Box {
                        // One click both switches the mode to MANUAL and opens the menu.
                        // Dismissing the menu without a pick leaves the mode as MANUAL.
                        ModePill(
                            stringResource(R.string.ralviren_manual),
                            active = modelMode == ModelPickMode.MANUAL,
                            onClick = {
                                onModelModeChange(ModelPickMode.MANUAL)
                                modelMenuOpen = true
                            },
                        )
                        // Picking a model reports its id first and then closes the menu.
                        DropdownMenu(expanded = modelMenuOpen, onDismissRequest = { modelMenuOpen = false }) {
                            visibleModels.forEach { m ->
                                DropdownMenuItem(
                                    text = {
                                        Text(modelLabel(m))
                                    },
                                    onClick = {
                                        onManualModelChange(m.id)
                                        modelMenuOpen = false
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // Hidden for both null and whitespace-only notices. The null check lets infoNotice be
            // used as a non-null String below.
            if (!infoNotice.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = infoNotice,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Each name gets a paperclip prefix and names are joined with two spaces. For example,
            // ["a.pdf", "b.png"] becomes "📎 a.pdf  📎 b.png".
            if (attachedFileNames.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = attachedFileNames.joinToString("  ") { "📎 $it" },
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Bottom alignment keeps the attach and send buttons level with the last line as the
            // field grows.
            Row(
                verticalAlignment = Alignment.Bottom,
            ) {
                // Disabled while a reply loads or when attaching is turned off. sendBlocked has no
                // effect on it.
                IconButton(
                    onClick = onAttachClick,
                    modifier = Modifier.size(40.dp),
                    enabled = !loading && fileAttachEnabled,
                ) {
                    // AttachIconContent returns composable content, which is invoked immediately
                    // inside the button.
                    AttachIconContent(fileAttachEnabled)()
                }
                // The field grows from 44dp up to 120dp and at most five lines, then scrolls. Its
                // placeholder depends on the current output kind.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    // Locked while sending is blocked or a reply is loading.
                    enabled = !sendBlocked && !loading,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp, max = 120.dp),
                    placeholder = PlaceholderText(outputKind),
                    maxLines = 5,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                Spacer(Modifier.width(4.dp))
                // Any one condition disables send. For example, loading=false, sendBlocked=false
                // and input="  " still gives true, because the input is blank.
                val sendDisabled = loading || sendBlocked || input.isBlank()
                // The click sound plays before onSend. It is heard only on enabled clicks, since a
                // disabled button does not invoke onClick.
                IconButton(
                    onClick = {
                        view.playSoundEffect(SoundEffectConstants.CLICK)
                        onSend()
                    },
                    enabled = !sendDisabled,
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            if (sendDisabled) {
                                // A neutral surfaceVariant fill signals that sending is
                                // unavailable.
                                MaterialTheme.colorScheme.surfaceVariant
                            } else {
                                // The primary fill marks the only state in which a tap will send.
                                MaterialTheme.colorScheme.primary
                            },
                            RoundedCornerShape(12.dp),
                        ),
                ) {
                    // The icon content is chosen from the same inputs that feed sendDisabled,
                    // except that it takes input directly.
                    SendIconContent(loading, input, sendBlocked)()
                }
            }
        }
    }
}

/**
 * A rounded, clickable label used for every chip in the pill row. active takes precedence over
 * primary in both colour choices. The colours computed here do not depend on enabled, so a
 * disabled pill looks the same and just ignores taps.
 */
@Composable
private fun ModePill(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    primary: Boolean = false,
) {
    // With active=true and primary=true the container is primaryContainer. primary alone gives a
    // 12%-alpha tint, and neither gives a 55%-alpha surfaceVariant.
    val container = when {
        active -> MaterialTheme.colorScheme.primaryContainer
        // This tint uses the app's RalvirenColors.primary, while the text colour uses the theme's
        // primary.
        primary -> RalvirenColors.primary.copy(alpha = 0.12f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    }
    val contentColor = when {
        active -> MaterialTheme.colorScheme.primary
        primary -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurface
    }
    // RoundedCornerShape(50) rounds every corner by 50 percent of the size, giving fully round
    // ends at any pill width.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        color = container,
        modifier = Modifier.heightIn(min = 28.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = contentColor,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        )
    }
}
