// Stand-in for the chat SDK's entry: init in the application, which starts an empty in-memory chat service.
package com.easemob.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class EMChat {
	private static EMChat instance = new EMChat();
	Context context;

	public static EMChat getInstance() {
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
	}

	// 新进程：清空会话和监听，并以最低优先级接收新消息广播，无界面拦截时发通知
	public void init(Context ctx) {
		context = ctx.getApplicationContext();
		EMChatManager.instance = new EMChatManager();
		EMGroupManager.instance = new EMGroupManager();
		IntentFilter filter = new IntentFilter(EMChatManager.instance.getNewMessageBroadcastAction());
		filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				EMChatManager manager = EMChatManager.getInstance();
				manager.notifyMessage(manager.getMessage(intent.getStringExtra("msgid")));
			}
		}, filter);
	}

	// 新消息广播不等待此调用，收到即发
	public void setAppInited() {
	}
}
