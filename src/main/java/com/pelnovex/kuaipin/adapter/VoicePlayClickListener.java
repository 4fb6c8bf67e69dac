/*
 * Plays a chat voice message's local file when its view is clicked. Play state lives in static
 * fields shared by all listener instances, so starting one message first stops whichever listener
 * is currently playing. Each start or stop refreshes the adapter so rows can redraw.
 */
package com.pelnovex.kuaipin.adapter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;

/**
 * 点击播放语音消息，再点一次停止；同一时间只播放一条
 */
public class VoicePlayClickListener implements View.OnClickListener {
	public static boolean isPlaying = false;
	public static VoicePlayClickListener currentPlayListener = null;
	// 正在播放的消息id
	private static String playMsgId;

	private EMMessage message;
	private BaseAdapter adapter;
	private MediaPlayer mediaPlayer;

	/**
	 * The ImageView and Activity arguments are accepted but not kept.
	 */
	public VoicePlayClickListener(EMMessage message, ImageView iv,
			BaseAdapter adapter, Activity activity) {
		this.message = message;
		this.adapter = adapter;
	}

	public void stopPlayVoice() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Only the listener that owns the shared state clears it; an idle instance just drops its
		// own player.
		if (currentPlayListener == this) {
			isPlaying = false;
			currentPlayListener = null;
			playMsgId = null;
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (isPlaying) {
			// The id is compared before stopping, because stopPlayVoice sets playMsgId to null.
			boolean same = message.getMsgId().equals(playMsgId);
			currentPlayListener.stopPlayVoice();
			// 点击正在播放的消息：只停止
			if (same) {
				return;
			}
		}
		playVoice(((VoiceMessageBody) message.getBody()).getLocalUrl());
	}

	private void playVoice(String path) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare() is synchronous, so a missing or unreadable file fails here and lands in
			// the catch.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayVoice();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
			// 文件不存在等，安静地放弃
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		// Shared state is set only after start() succeeds, so a failed attempt leaves isPlaying
		// false.
		isPlaying = true;
		currentPlayListener = this;
		playMsgId = message.getMsgId();
		adapter.notifyDataSetChanged();
	}
}
