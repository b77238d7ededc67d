package cn.mellatec.health.onboarding

import kotlin.jvm.internal.Lambda

// Yields null for every item.
object InterviewItemsNoContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    /**
     * Ignores its argument, so any input, including null, yields null.
     */
    override fun invoke(o: Any?): Void? = null
}
