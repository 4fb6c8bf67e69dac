// Stand-in for the chat SDK's group manager: the groups of the conversations held, and the group listeners.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

import com.easemob.exceptions.EaseMobException;

public class EMGroupManager {
	static EMGroupManager instance = new EMGroupManager();
	private List<GroupReomveListener> listeners = new ArrayList<GroupReomveListener>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void addGroupChangeListener(GroupReomveListener listener) {
		listeners.add(listener);
	}

	public void removeGroupChangeListener(GroupReomveListener listener) {
		listeners.remove(listener);
	}

	// 服务器上的群组即内存中各会话的群组；未登录时失败
	public List<EMGroup> getGroupsFromServer() throws EaseMobException {
		EMChatManager manager = EMChatManager.getInstance();
		if (manager.currentUser == null) {
			throw new EaseMobException("not logged in");
		}
		List<EMGroup> groups = new ArrayList<EMGroup>();
		for (String id : manager.getAllConversations().keySet()) {
			// Each group's name is its id here; the chat SDK returns the names held on its server.
			groups.add(new EMGroup(id, id));
		}
		return groups;
	}

	/** 测试入口：服务器通知当前用户被移出群组 */
	public void notifyUserRemoved(String groupId, String groupName) {
		for (GroupReomveListener listener : new ArrayList<GroupReomveListener>(listeners)) {
			listener.onUserRemoved(groupId, groupName);
		}
	}
}
