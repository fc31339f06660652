/*
 * Wraps one Cuisine as the event's only payload, exposed read-only.
 */
package app.events

import com.dordario.clickdishes.models.restaurant.Cuisine

class CuisineEvent(val cuisine: Cuisine)
