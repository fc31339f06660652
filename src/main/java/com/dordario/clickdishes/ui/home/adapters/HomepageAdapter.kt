package com.dordario.clickdishes.ui.home.adapters

import com.clickdishescn.clickdishes.R
import com.dordario.clickdishes.exception.ArraySizeException
import com.dordario.clickdishes.models.restaurant.Restaurant
import com.dordario.clickdishes.ui.home.HomeActivity
import com.dordario.clickdishes.ui.home.models.BannerList
import com.dordario.clickdishes.ui.home.models.CategorizedRestaurants
import com.dordario.clickdishes.ui.home.models.HomepageText
import com.dordario.clickdishes.ui.shared.Banner
import com.pedrogomez.renderers.RendererAdapter

/**
 * Adapter which generates the Homepage
 */
class HomepageAdapter(private val homeActivity: HomeActivity) :
    RendererAdapter<Any>(HomepageRendererFactory(homeActivity).createRendererBuilder()) {

    /**
     * Each list holds a copy of what the caller passed, so later changes to the caller's list only
     * show after the next set call.
     */
    private var banners: ArrayList<Banner> = ArrayList()
    private var categorizedRestaurants: ArrayList<CategorizedRestaurants> = ArrayList()
    private var restaurants: ArrayList<Restaurant> = ArrayList()
    private var showingBanners = true
    private var showingCategorizedRestaurants = true
    private var searchText: String? = null

    /**
     * Refresh the home page adapter. This is done when any of the components of the homepage
     * is changed
     */
    private fun refreshItems() {
        // If a search text is set, only the restaurants whose name contains it are shown
        val filteredRestaurantResult = if (searchText.isNullOrEmpty()) {
            restaurants
        } else {
            // A restaurant with a null name never matches a non-empty search.
            restaurants.filter {
                it.name?.contains(
                    searchText!!,
                    ignoreCase = true
                ) == true
            }
        }

        // Rebuilt from scratch on every refresh in a fixed order: banners, categories, header,
        // then restaurants.
        var homepageItems = arrayListOf<Any>()

        // The "all restaurants" header is only shown when a section is shown above the restaurants
        var showAllRestaurantsHeader = false

        if (showingBanners && banners.isNotEmpty()) {
            homepageItems.add(BannerList(banners))
            showAllRestaurantsHeader = true
        }

        // The header flag is set even if every category has an empty restaurant list and none of
        // them is added.
        if (showingCategorizedRestaurants && categorizedRestaurants.isNotEmpty()) {
            for (list in categorizedRestaurants) {
                if (!list.restaurants.isNullOrEmpty()) {
                    homepageItems.add(list)
                }
            }
            showAllRestaurantsHeader = true
        }

        if (showAllRestaurantsHeader) {
            homepageItems.add(
                HomepageText(
                    homeActivity.getString(R.string.all_restaurants)
                )
            )
        }

        if (filteredRestaurantResult.isNotEmpty()) {
            homepageItems.addAll(filteredRestaurantResult)
        }

        // Every existing item is removed and the new ones are added, so the whole list is rebound.
        if (collection.isNotEmpty()) {
            removeAll(collection)
        }
        addAll(homepageItems)
    }

    /**
     * Set one or more banners on the homepage above the restaurants and categorized restaurants
     * @param bannerList - The banners to set
     * @throws ArraySizeException - If the number of banners supplied is greater than
     * [MAX_BANNERS_PER_HOMEPAGE]
     * @see ArraySizeException
     */
    fun setBanners(bannerList: List<Banner>) {
        // Exactly 8 banners pass and 9 throw, leaving the stored banners unchanged and nothing
        // refreshed.
        if (bannerList.size > MAX_BANNERS_PER_HOMEPAGE) {
            throw
            ArraySizeException(
                "Maximum number of banner items is $MAX_BANNERS_PER_HOMEPAGE"
            )
        }
        banners = ArrayList(bannerList)
        refreshItems()
    }

    /**
     * Set the items in the categorized restaurant cardviews on the homepage above the restaurants
     * and below banners.
     * @param list - The list of categories to set
     * @throws ArraySizeException - If the number of items in each category is greater than
     * [MAX_CATEGORIZED_RESTAURANTS_PER_HOMEPAGE]
     * @see ArraySizeException
     */
    fun setCategorizedRestaurantsList(list: List<CategorizedRestaurants>) {
        for (category in list) {
            // The limit applies to each category's restaurants, not to the number of categories.
            // One category with 11 rejects the whole list.
            if (category.restaurants.size > MAX_CATEGORIZED_RESTAURANTS_PER_HOMEPAGE) {
                throw
                ArraySizeException("Maximum number of categorized restaurant items is " +
                        "$MAX_CATEGORIZED_RESTAURANTS_PER_HOMEPAGE")
            }
        }
        categorizedRestaurants = ArrayList(list)
        refreshItems()
    }

    /**
     * Set the restaurants to be displayed on the homepage
     * @param restaurantList - The restaurant to display
     */
    fun setRestaurants(restaurantList: List<Restaurant>) {
        // Set the restaurants to the adapter
        restaurants = ArrayList(restaurantList)
        refreshItems()
    }

    /**
     * Clear all the banners at once
     */
    fun clearBanners() {
        // Only the adapter's own copy is cleared.
        banners.clear()
        refreshItems()
    }

    /**
     * Clear all the restaurants at once
     */
    fun clearRestaurants() {
        restaurants.clear()
        refreshItems()
    }

    /**
     * Get the number of restaurants on the homepage (Before potential additional filtering)
     * @return - The number of restaurants on the homepage
     */
    fun countRestaurants(): Int {
        // The search text is ignored, so this can exceed the number of restaurants shown.
        return restaurants.size
    }

    /**
     * Hide any banners on the homepage
     */
    fun hideBanners() {
        // Banners stay stored while hidden, so showBanners restores them without a new set call.
        showingBanners = false
        refreshItems()
    }

    /**
     * Hide the categorized restaurant lists
     */
    fun hideCategorizedRestaurantsLists() {
        showingCategorizedRestaurants = false
        refreshItems()
    }

    /**
     * Re-show any previously hidden banners on the homepage
     */
    fun showBanners() {
        showingBanners = true
        refreshItems()
    }

    /**
     * Re-show the categorized restaurant lists
     * earlier hidden
     */
    fun showCategorizedRestaurantsLists() {
        showingCategorizedRestaurants = true
        refreshItems()
    }

    companion object {
        const val MAX_BANNERS_PER_HOMEPAGE = 8
        const val MAX_CATEGORIZED_RESTAURANTS_PER_HOMEPAGE = 10
    }
}
