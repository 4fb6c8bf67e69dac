/*
 * Wraps an EMMessage as an exit entry whose type is MESSAGE_EXIT whatever the message direction.
 */
package com.pelnovex.kuaipin.model;

import com.easemob.chat.EMMessage;

public class TextMessageExit implements TextMessage {
	private EMMessage message;

	public TextMessageExit(EMMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return MESSAGE_EXIT;
	}

	@Override
	public EMMessage getEMMessage() {
		return message;
	}
}
