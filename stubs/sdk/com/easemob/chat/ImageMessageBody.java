// Stand-in for the chat SDK's image message body.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
	public ImageMessageBody(File file) {
		super(file);
	}

	// 没有服务器生成的缩略图
	public String getThumbnailUrl() {
		return null;
	}
}
