/*
 * Declares nothing itself; every behaviour is inherited unchanged from the payment callback base.
 */
package ai.cymevan.mugua.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
