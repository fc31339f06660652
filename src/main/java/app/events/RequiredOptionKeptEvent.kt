package app.events

/**
 * Carries no data; posted when a required option refuses to be unchecked.
 */
class RequiredOptionKeptEvent
