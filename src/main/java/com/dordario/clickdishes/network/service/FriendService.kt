/*
 * Declares the Retrofit endpoints for the friend feature: fetching friends and pending requests,
 * sending, accepting and rejecting requests, unfriending, tagging, and searching for users. Every
 * call returns an RxJava Observable of NetworkResponse, so the caller picks the schedulers and
 * subscribes. Customer-scoped calls put customerId in the URL path and send the action's data as a
 * JSON body. Instances come from the Factory companion, which hands the interface class to
 * BaseService.create.
 */
package com.dordario.clickdishes.network.service

import com.dordario.clickdishes.models.friends.Friend
import com.dordario.clickdishes.models.friends.OtherUser
import com.dordario.clickdishes.models.friends.ReceivedFriendRequest
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.request.AcceptFriendRequestRequest
import com.dordario.clickdishes.network.request.FindFriendsRequest
import com.dordario.clickdishes.network.request.RejectFriendRequestRequest
import com.dordario.clickdishes.network.request.SendFriendRequestRequest
import com.dordario.clickdishes.network.request.TagFriendRequest
import com.dordario.clickdishes.network.request.UnfriendRequest
import com.dordario.clickdishes.network.response.FriendsResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface FriendService {

    /**
     * The body type is Any?, so callers can only check whether the rejection succeeded.
     */
    @POST("/api/v2/customers/{customerId}/friends/reject")
    fun rejectFriendRequest(@Path("customerId") customerId: Int, @Body params: RejectFriendRequestRequest): Observable<NetworkResponse<Any?>>

    /**
     * Unlike reject and send, accept returns the resulting Friend.
     */
    @POST("/api/v2/customers/{customerId}/friends/accept")
    fun acceptFriendRequest(@Path("customerId") customerId: Int, @Body params: AcceptFriendRequestRequest): Observable<NetworkResponse<Friend>>

    @POST("/api/v2/customers/{customerId}/friends/send")
    fun sendFriendRequest(@Path("customerId") customerId: Int, @Body params: SendFriendRequestRequest): Observable<NetworkResponse<Any?>>

    /**
     * Search is not scoped to a customer, so the path has no id. No user found answers 404.
     */
    @POST("/api/v2/customers/friends/find")
    fun findUsers(@Body params: FindFriendsRequest): Observable<NetworkResponse<OtherUser>>

    @POST("/api/v2/customers/{customerId}/friends/unfriend")
    fun unfriend(@Path("customerId") customerId: Int, @Body params: UnfriendRequest): Observable<NetworkResponse<Any?>>

    /**
     * Like unfriend, this returns no usable payload.
     */
    @POST("/api/v2/customers/{customerId}/friends/tag")
    fun tagFriend(@Path("customerId") customerId: Int, @Body params: TagFriendRequest): Observable<NetworkResponse<Any?>>

    /**
     * The list comes back wrapped in FriendsResponse, while friendRequests below returns a bare
     * list.
     */
    @GET("/api/v2/customers/{customerId}/friends")
    fun friends(@Path("customerId") customerId: Int): Observable<NetworkResponse<FriendsResponse>>

    @GET("/api/v2/customers/{customerId}/friends/requests")
    fun friendRequests(@Path("customerId") customerId: Int): Observable<NetworkResponse<ArrayList<ReceivedFriendRequest>>>

    companion object Factory {
        // A no-argument call binds to this overload rather than the default-argument one, because
        // Kotlin prefers the candidate that needs no defaults.
        fun create(): FriendService {
            return create(true)
        }

        fun create(isLogging: Boolean = true): FriendService {
            // Both overloads end here.
            return BaseService.create(FriendService::class.java)
        }
    }
}
