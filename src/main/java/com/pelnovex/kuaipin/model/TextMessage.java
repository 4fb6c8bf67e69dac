/*
 * Declares the type codes that chat entries report and the two calls each entry provides: its code
 * and the EMMessage it wraps.
 */
package com.pelnovex.kuaipin.model;

import com.easemob.chat.EMMessage;

public interface TextMessage {

	static final int MESSAGE_EXIT = 0;
	static final int MESSAGE_SEND = 1;
	static final int MESSAGE_RECIVER = 2;
	static final int MESSAGE_SEND_IMAGE = 3;
	static final int MESSAGE_RECV_IMAGE = 4;
	static final int MESSAGE_SEND_VOICE = 5;
	static final int MESSAGE_RECV_VOICE = 6;

	abstract public int getType();

	abstract public EMMessage getEMMessage();

}
