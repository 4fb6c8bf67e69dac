/*
 * Wraps an EMMessage as a plain text entry: MESSAGE_SEND when its direction is SEND, otherwise
 * MESSAGE_RECIVER.
 */
package com.pelnovex.kuaipin.model;

import com.easemob.chat.EMMessage;

public class TextMessageEM implements TextMessage {
	private EMMessage message;

	public TextMessageEM(EMMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return message.direct == EMMessage.Direct.SEND ? MESSAGE_SEND : MESSAGE_RECIVER;
	}

	@Override
	public EMMessage getEMMessage() {
		return message;
	}
}
