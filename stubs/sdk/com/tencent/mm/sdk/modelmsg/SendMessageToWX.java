// Stand-in for the WeChat SDK's SendMessageToWX: the request to share a message in a chat or the moments.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
	public static class Req {
		public static final int WXSceneSession = 0;// 好友会话
		public static final int WXSceneTimeline = 1;// 朋友圈
		public String transaction;
		public WXMediaMessage message;
		public int scene = WXSceneSession;
	}
}
