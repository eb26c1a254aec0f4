// Stand-in for the uni-app UTS runtime: the app context, the console and the number helpers that
// UTS code calls.
package io.dcloud.uts

import android.content.Context

object UTSAndroid {
    var appContext: Context? = null
}

object console {
    fun debug(vararg args: Any?) = println(args.joinToString(" "))

    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun Number.toString(radix: Int): String =
    if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toDouble().toString()
