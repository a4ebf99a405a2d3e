/*
 * Three Plus entitlement states: not available, not purchased, or owned.
 */
package net.talsano.core.model

enum class PlusEntitlementState {
    NOT_AVAILABLE,
    NOT_PURCHASED,
    OWNED,
}
