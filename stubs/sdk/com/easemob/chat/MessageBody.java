// Stand-in for the chat SDK's message body (text, image, voice).
package com.easemob.chat;

public abstract class MessageBody {
	// 所属消息，addBody 时设置
	EMMessage message;
}
