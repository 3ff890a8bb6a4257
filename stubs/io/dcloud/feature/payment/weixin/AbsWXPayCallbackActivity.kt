// Stand-in for DCloud's WeChat pay callback, a billing service not rebuilt here: it finishes at once
// and so never reports a payment as made (unpaid).
package io.dcloud.feature.payment.weixin

open class AbsWXPayCallbackActivity : AbsWXCallbackActivity()
