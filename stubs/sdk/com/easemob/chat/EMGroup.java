// Stand-in for the chat SDK's group (a pin's chat group, id = the pin's hx_id).
package com.easemob.chat;

public class EMGroup {
	private String groupId;
	private String groupName;

	EMGroup(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}
}
