// Stand-in for the chat SDK's listener giving the Intent a tap on the notification opens.
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {
	Intent onNotificationClick(EMMessage message);
}
