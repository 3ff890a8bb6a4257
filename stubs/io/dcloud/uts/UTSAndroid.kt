// Stand-in for the uni-app UTS runtime's Android side: its activity, and the hook that hands that
// activity's results to the plug-in.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object UTSAndroid {
    internal var uniActivity: Activity? = null
    internal val activityResultCallbacks = ArrayList<(Number, Number, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    // Each registered callback gets every result until it is taken off.
    fun onAppActivityResult(callback: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) {
        activityResultCallbacks.add(callback)
    }

    fun offAppActivityResult(callback: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) {
        activityResultCallbacks.remove(callback)
    }
}

// The runtime's activity that hosts the pages.
open class UniActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.uniActivity = this
    }

    override fun onDestroy() {
        if (UTSAndroid.uniActivity === this) {
            UTSAndroid.uniActivity = null
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.activityResultCallbacks.toList().forEach { it(requestCode, resultCode, data) }
    }
}
