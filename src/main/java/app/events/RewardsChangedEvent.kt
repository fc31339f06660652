package app.events

/**
 * The dish's use-rewards switch changed.
 */
class RewardsChangedEvent
