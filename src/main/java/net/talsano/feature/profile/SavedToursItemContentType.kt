/*
 * Maps an index to the content type of items[index]; out-of-range indexes throw.
 */
package net.talsano.feature.profile

class SavedToursItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
