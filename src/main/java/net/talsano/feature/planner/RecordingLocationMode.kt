/*
 * Location modes for recording, as a plain enum with no attached behavior.
 */
package net.talsano.feature.planner

internal enum class RecordingLocationMode { ACTIVE, CRUISE, ECO }
