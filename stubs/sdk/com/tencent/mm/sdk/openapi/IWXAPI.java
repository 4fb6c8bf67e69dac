// Stand-in for the WeChat SDK's IWXAPI: the app's link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	void registerApp(String appId);

	// 交给微信则返回 true，没装微信返回 false
	boolean sendReq(SendMessageToWX.Req req);
}
