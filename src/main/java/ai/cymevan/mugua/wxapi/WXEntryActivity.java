/*
 * Adds no members, so all its behaviour comes from the inherited callback activity.
 */
package ai.cymevan.mugua.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
