package cn.mellatec.health.profile

// Compares the values as strings with the given comparator
class CheckupSourceImportCompareBy<T>(private val comparator: java.util.Comparator<in String>) : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both values must be Strings; any other type throws ClassCastException.
        return comparator.compare(a as String, b as String)
    }
}
