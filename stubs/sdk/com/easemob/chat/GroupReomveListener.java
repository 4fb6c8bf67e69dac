// Stand-in for the chat SDK's group listener: the user removed from a group, a group destroyed.
package com.easemob.chat;

public abstract class GroupReomveListener {
	public abstract void onUserRemoved(String groupId, String groupName);

	public abstract void onGroupDestroy(String groupId, String groupName);
}
