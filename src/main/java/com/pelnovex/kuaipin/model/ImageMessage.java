/*
 * Wraps a chat SDK message as an image entry whose type code depends on whether the message was
 * sent or received.
 */
package com.pelnovex.kuaipin.model;

import com.easemob.chat.EMMessage;

public class ImageMessage implements TextMessage {
	private EMMessage message;

	public ImageMessage(EMMessage message) {
		this.message = message;
	}

	@Override
	public int getType() {
		return message.direct == EMMessage.Direct.SEND ? MESSAGE_SEND_IMAGE
				: MESSAGE_RECV_IMAGE;
	}

	@Override
	public EMMessage getEMMessage() {
		return message;
	}
}
