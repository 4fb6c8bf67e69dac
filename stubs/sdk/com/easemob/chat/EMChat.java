// Stand-in for the chat SDK's entry: init in the application, which starts an empty in-memory chat service,
// logs the last user back in and tracks whether an activity of the app is resumed.
package com.easemob.chat;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class EMChat {
	private static EMChat instance = new EMChat();
	Context context;
	// 处于 resumed 状态的界面数，0 即应用在后台
	int resumed;

	public static EMChat getInstance() {
		return instance;
	}

	/**
	 * Ignored here; in the chat SDK this turns its debug logging on or off.
	 */
	public void setDebugMode(boolean debugMode) {
	}

	// 新进程：清空会话和监听，自动登录上次的用户；以最低优先级接收新消息广播，应用在前台且无界面拦截时发通知
	public void init(Context ctx) {
		context = ctx.getApplicationContext();
		resumed = 0;
		EMChatManager.instance = new EMChatManager();
		EMChatManager.instance.currentUser = EMChatManager.instance.prefs().getString("user", null);
		EMGroupManager.instance = new EMGroupManager();
		IntentFilter filter = new IntentFilter(EMChatManager.instance.getNewMessageBroadcastAction());
		filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (resumed > 0) {
					EMChatManager manager = EMChatManager.getInstance();
					manager.notifyMessage(manager.getMessage(intent.getStringExtra("msgid")));
				}
			}
		}, filter);
		((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				resumed++;
			}

			@Override
			public void onActivityPaused(Activity activity) {
				resumed--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	// 新消息广播不等待此调用，收到即发
	public void setAppInited() {
	}
}
