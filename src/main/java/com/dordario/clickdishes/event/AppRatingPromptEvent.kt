package com.dordario.clickdishes.event

/**
 * Asks a subscribed screen to offer the app-rating prompt.
 */
class AppRatingPromptEvent
