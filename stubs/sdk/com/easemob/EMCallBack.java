// Stand-in for the chat SDK's callback: the answer to a login, a send or a download.
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
