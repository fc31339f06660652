/*
 * Retrofit declarations for the cuisine lists and the token check. BaseService builds the service
 * on first use of instance. The cuisine calls return RxJava Observables, and the token check
 * returns a Call for the caller to run.
 */
package app.common.core.data

import com.dordario.clickdishes.models.restaurant.Cuisine
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.service.BaseService
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiClient {

    @GET("/api/v2/cuisines/local")
    fun getLocalCuisines(@Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?): Observable<NetworkResponse<ArrayList<Cuisine>>>

    @GET("/api/v2/cuisines")
    fun getCuisines(): Observable<NetworkResponse<ArrayList<Cuisine>>>

    /**
     * Checks the session's token: answers 401 when the server no longer knows it.
     */
    @GET("/api/v2/customers/token")
    fun checkToken(): Call<NetworkResponse<Unit>>

    companion object {
        // lazy is synchronized by default, so concurrent first uses still create one service.
        val instance: ApiClient by lazy { BaseService.create<ApiClient>(ApiClient::class.java) }
    }
}
