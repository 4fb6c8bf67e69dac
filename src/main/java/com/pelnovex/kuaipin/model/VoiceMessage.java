/*
 * Wraps an EMMessage as a voice entry: MESSAGE_SEND_VOICE when its direction is SEND, otherwise
 * MESSAGE_RECV_VOICE.
 */
package com.pelnovex.kuaipin.model;

import com.easemob.chat.EMMessage;

public class VoiceMessage implements TextMessage {

	private EMMessage message;

	public VoiceMessage(EMMessage msg) {
		this.message = msg;
	}

	@Override
	public int getType() {
		return message.direct == EMMessage.Direct.SEND ? MESSAGE_SEND_VOICE
				: MESSAGE_RECV_VOICE;
	}

	@Override
	public EMMessage getEMMessage() {
		return message;
	}

}
