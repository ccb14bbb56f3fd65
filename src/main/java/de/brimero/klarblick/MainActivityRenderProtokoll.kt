/*
 * Wraps a MainActivity as a no-argument function; invoking it casts the receiver to MainActivity
 * and calls renderProtokoll.
 */
package de.brimero.klarblick

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityRenderProtokoll(target: Any?) :
    FunctionReferenceImpl(
        0,
        target,
        MainActivity::class.java,
        "renderProtokoll",
        "renderProtokoll()V",
        0,
    ),
    () -> Any? {
    override fun invoke() {
        (receiver as MainActivity).renderProtokoll()
    }
}
