// Stand-in for the chat SDK's conversation: one group's messages in order and its unread count.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	// 收到的未读消息数
	int unreadCount;

	public void addMessage(EMMessage message) {
		messages.add(message);
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public EMMessage getMessage(int position) {
		return messages.get(position);
	}

	public int getMsgCount() {
		return messages.size();
	}

	public int getUnreadMsgCount() {
		return unreadCount;
	}

	public void resetUnsetMsgCount() {
		unreadCount = 0;
	}

	// 没有数据库：更早的消息都已在内存中，返回 startMsgId 之前最多 pageSize 条
	public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
		int end = 0;
		while (end < messages.size() && !messages.get(end).getMsgId().equals(startMsgId)) {
			end++;
		}
		return new ArrayList<EMMessage>(messages.subList(Math.max(0, end - pageSize), end));
	}
}
