/*
 * WeChat callback entry point; all behaviour comes from the inherited Umeng activity.
 */
package com.welrimex.joymainvision.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
