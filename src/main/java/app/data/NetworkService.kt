/*
 * Retrofit endpoints for a customer's invitations. getListOfInvites fetches them, and
 * respondToInvite posts an answer as an InviteResponseRequest body and receives an OrderModel.
 * Both put the ids into the URL path. BaseService builds the service on first use of instance.
 */
package app.data

import com.dordario.clickdishes.models.order.OrderModel
import com.dordario.clickdishes.models.status.Invitation
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.request.InviteResponseRequest
import com.dordario.clickdishes.network.service.BaseService
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The invitations a customer has received, and the answer to one of them.
 */
interface NetworkService {

    @GET("/api/v2/customers/{customerId}/invitations")
    fun getListOfInvites(@Path("customerId") customerId: Int): Observable<NetworkResponse<Array<Invitation>>>

    @POST("/api/v2/customers/{customerId}/invitations/{invitationId}")
    fun respondToInvite(
        @Path("customerId") customerId: Int,
        @Path("invitationId") invitationId: Int,
        @Body params: InviteResponseRequest
    ): Observable<NetworkResponse<OrderModel>>

    companion object {
        // lazy is synchronized by default, so concurrent first uses still create one service.
        val instance: NetworkService by lazy { BaseService.create<NetworkService>(NetworkService::class.java) }
    }
}
