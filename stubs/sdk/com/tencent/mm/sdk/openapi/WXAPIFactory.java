// Stand-in for the WeChat SDK's WXAPIFactory. The WeChat app is a host program: sendReq hands the request
// to package com.tencent.mm by an ACTION_SEND Intent with extras title, description, webpageUrl, scene,
// transaction and appId, when something there resolves it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {
	/**
	 * checkSignature is ignored here, while in the WeChat SDK it makes the API check the signature
	 * of the installed WeChat app.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredId = appId;

			@Override
			public void registerApp(String id) {
				registeredId = id;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				Intent it = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm");
				it.putExtra("title", req.message.title);
				it.putExtra("description", req.message.description);
				if (req.message.mediaObject instanceof WXWebpageObject)
					it.putExtra("webpageUrl", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
				it.putExtra("scene", req.scene);
				it.putExtra("transaction", req.transaction);
				it.putExtra("appId", registeredId);
				// context 是 Application，要新开任务
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (context.getPackageManager().resolveActivity(it, 0) == null)
					return false;
				context.startActivity(it);
				return true;
			}
		};
	}
}
