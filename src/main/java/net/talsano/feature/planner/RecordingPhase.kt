/*
 * Recording lifecycle phases as a plain enum; declaration order fixes the ordinals.
 */
package net.talsano.feature.planner

enum class RecordingPhase { IDLE, RECORDING, PAUSED, COMPLETED }
