/*
 * Shares the referral's share URL, falling back to the plain code when that URL is null.
 */
package ir.ralviren.chat.ui.profile

import ir.ralviren.chat.data.user.ReferralDto

internal class AccountTabShareAction(
    private val onShareReferral: (String) -> Unit,
    private val referral: ReferralDto,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        onShareReferral(referral.shareUrl ?: code)
    }
}
