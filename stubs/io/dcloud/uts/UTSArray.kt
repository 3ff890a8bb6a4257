// Stand-in for the uni-app UTS runtime's script array and Map, on Java's collections.
package io.dcloud.uts

open class UTSArray<T> : ArrayList<T>() {
    val length: Int
        get() = size

    fun push(item: T) {
        add(item)
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> {
    val array = UTSArray<T>()
    array.addAll(items)
    return array
}

// Built from [key, value] pairs, as a script Map is.
@Suppress("UNCHECKED_CAST")
open class Map<K, V>(entries: UTSArray<UTSArray<*>>) : LinkedHashMap<K, V>() {
    init {
        for (entry in entries) {
            put(entry[0] as K, entry[1] as V)
        }
    }
}
