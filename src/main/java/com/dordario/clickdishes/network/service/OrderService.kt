package com.dordario.clickdishes.network.service

import com.dordario.clickdishes.models.order.AlipayOrder
import com.dordario.clickdishes.models.order.BaseOrder
import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.order.WeChatPayOrder
import com.dordario.clickdishes.models.status.SentInvitation
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.request.AddDishRequest
import com.dordario.clickdishes.network.request.AlipayOrderRequest
import com.dordario.clickdishes.network.request.InviteFriendsRequest
import com.dordario.clickdishes.network.request.OrderRequest
import com.dordario.clickdishes.network.request.PromoCodeRequest
import com.dordario.clickdishes.network.request.RatingRequest
import com.dordario.clickdishes.network.request.SendOrderRequest
import com.dordario.clickdishes.network.request.UpdateOrderRequest
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface OrderService {

    @GET("/api/v2/customers/{customerId}/orders/{orderId}")
    fun getOrder(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int): Observable<NetworkResponse<OrderModel>>

    @GET("/api/v2/customers/{customerId}/orders")
    fun getOrders(@Path("customerId") customerId: Int, @Query("page") page: Int, @Query("limit") limit: Int): Observable<NetworkResponse<List<BaseOrder?>>>

    @GET("/api/v2/customers/{customerId}/orders/current")
    fun getCurrentOrders(@Path("customerId") customerId: Int, @Query("page") page: Int): Observable<NetworkResponse<ArrayList<OrderModel>>>

    @GET("/api/v2/orders/join/{joinToken}")
    fun getJoinableOrder(@Path("joinToken") joinToken: String): Observable<NetworkResponse<OrderModel>>

    @POST("/api/v2/customers/{customerId}/orders")
    fun createOrder(@Path("customerId") customerId: Int, @Body params: OrderRequest): Observable<NetworkResponse<OrderModel>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/dishes")
    fun orderAddDish(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Body params: AddDishRequest): Observable<NetworkResponse<OrderModel>>

    @PUT("/api/v2/customers/{customerId}/orders/{orderId}/dishes")
    fun orderUpdateDish(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Body params: AddDishRequest): Observable<NetworkResponse<OrderModel>>

    @DELETE("/api/v2/customers/{customerId}/orders/{orderId}/dishes/{dishId}")
    fun orderRemoveDish(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Path("dishId") dishId: Int): Observable<NetworkResponse<OrderModel>>

    @PUT("/api/v2/customers/{customerId}/orders/{orderId}/delivery")
    fun updateDeliveryId(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Body params: UpdateOrderRequest): Observable<NetworkResponse<OrderModel>>

    @POST("/api/v2/orders/{orderId}/joinable")
    fun makeOrderJoinable(@Path("orderId") orderId: Int): Observable<NetworkResponse<OrderModel>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/solo")
    fun orderConvertToSolo(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int): Observable<NetworkResponse<OrderModel>>

    @DELETE("/api/v2/customers/{customerId}/orders/{orderId}")
    fun orderDelete(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int): Observable<NetworkResponse<Unit>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/cancel")
    fun orderCancel(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int): Observable<NetworkResponse<Unit>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/send")
    fun orderGnGSend(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Body params: SendOrderRequest): Observable<NetworkResponse<OrderModel>>

    @POST("/api/v2/orders/{orderId}/payments/alipay")
    fun createAlipayOrder(@Path("orderId") orderId: Int, @Body params: AlipayOrderRequest): Observable<NetworkResponse<AlipayOrder>>

    @POST("/api/v2/orders/{orderId}/payments/wechat")
    fun createWeChatPayOrder(@Path("orderId") orderId: Int, @Body params: AlipayOrderRequest): Observable<NetworkResponse<WeChatPayOrder>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/invites")
    fun orderInviteFriends(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Body params: InviteFriendsRequest): Observable<NetworkResponse<ArrayList<Unit>>>

    @GET("/api/v2/customers/{customerId}/orders/{orderId}/invites")
    fun getSentInvitations(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int): Observable<NetworkResponse<ArrayList<SentInvitation>>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/invites/cancel")
    fun cancelInvite(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Body params: InviteFriendsRequest): Observable<NetworkResponse<Unit?>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/promo")
    fun orderApplyPromo(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int, @Body params: PromoCodeRequest): Observable<NetworkResponse<OrderModel>>

    @POST("/api/v2/customers/{customerId}/orders/{orderId}/reorder")
    fun reorder(@Path("customerId") customerId: Int, @Path("orderId") orderId: Int): Observable<NetworkResponse<OrderModel>>

    @POST("/api/v2/customers/{customerId}/restaurants/{restaurantId}/orders/{orderId}/rating")
    fun orderAddRating(@Path("customerId") customerId: Int, @Path("restaurantId") restaurantId: Int, @Path("orderId") orderId: Int, @Body params: RatingRequest): Observable<NetworkResponse<Int>>

    companion object Factory {
        fun create(): OrderService = BaseService.create(OrderService::class.java)
    }
}
