// Stand-in for DCloud's WeChat login and share callback, a sign-in service not rebuilt here: it
// handles nothing and finishes at once.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
