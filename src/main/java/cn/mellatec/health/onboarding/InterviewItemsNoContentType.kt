package cn.mellatec.health.onboarding

// Yields null for every item.
object InterviewItemsNoContentType : Function1<Any?, Void?> {
    /**
     * Ignores its argument, so any input, including null, yields null.
     */
    override fun invoke(o: Any?): Void? = null
}
