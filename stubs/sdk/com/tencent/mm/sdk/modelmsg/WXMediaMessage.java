// Stand-in for the WeChat SDK's WXMediaMessage: title, description and media object of a shared message.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	public String title;
	public String description;

	public interface IMediaObject {
	}
}
