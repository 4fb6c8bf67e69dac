// Stand-in for the chat SDK's file message body: a local file, "downloaded" when it is already there.
package com.easemob.chat;

import java.io.File;

import com.easemob.EMCallBack;

public abstract class FileMessageBody extends MessageBody {
	String localUrl;

	FileMessageBody(File file) {
		localUrl = file.getAbsolutePath();
	}

	public String getLocalUrl() {
		return localUrl;
	}

	// 内存中的服务不上传文件，没有远程地址
	public String getRemoteUrl() {
		return null;
	}

	// 文件已在本地即下载完成；否则无处可下载
	public void setDownloadCallback(EMCallBack callback) {
		// Answers at once here; the chat SDK keeps the callback for its download.
		if (new File(localUrl).exists()) {
			message.status = EMMessage.Status.SUCCESS;
			callback.onSuccess();
		} else {
			message.status = EMMessage.Status.FAIL;
			callback.onError(1, "file not found: " + localUrl);
		}
	}
}
