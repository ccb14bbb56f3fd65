/*
 * Wraps a MainActivity as a no-argument function; invoking it casts the receiver to MainActivity
 * and calls renderAusnahmen.
 */
package de.brimero.klarblick

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityRenderAusnahmen(target: Any?) :
    FunctionReferenceImpl(
        0,
        target,
        MainActivity::class.java,
        "renderAusnahmen",
        "renderAusnahmen()V",
        0,
    ),
    () -> Any? {
    override fun invoke() {
        (receiver as MainActivity).renderAusnahmen()
    }
}
