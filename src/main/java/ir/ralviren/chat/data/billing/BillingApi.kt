/*
 * Declares suspending Retrofit calls for the billing summary, the plan list and checkout creation.
 */
package ir.ralviren.chat.data.billing

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface BillingApi {
    @GET("/api/billing/summary")
    suspend fun summary(): BillingSummaryDto

    @GET("/api/billing/plans")
    suspend fun plans(): BillingPlansResponse

    /**
     * Uses the same path that plans() reads; only the HTTP method differs.
     */
    @POST("/api/billing/plans")
    suspend fun createCheckout(@Body body: CheckoutRequest): CheckoutResponse
}
