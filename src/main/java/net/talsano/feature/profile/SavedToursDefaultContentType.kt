package net.talsano.feature.profile

/**
 * Returns null for every item, so all rows share one content type.
 */
object SavedToursDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
      // no explicit content type for saved-tour rows
    return null
    }
}
