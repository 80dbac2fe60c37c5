/*
 * Loads a billing summary and plan list from BillingApi into state flows the UI observes, and
 * starts a checkout for a chosen plan. load and startCheckout each run in viewModelScope, raise
 * their own busy flag, clear the shared error flow, and reset the flag in finally. Because both
 * write the same error flow, whichever call fails last decides the visible message. Checkout
 * passes a non-blank redirect URL to the caller's callback rather than opening it itself.
 */
package ir.ralviren.chat.ui.billing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ir.ralviren.chat.data.billing.BillingApi
import ir.ralviren.chat.data.billing.BillingPlanDto
import ir.ralviren.chat.data.billing.BillingSummaryDto
import ir.ralviren.chat.data.billing.CheckoutRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class BillingViewModel(
    private val api: BillingApi,
) : ViewModel() {
    private val _summary = MutableStateFlow<BillingSummaryDto?>(null)
    val summary: StateFlow<BillingSummaryDto?> = _summary

    private val _plans = MutableStateFlow<List<BillingPlanDto>>(emptyList())
    val plans: StateFlow<List<BillingPlanDto>> = _plans

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    private val _checkoutBusy = MutableStateFlow(false)
    val checkoutBusy: StateFlow<Boolean> = _checkoutBusy

    private val _checkoutMessage = MutableStateFlow<String?>(null)
    val checkoutMessage: StateFlow<String?> = _checkoutMessage

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // Summary is stored before plans are fetched, so if plans fails the new summary
                // stays, plans keeps its old list, and error is set.
                _summary.value = api.summary()
                _plans.value = api.plans().plans
            } catch (_: Exception) {
                // Every exception type, including HTTP failures, gets this one fixed message.
                _error.value = "بارگذاری اشتراک ناموفق"
            } finally {
                _loading.value = false
            }
        }
    }

    fun clearCheckoutMessage() {
        _checkoutMessage.value = null
    }

    fun startCheckout(
        planId: String,
        onRedirect: (String) -> Unit,
    ) {
        viewModelScope.launch {
            _checkoutBusy.value = true
            _error.value = null
            // Clears the previous hint so a stale message does not survive a failed retry.
            _checkoutMessage.value = null
            try {
                val resp = api.createCheckout(CheckoutRequest(planId))
                val url = resp.redirectUrl
                // A null or blank URL counts as failure, and the response's own error text is
                // preferred over the fixed fallback.
                if (!url.isNullOrBlank()) {
                    _checkoutMessage.value = "پس از پرداخت به اپ برگردید؛ پلن به\u200cصورت خودکار به\u200cروز می\u200cشود."
                    // The hint is set before the callback runs, so it is already visible when the
                    // user returns.
                    onRedirect(url)
                } else {
                    _error.value = resp.error ?: "ایجاد پرداخت ناموفق بود"
                }
            } catch (e: HttpException) {
                // Status 401 and 503 get dedicated messages, and any other status gets generic
                // text with the code appended; for example, 500 ends in "(500)".
                _error.value =
                    when (e.code()) {
                        401 -> "برای خرید ابتدا وارد حساب شوید."
                        503 -> "درگاه پرداخت موقتاً در دسترس نیست."
                        else -> "خطا در ایجاد پرداخت (${e.code()})"
                    }
            } catch (_: Exception) {
                _error.value = "اتصال برای پرداخت برقرار نشد"
            } finally {
                // Reset even after failure so checkout can be retried.
                _checkoutBusy.value = false
            }
        }
    }
}
