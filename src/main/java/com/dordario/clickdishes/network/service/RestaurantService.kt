package com.dordario.clickdishes.network.service

import com.dordario.clickdishes.models.homepage.PromotionBanners
import com.dordario.clickdishes.models.homepage.Recommendations
import com.dordario.clickdishes.models.order.DeliveryLocation
import com.dordario.clickdishes.models.order.OrderDish
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.network.NetworkResponse
import com.dordario.clickdishes.network.request.enum_.RestaurantSearchSortMethod
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface RestaurantService {

    /**
     * Null filters are left out of the query. rating is the minimum rating, distance the longest
     * walk in seconds, vegetarian 1 or 0.
     */
    @GET("/api/v2/restaurants")
    fun searchRestaurants(
        @Query("sort") sortMethod: RestaurantSearchSortMethod,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("rating") rating: Int?,
        @Query("distance") distance: Int?,
        @Query("vegetarian") vegetarian: Int?
    ): Observable<NetworkResponse<ArrayList<Restaurant>>>

    @GET("/api/v2/restaurants/{restaurantId}")
    fun getRestaurantDetails(
        @Path("restaurantId") restaurantId: Int,
        @Query("longitude") longitude: Double?,
        @Query("latitude") latitude: Double?
    ): Observable<NetworkResponse<Restaurant>>

    @GET("/api/v2/restaurants/{restaurantId}/dishes/{dishId}")
    fun restaurantDishDetail(@Path("restaurantId") restaurantId: Int, @Path("dishId") dishId: Int): Observable<NetworkResponse<OrderDish>>

    @GET("/api/v2/restaurants/{restaurantId}/delivery-locations")
    fun getDeliveryLocations(
        @Path("restaurantId") restaurantId: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Observable<NetworkResponse<List<DeliveryLocation>>>

    @GET("/api/v2/restaurants/{restaurantId}/delivery-locations")
    fun searchForDeliveryLocations(
        @Path("restaurantId") restaurantId: Int,
        @Query("query") query: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Observable<NetworkResponse<List<DeliveryLocation>>>

    @GET("/api/v2/restaurants/banners")
    fun getPromotionBanners(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double): Observable<NetworkResponse<PromotionBanners>>

    @GET("/api/v2/restaurants/recommendations")
    fun getRestaurantRecommendations(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double): Observable<NetworkResponse<Recommendations>>

    companion object Factory {
        fun create(): RestaurantService = BaseService.create(RestaurantService::class.java)
    }
}
