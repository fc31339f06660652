package com.dordario.clickdishes.network.service

import com.dordario.clickdishes.models.payment.CreditCard
import com.dordario.clickdishes.models.status.ReferralInfo
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.request.DeviceTokenRequest
import com.dordario.clickdishes.network.request.PhoneLoginRequest
import com.dordario.clickdishes.network.request.ResetPasswordRequest
import com.dordario.clickdishes.network.request.SocialRegisterRequest
import com.dordario.clickdishes.network.request.UpdateProfileRequest
import com.dordario.clickdishes.network.request.VerificationRequest
import com.dordario.clickdishes.network.response.LoginResponse
import com.dordario.clickdishes.network.response.ReferralRewardsResponse
import com.dordario.clickdishes.network.response.RewardsResponse
import com.dordario.clickdishes.network.response.VerificationResponse
import com.dordario.clickdishes.network.response.VerifyPhoneResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface UserService {

    /**
     * The flags ask for the history, the ways to earn and the referral points beside the balance.
     */
    @GET("/api/v2/customers/{customerId}/rewards")
    fun getRewards(
        @Path("customerId") customerId: Int,
        @Query("history") history: Boolean = false,
        @Query("earn") earn: Boolean = false,
        @Query("referral") referral: Boolean = false
    ): Observable<NetworkResponse<RewardsResponse>>

    @GET("/api/v2/customers/{customerId}/referral")
    fun getReferralInfo(@Path("customerId") customerId: Int): Observable<NetworkResponse<ReferralInfo>>

    @GET("/api/v2/customers/{customerId}/orders/{orderId}/referral-rewards")
    fun hasReferralRewards(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int): Observable<NetworkResponse<ReferralRewardsResponse>>

    @POST("/api/v2/customers/{customerId}/referral")
    fun applyReferralCode(@Path("customerId") customerId: Int, @Query("code") code: String): Observable<NetworkResponse<Unit>>

    /**
     * The customer is the one the Bearer token names.
     */
    @PUT("/api/v2/customers/profile")
    fun updateProfile(@Body params: UpdateProfileRequest): Observable<NetworkResponse<LoginResponse>>

    @POST("/api/v2/customers/verification")
    fun sendVerification(@Body params: VerificationRequest): Observable<NetworkResponse<VerificationResponse>>

    @POST("/api/v2/customers/verification/verify")
    fun verifyPhone(
        @Query("phoneNumber") phoneNumber: String,
        @Query("countryCode") countryCode: String,
        @Query("verificationCode") verificationCode: String
    ): Observable<NetworkResponse<VerifyPhoneResponse>>

    @POST("/api/v2/customers/login")
    fun login(@Body params: PhoneLoginRequest): Observable<NetworkResponse<LoginResponse>>

    @POST("/api/v2/customers")
    fun register(@Body params: SocialRegisterRequest): Observable<NetworkResponse<LoginResponse>>

    @POST("/api/v2/customers/password/{code}")
    fun resetPassword(@Path("code") code: String, @Body params: ResetPasswordRequest): Observable<NetworkResponse<Unit>>

    @GET("/api/v2/customers/{customerId}/cards")
    fun listOfCards(@Path("customerId") customerId: Int): Observable<NetworkResponse<Array<CreditCard>>>

    @PUT("/api/v2/customers/{customerId}/cards/{cardId}/default")
    fun makeDefault(@Path("customerId") customerId: Int, @Path("cardId") cardId: Int): Observable<NetworkResponse<Unit>>

    @DELETE("/api/v2/customers/{customerId}/cards/{dataKey}")
    fun deleteCard(@Path("customerId") customerId: Int, @Path("dataKey") dataKey: String): Observable<NetworkResponse<Unit>>

    @POST("/api/v2/customers/{customerId}/devices")
    fun sendDeviceToken(@Path("customerId") customerId: Int, @Body params: DeviceTokenRequest): Observable<NetworkResponse<Unit>>

    companion object Factory {
        fun create(): UserService = BaseService.create(UserService::class.java)
    }
}
