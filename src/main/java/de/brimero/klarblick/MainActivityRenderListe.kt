/*
 * A no-argument function object that calls renderListe on the MainActivity passed in as target.
 */
package de.brimero.klarblick

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MainActivityRenderListe(target: Any?) :
    FunctionReferenceImpl(0, target, MainActivity::class.java, "renderListe", "renderListe()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as MainActivity).renderListe()
    }
}
