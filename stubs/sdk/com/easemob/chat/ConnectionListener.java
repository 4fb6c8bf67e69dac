// Stand-in for the chat SDK's listener of the connection to the chat server.
package com.easemob.chat;

public interface ConnectionListener {
	void onConnecting(String progress);

	void onConnected();

	// errorString 含 "conflict" 表示账号在别处登录
	void onDisConnected(String errorString);

	void onReConnecting();

	void onReConnected();
}
