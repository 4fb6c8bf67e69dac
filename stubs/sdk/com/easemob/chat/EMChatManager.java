// Stand-in for the chat SDK's chat manager: an in-memory messaging service in this process
// (login remembered for the next start, conversations by group id, sending, and the test entries for
// incoming messages and disconnects).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.easemob.EMCallBack;

public class EMChatManager {
	static EMChatManager instance = new EMChatManager();
	private static final int NOTIFY_ID = 341;
	private static final String CHANNEL_ID = "easemob_msg";

	String currentUser;
	private EMChatOptions options = new EMChatOptions();
	private List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
	private Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	// 上次回到界面后通知过的消息的发送者
	private List<String> notifiedFrom = new ArrayList<String>();

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * Any non-empty name and password succeed at once, and the callback runs on the calling
	 * thread; the chat SDK checks them with its server and answers on a background thread.
	 */
	public void login(String username, String password, EMCallBack callback) {
		if (username == null || username.length() == 0 || password == null || password.length() == 0) {
			callback.onError(-1005, "invalid user or password");
			return;
		}
		currentUser = username;
		prefs().edit().putString("user", username).commit();
		callback.onSuccess();
	}

	// 登出忘记用户并清空会话
	public void logout() {
		currentUser = null;
		prefs().edit().remove("user").commit();
		conversations.clear();
	}

	// 替身自己的存储：上次登录的用户
	SharedPreferences prefs() {
		return EMChat.getInstance().context.getSharedPreferences("easemob_chat", Context.MODE_PRIVATE);
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public EMConversation getConversation(String id) {
		EMConversation conversation = conversations.get(id);
		if (conversation == null) {
			conversation = new EMConversation();
			conversations.put(id, conversation);
		}
		return conversation;
	}

	/**
	 * isGroup is ignored here; the chat SDK uses it to open a group or a single-chat conversation.
	 */
	public EMConversation getConversation(String id, boolean isGroup) {
		return getConversation(id);
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : conversations.values()) {
			for (EMMessage message : conversation.getAllMessages()) {
				if (message.getMsgId().equals(msgId)) {
					return message;
				}
			}
		}
		return null;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + EMChat.getInstance().context.getPackageName();
	}

	/**
	 * Always succeeds at once, with one progress call of 100 and a null status, all on the calling
	 * thread; the chat SDK sends over the network and may call onError.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		EMConversation conversation = getConversation(message.getTo());
		if (!conversation.getAllMessages().contains(message)) {
			conversation.addMessage(message);
		}
		message.status = EMMessage.Status.INPROGRESS;
		callback.onProgress(100, null);
		message.status = EMMessage.Status.SUCCESS;
		callback.onSuccess();
	}

	// 回到界面：清除聊天通知
	public void activityResumed() {
		notifiedFrom.clear();
		notificationManager().cancel(NOTIFY_ID);
	}

	/** 测试入口：聊天服务器推来一条消息（接收方为群组id） */
	public void receiveMessage(EMMessage message) {
		message.direct = EMMessage.Direct.RECEIVE;
		message.status = EMMessage.Status.SUCCESS;
		EMConversation conversation = getConversation(message.getTo());
		conversation.addMessage(message);
		conversation.unreadCount++;
		Intent intent = new Intent(getNewMessageBroadcastAction());
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("from", message.getFrom());
		intent.putExtra("type", message.getType().ordinal());
		if (message.getBody() instanceof TextMessageBody) {
			intent.putExtra("body", ((TextMessageBody) message.getBody()).getMessage());
		}
		EMChat.getInstance().context.sendOrderedBroadcast(intent, null);
		// 没有界面在前台时，不论广播是否被拦截都发通知
		if (EMChat.getInstance().resumed == 0) {
			notifyMessage(message);
		}
	}

	/** 测试入口：聊天服务器断开连接，"conflict" 表示账号在别处登录 */
	public void serverDisconnect(String error) {
		for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
			listener.onDisConnected(error);
		}
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) EMChat.getInstance().context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// 发出新消息通知
	@SuppressWarnings("deprecation")
	void notifyMessage(EMMessage message) {
		if (!options.notificationEnable) {
			return;
		}
		Context context = EMChat.getInstance().context;
		NotificationManager nm = notificationManager();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableVibration(options.noticedByVibrate);
			if (!options.noticeBySound) {
				channel.setSound(null, null);
			}
			nm.createNotificationChannel(channel);
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
			builder.setDefaults((options.noticeBySound ? Notification.DEFAULT_SOUND : 0)
					| (options.noticedByVibrate ? Notification.DEFAULT_VIBRATE : 0));
		}
		notifiedFrom.add(message.getFrom());
		int senders = new HashSet<String>(notifiedFrom).size();
		OnMessageNotifyListener notify = options.notifyListener;
		String title = notify.onSetNotificationTitle(message);
		if (title == null) {
			title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		int icon = notify.onSetSmallIcon(message);
		String text = senders > 1 ? notify.onLatestMessageNotify(message, senders, notifiedFrom.size())
				: notify.onNewMessageNotify(message);
		Intent intent = options.clickListener.onNotificationClick(message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(message.getMsgTime())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		nm.notify(NOTIFY_ID, builder.build());
	}
}
