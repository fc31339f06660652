/*
 * Wraps one Cuisine in a type of its own.
 */
package com.dordario.clickdishes.models.restaurant

class RewardsCategory(val cuisine: Cuisine)
