// Stand-in for the uni-app UTS runtime's callback: the page's function, which the host hands in.
package io.dcloud.uts

abstract class UTSCallback {
    // The plug-in's own function wrapping this callback, kept so it is made once.
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
