// Stand-in for the chat SDK's voice recorder (the microphone): it writes the voice file it names,
// silent AMR frames for the time held, and returns the seconds held.
package com.easemob.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

public class VoiceRecorder {
	private Handler handler;
	private File file;
	private long startTime;

	public VoiceRecorder(Handler handler) {
		this.handler = handler;
	}

	// base 为空时存到应用目录的 voice/ 下
	public void startRecording(String base, String chatId, Context context) throws IOException {
		File dir = base != null ? new File(base) : new File(context.getFilesDir(), "voice");
		dir.mkdirs();
		file = new File(dir, chatId + System.currentTimeMillis() + ".amr");
		file.createNewFile();
		startTime = SystemClock.elapsedRealtime();
		// 音量等级 0..13
		handler.sendEmptyMessage(0);
	}

	// 返回录音秒数；不足一秒删除文件并返回 0
	public int stopRecoding() throws IOException {
		int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		if (seconds == 0) {
			file.delete();
			return 0;
		}
		// Only one message, level 0, reaches the handler here, while the SDK's recorder keeps
		// sending the current volume level as it records, so a volume meter fed by it stays at its
		// lowest.
		FileOutputStream out = new FileOutputStream(file);
		out.write("#!AMR\n".getBytes("US-ASCII"));
		// 每 20ms 一帧无声帧（NO_DATA）
		byte[] frames = new byte[seconds * 50];
		Arrays.fill(frames, (byte) 0x7C);
		out.write(frames);
		out.close();
		return seconds;
	}

	public void discardRecording() {
		file.delete();
	}

	public String getVoiceFilePath() {
		return file.getAbsolutePath();
	}

	public String getVoiceFileName(String chatId) {
		return file.getName();
	}
}
