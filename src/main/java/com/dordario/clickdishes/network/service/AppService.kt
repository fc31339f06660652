/*
 * Retrofit endpoints for the restaurant location list and the latest mobile app version, each
 * returned as an RxJava Observable.
 */
package com.dordario.clickdishes.network.service

import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.response.LocationResponse
import com.dordario.clickdishes.network.response.VersionResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface AppService {
    
    @GET("api/restaurants/locations")
    fun getLocations(): Observable<NetworkResponse<LocationResponse>>
    
    @GET("api/mobile/versions")
    fun getVersion(@Query("appType") type: String = "customer_android"): Observable<NetworkResponse<VersionResponse>>
    
    companion object Factory {
        // Returns a proxy from BaseService's shared, lazily built Retrofit, so it uses the same
        // interceptors and base URL as the other services.
        fun create(isLogging: Boolean = true): AppService {
            return BaseService.create(AppService::class.java)
        }
    }
}
