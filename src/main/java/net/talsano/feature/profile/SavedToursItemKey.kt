/*
 * Maps an index to the key computed from items[index]; out-of-range indexes throw.
 */
package net.talsano.feature.profile

class SavedToursItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
