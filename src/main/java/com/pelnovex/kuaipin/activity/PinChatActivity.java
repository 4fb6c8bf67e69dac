/*
 * Shows one group activity (a "pin") as a chat screen: a header with details and a countdown,
 * above a group conversation of text, image and voice messages. onCreate reads the pin id and,
 * once a user id exists, registers the new-message receiver and calls detailRequest. The fields
 * hxid, conversation, adapter, endTime and the countdown thread only exist once that response
 * arrives, so many handlers check them first. Every outgoing message carries the sender's profile
 * as attributes, which MsgAdapter reads back to draw each row. A background CountDownThread posts
 * what=0 to the shared handler; changing the end time pauses it, posts setEndTime, then reloads
 * the detail to restart it.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.GroupReomveListener;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.VoiceRecorder;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.adapter.VoicePlayClickListener;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.ImageMessage;
import com.pelnovex.kuaipin.model.TextMessage;
import com.pelnovex.kuaipin.model.TextMessageEM;
import com.pelnovex.kuaipin.model.TextMessageExit;
import com.pelnovex.kuaipin.model.VoiceMessage;
import com.pelnovex.kuaipin.myview.RoundedImageView;
import com.pelnovex.kuaipin.util.BitmapCache;
import com.pelnovex.kuaipin.util.CommonUtils;
import com.pelnovex.kuaipin.util.FileUtils;
import com.pelnovex.kuaipin.util.ImageUtils;
import com.pelnovex.kuaipin.util.LoadImageTask;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.LogUtil;
import com.pelnovex.kuaipin.util.NetUtil;
import com.pelnovex.kuaipin.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PinChatActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnScrollListener, OnItemLongClickListener {

	private ListView listview;
	private Button btn_back;
	private Button btn_opr;
	private Button btn_join;
	private Button btn_send;
	private ImageView btn_pic;
	private EditText et_content;
	private TextView tv_title;
	private TextView tv_sex;
	private TextView tv_count;
	private TextView tv_address;
	private TextView tv_type;
	private TextView tv_countDown;
	private TextView title;
	private TextView tv_text;

	private ImageView img_more;

	private ImageView img_expand;

	/**
	 * Pin id, from the "pid" extra or the "pin" query parameter of the launch URI. It goes with
	 * every server request and is stamped on every message as an attribute.
	 */
	private String pid;
	/**
	 * Chat group id from the detail response's hx_id. It keys the conversation, is the receipt of
	 * every outgoing message and filters incoming broadcasts. It stays null until detailRequest
	 * succeeds.
	 */
	private String hxid;
	private ImageButton btn_plus;
	private ImageButton btn_mins;
	/**
	 * Seconds left before the pin ends, kept as a decimal string. countDown subtracts one per tick
	 * and onRestart recomputes it from endTimeValue. Null means the detail has not arrived yet.
	 */
	private String endTime = null;
	/**
	 * End moment in epoch seconds, as a string, so remaining = endTimeValue - now/1000. Example:
	 * end 1000100 with now 1000000 gives 100.
	 */
	private String endTimeValue;
	/**
	 * 0 means the current user has not joined; the detail response then shows btn_join instead of
	 * the input row.
	 */
	private int isjoin;
	/**
	 * Uid of the pin's creator. When it equals the current uid, the time buttons appear and
	 * tapping an avatar opens the member menu instead of the profile.
	 */
	private String createUid;
	/**
	 * Run flag that CountDownThread reads each second. It is cleared to pause the countdown
	 * (onStop, the time buttons) and set again by whoever starts a new thread.
	 */
	private boolean isCountDown = false;
	private ImageView img_type;

	private MyApplication app;
	// 语音视图
	private ImageView imgbtn_tab;
	private Button btn_pressToSpeak;
	private RelativeLayout recording_container;
	private TextView recordingHint;
	private ImageView micImage;
	/**
	 * Fourteen recording animation frames, indexed by micImageHandler's msg.what.
	 */
	private Drawable[] micImages;
	/**
	 * Held only while the press-to-speak button is down, so the screen stays on (dimmed) during
	 * recording.
	 */
	private PowerManager.WakeLock wakeLock;
	private VoiceRecorder voiceRecorder;

	/**
	 * One hour in seconds, the step sent to setEndTime. MIN_TIME is the same step negated and is
	 * used both to shorten the pin and to end it.
	 */
	private final static int ADD_TIME = 60 * 60;
	private final static int MIN_TIME = -ADD_TIME;
	
	/**
	 * The two creator options shown by showDialog: index 0 opens the profile, and any other index
	 * starts the removal confirmation.
	 */
	private static final String[] items = {"\u67e5\u770b\u8d44\u6599","\u8e22\u51fa\u7fa4\u7ec4"};

	/**
	 * Resolves pid, then takes one of three paths. With no pid it only shows a toast and leaves
	 * the screen unwired. With no logged-in user it forwards to StartActivity. Otherwise it wires
	 * the screen and requests the detail. The receiver is registered with priority 5, so its
	 * abortBroadcast keeps lower-priority receivers from seeing this group's messages.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_detail_layout);
		activity = this;
		getActionBar().hide();
		app = (MyApplication) getApplication();
		if (getIntent().hasExtra("pid")) {
			pid = getIntent().getStringExtra("pid");
		} else {
			// With no extra, the pin id comes from the "pin" query parameter of the launch URI.
			pid = getIntent().getData().getQueryParameter("pin");
		}
		if (TextUtils.isEmpty(pid)) {
			Toast.makeText(getApplicationContext(), "\u6570\u636e\u5f02\u5e38", Toast.LENGTH_SHORT).show();
		} else {
			if (TextUtils.isEmpty(app.getUid())) {
				// This activity finishes before StartActivity opens, and the pid is passed on in
				// the same "pid" extra this activity reads.
				finish();
				Intent it = new Intent(this, StartActivity.class);
				it.putExtra("pid", pid);
				startActivity(it);
			} else {
				msgReceiver = new NewMessageBroadcastReceiver();
				IntentFilter intentFilter = new IntentFilter(EMChatManager
						.getInstance().getNewMessageBroadcastAction());
				intentFilter.setPriority(5);
				registerReceiver(msgReceiver, intentFilter);
				// init must run before setEvent, which attaches listeners to the views init finds.
				// detailRequest comes last because its response fills those views.
				init();
				setEvent();
				detailRequest();
			}

		}
	}

	/**
	 * Looks up all views, loads the 14 microphone frames, and creates the wake lock and the
	 * VoiceRecorder. The recorder gets micImageHandler so it can post frame indices while
	 * recording.
	 */
	private void init() {
		micImages = new Drawable[] {
				getResources().getDrawable(R.drawable.record_animate_01),
				getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03),
				getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05),
				getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07),
				getResources().getDrawable(R.drawable.record_animate_08),
				getResources().getDrawable(R.drawable.record_animate_09),
				getResources().getDrawable(R.drawable.record_animate_10),
				getResources().getDrawable(R.drawable.record_animate_11),
				getResources().getDrawable(R.drawable.record_animate_12),
				getResources().getDrawable(R.drawable.record_animate_13),
				getResources().getDrawable(R.drawable.record_animate_14), };
		listview = (ListView) findViewById(R.id.listview);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_opr = (Button) findViewById(R.id.btn_option);
		// The option button is reused as the entry to PinDetailActivity; see the btn_option case
		// in onClick.
		btn_opr.setVisibility(View.VISIBLE);
		btn_opr.setText("\u8be6\u60c5");
		img_more = (ImageView) findViewById(R.id.img_more);
		img_more.setVisibility(View.GONE);

		btn_join = (Button) findViewById(R.id.btn_join);
		btn_send = (Button) findViewById(R.id.btn_send_text);
		btn_pic = (ImageView) findViewById(R.id.btn_pic);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_title = (TextView) findViewById(R.id.tv_pin_title);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_address = (TextView) findViewById(R.id.tv_addr);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_countDown = (TextView) findViewById(R.id.tv_time);
		title = (TextView) findViewById(R.id.title);
		img_expand = (ImageView) findViewById(R.id.img_expannd);
		btn_plus = (ImageButton) findViewById(R.id.img_time_plus);
		btn_mins = (ImageButton) findViewById(R.id.img_time_minus);
		img_type = (ImageView) findViewById(R.id.img_type);
		tv_text = (TextView) findViewById(R.id.tv_text);

		// 语音视图
		imgbtn_tab = (ImageView) findViewById(R.id.img_tab);
		btn_pressToSpeak = (Button) findViewById(R.id.btn_pressToSpeak);
		recording_container = (RelativeLayout) findViewById(R.id.recording_container);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		micImage = (ImageView) findViewById(R.id.mic_image);
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "kuaipin");
		voiceRecorder = new VoiceRecorder(micImageHandler);
	}

	/**
	 * Routes taps on the header, the input row and the time buttons to onClick, and list events to
	 * this activity. Press-to-speak has its own touch listener because it needs down, move and up
	 * events.
	 */
	private void setEvent() {
		btn_back.setOnClickListener(this);
		listview.setOnItemClickListener(this);
		btn_join.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		listview.setOnScrollListener(this);
		img_expand.setOnClickListener(this);
		btn_plus.setOnClickListener(this);
		btn_mins.setOnClickListener(this);
		btn_opr.setOnClickListener(this);
		tv_title.setOnClickListener(this);
		listview.setOnItemLongClickListener(this);
		btn_pic.setOnClickListener(this);
		// 语音
		imgbtn_tab.setOnClickListener(this);
		btn_pressToSpeak.setOnTouchListener(new PressToSpeakListen());
		// Swaps the picture button for the send button as soon as the input holds text, and back
		// again when it is emptied.
		et_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {
					btn_pic.setVisibility(View.GONE);
					btn_send.setVisibility(View.VISIBLE);
				} else {
					btn_pic.setVisibility(View.VISIBLE);
					btn_send.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * Group conversation for hxid, set in the detail response. It is null before then, which
	 * sendMsg and onResume check.
	 */
	EMConversation conversation;

	/**
	 * Builds a group text message for hxid and stamps it with the sender's avatar, name, pid, uid,
	 * sex and constellation for MsgAdapter. It then adds the message to the conversation and sends
	 * it. isExitMsg "1" marks a removal notice, which getCount renders as an exit row; "0" is a
	 * normal message. Empty text or a missing conversation sends nothing.
	 */
	void sendMsg(String msg, String isExitMsg) {
		// 详情未到时还没有会话, 不发送
		if (!StringUtil.isEmpty(msg) && conversation != null) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setChatType(ChatType.GroupChat);
			TextMessageBody txtBody = new TextMessageBody(msg);
			message.addBody(txtBody);
			message.setAttribute("head_url", app.getCurrentUser().getPicurl());
			message.setAttribute("nickname", app.getCurrentUser().getName());
			message.setAttribute("pid", pid);
			message.setAttribute("uid", app.getUid());
			message.setAttribute("sex", app.getCurrentUser().getSex());
			message.setAttribute("constellation", app.getCurrentUser()
					.getConstellation());
			message.setAttribute("isExitMsg", isExitMsg);
			message.setReceipt(hxid);
			// The message is added to the local conversation before sending so its row can appear
			// at once. onSuccess then refreshes the list and scrolls to the last row.
			conversation.addMessage(message);
			// The input is cleared before the send completes, so on error only the toast with the
			// error text appears.
			et_content.setText("");
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						public void run() {
							adapter.notifyDataSetChanged();
							listview.setSelection(adapter.getCount() - 1);
						}
					});
				}

				@Override
				public void onProgress(int progress, String status) {
				}

				@Override
				public void onError(int code, final String error) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(),
									"error:" + error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

		}
	}

	/**
	 * Dispatches every tap registered in setEvent by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_time_minus:
			// Pauses the countdown before changing the end time. updateEndTime restarts it on
			// failure, and on success detailRequest starts a fresh one.
			isCountDown = false;
			// endTime holds the seconds left. Example: "1800" is under ADD_TIME (3600), so the
			// user is asked whether to end the pin. "7200" skips the dialog and sends the one-hour
			// decrement directly.
			int endt = Integer.parseInt(endTime);
			if (endt < ADD_TIME) {
				Builder builder = new Builder(PinChatActivity.this);
				builder.setTitle("\u63d0\u9192");
				builder.setMessage("\u5f53\u524d\u65f6\u95f4\u8ddd\u5feb\u62fc\u7ed3\u675f\u65f6\u95f4\u5df2\u4e0d\u8db3\u4e00\u5c0f\u65f6,\u662f\u5426\u76f4\u63a5\u7ed3\u675f\u8be5\u6d3b\u52a8?");
				builder.setPositiveButton("\u76f4\u63a5\u7ed3\u675f",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming sends the same MIN_TIME request as the plain minus
								// case.
								updateEndTime(MIN_TIME);

							}
						});
				builder.setNegativeButton("\u53d6\u6d88",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// cancel(), unlike dismiss(), fires the OnCancelListener below, so
								// declining also resumes the countdown.
								dialog.cancel();
							}
						});
				// 不结束时倒计时继续
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						restartCountDown();
					}
				});
				builder.create().show();
			} else {
				updateEndTime(MIN_TIME);
			}
			break;
		case R.id.img_time_plus:
			// Extending never asks for confirmation. The countdown stays paused until the
			// request's outcome restarts it.
			isCountDown = false;
			updateEndTime(ADD_TIME);
			break;
		case R.id.btn_back:
			finish();
			break;

		case R.id.img_expannd:
		case R.id.tv_pin_title:
			// The extra fields' visibility is the toggle state. Collapsed shows a one-line title;
			// expanded shows sex, count, address and type with a two-line title.
			if (tv_sex.getVisibility() == View.GONE) {
				tv_sex.setVisibility(View.VISIBLE);
				tv_count.setVisibility(View.VISIBLE);
				tv_address.setVisibility(View.VISIBLE);
				tv_type.setVisibility(View.VISIBLE);
				img_expand.setImageResource(R.drawable.ic_expand);
				tv_title.setMaxLines(2);
			} else {
				tv_sex.setVisibility(View.GONE);
				tv_count.setVisibility(View.GONE);
				tv_address.setVisibility(View.GONE);
				tv_type.setVisibility(View.GONE);
				img_expand.setImageResource(R.drawable.ic_show);
				tv_title.setMaxLines(1);
			}
			break;
		case R.id.btn_send_text:
			// Empty input shows a toast instead of sending. Non-empty text goes out with isExitMsg
			// "0".
			if (TextUtils.isEmpty(et_content.getText().toString())) {
				Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u804a\u5929\u5185\u5bb9", Toast.LENGTH_SHORT).show();
			} else {
				sendMsg(et_content.getText().toString(), "0");
			}
			break;
		case R.id.btn_pic:
			// Two choices: index 0 takes a photo and index 1 picks from the gallery. This local
			// array shadows the static items used by showDialog.
			String[] items = { "\u62cd\u7167", "\u56fe\u5e93" };
			AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);
			builderDialog.setTitle("\u8bf7\u9009\u62e9");
			builderDialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
					case 0:
						FileUtils fileUtils = new FileUtils(PinChatActivity.this);
						String path = fileUtils.getStorageDirectory();
						// The storage directory is created when FileUtils reports it missing. The
						// photo name is "kp_" plus uid plus current millis plus ".jpg", so each
						// shot gets a new file.
						boolean isExit = FileUtils.checkSaveLocationExists();
						if (!isExit) {
							FileUtils.createDirectory(path);
						}
						cameraFile = FileUtils.createFile(path, "kp_" + app.getUid()+System.currentTimeMillis() + ".jpg");
						Intent it = new Intent("android.media.action.IMAGE_CAPTURE");
						// The camera writes into cameraFile. onActivityResult with
						// REQUEST_CAMERA_CODE then sends that file if it exists.
						it.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(cameraFile));
						startActivityForResult(it,REQUEST_CAMERA_CODE);
						break;
					case 1:
						selectPicFromLocal();
						break;
					default:
						break;
					}

				}
			});
			builderDialog.create().show();
			break;
		case R.id.img_tab:
			// The text field's visibility is the mode state. The tab icon is set to show the mode
			// the next tap will switch to.
			if (et_content.getVisibility() == View.GONE) {

				et_content.setVisibility(View.VISIBLE);
				btn_pressToSpeak.setVisibility(View.GONE);
				imgbtn_tab
						.setImageResource(R.drawable.chatting_setmode_voice_btn);
			} else {
				et_content.setVisibility(View.GONE);
				btn_pressToSpeak.setVisibility(View.VISIBLE);
				imgbtn_tab
						.setImageResource(R.drawable.chatting_setmode_keyboard_btn);

			}
			break;
		case R.id.btn_join:
			joinPin();
			break;
		case R.id.btn_option:
			// Opened for a result with EXIT; when that screen returns RESULT_OK, this activity
			// also finishes with RESULT_OK.
			Intent it = new Intent(this, PinDetailActivity.class);
			it.putExtra("pid", pid);
			startActivityForResult(it, EXIT);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {

	}

	/**
	 * Shows the loading dialog and runs the join request on a JoinThread. The thread reports back
	 * through handler with what 1, 2 or 3, and each of these dismisses the dialog.
	 */
	void joinPin() {
		LoadingDialogUtil.show(this);
		String url = "http://www.server.example/wss/?m=kuaipin_v2&a=join&uid=" + app.getUid() + "&pinid="
				+ pid;
		JoinThread thread = new JoinThread(url);
		thread.start();
	}

	/**
	 * Tells the chat manager the activity is in front and redraws the list, since messages may
	 * have arrived while it was paused. Before the detail arrives there is no conversation, so
	 * nothing is redrawn.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		EMChatManager.getInstance().activityResumed();
		if (conversation != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clearing the flag makes the running CountDownThread leave its loop within a second;
	 * onRestart starts a new one.
	 */
	@Override
	protected void onStop() {
		isCountDown = false;
		super.onStop();
	}

	/**
	 * Rebuilds the countdown after the activity was stopped. Recomputing from the absolute end,
	 * rather than the last remaining value, covers the stopped interval. Example: end 5000 and now
	 * 4000 gives endTime "1000", whatever it held before.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// 详情未到时没有结束时间可倒计时, 详情到时自会开始
		if (endTime == null)
			return;
		// 停止期间的时间也要算上
		endTime = "" + (Long.parseLong(endTimeValue) - System.currentTimeMillis() / 1000);
		isCountDown = true;
		// Replacing countDownThread also stops any older thread still sleeping, because each
		// thread runs only while it is the current one.
		countDownThread = null;
		countDownThread = new CountDownThread();
		countDownThread.start();
	}

	/**
	 * Nulls activity so late group callbacks show no dialog, and stops the countdown. It also
	 * unhooks the receiver and the static group listener so neither calls into this instance
	 * again.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log("---pindetail---------onDestroy-------");
		activity = null;
		isCountDown = false;
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		if (groupListener != null) {
			EMGroupManager.getInstance().removeGroupChangeListener(
					groupListener);
			groupListener = null;
		}
	}

	/**
	 * The one thread allowed to tick; a CountDownThread that is no longer this reference ends its
	 * loop.
	 */
	CountDownThread countDownThread;

	/**
	 * Adapter over the group conversation. getCount rebuilds messages from
	 * conversation.getAllMessages() on every call, so rows always mirror the conversation.
	 * getItem, getItemViewTypes and getView therefore depend on getCount having run first, as
	 * ListView does before asking for views.
	 */
	class MsgAdapter extends BaseAdapter {

		private ImageLoader mImageLoader;

		public MsgAdapter() {
			// Avatars load through Volley's ImageLoader on the app's shared request queue, with a
			// BitmapCache.
			mImageLoader = new ImageLoader(app.getRequestQueue(), new BitmapCache());
		}

		@Override
		public int getCount() {
			// Clearing first keeps positions aligned one to one with
			// conversation.getAllMessages(), which onItemLongClick also indexes directly.
			messages.clear();
			for (EMMessage message : conversation.getAllMessages()) {
				TextMessage msg = null;
				try {
					// isExitMsg is checked before the body type, so a text body marked "1" becomes
					// TextMessageExit rather than a normal text row. A failed attribute read is
					// logged and leaves msg null.
					if ("1".equals(message.getStringAttribute("isExitMsg"))) {
						msg = new TextMessageExit(message);
					} else if (message.getType() == EMMessage.Type.TXT) {
						msg = new TextMessageEM(message);
					} else if (message.getType() == EMMessage.Type.IMAGE) {
						msg = new ImageMessage(message);
					} else if (message.getType() == EMMessage.Type.VOICE) {
						msg = new VoiceMessage(message);
					}
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				// 不认识的消息按不支持的类型显示
				if (msg == null) {
					// Unknown or failed messages get a wrapper whose type -1 matches no known view
					// type, so getView shows the unsupported-type notice for them.
					final EMMessage unknown = message;
					msg = new TextMessage() {
						public int getType() {
							return -1;
						}

						public EMMessage getEMMessage() {
							return unknown;
						}
					};
				}
				messages.add(msg);
			}
			return messages.size();
		}

		@Override
		public EMMessage getItem(int position) {
			return messages.get(position).getEMMessage();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Seven view types: exit, received and sent text, sent and received image, and sent
			// and received voice.
			return 7;
		}

		/**
		 * Maps the row's model type onto one of the seven TextMessage constants, or -1 for
		 * anything else, including the unknown-message wrapper.
		 */
		public int getItemViewTypes(int position) {
			return messages.get(position).getType() == TextMessage.MESSAGE_EXIT ? TextMessage.MESSAGE_EXIT
					: (messages.get(position).getType() == TextMessage.MESSAGE_RECIVER ? TextMessage.MESSAGE_RECIVER
							: (messages.get(position).getType() == TextMessage.MESSAGE_SEND ? TextMessage.MESSAGE_SEND
									: messages.get(position).getType() == TextMessage.MESSAGE_SEND_IMAGE ? TextMessage.MESSAGE_SEND_IMAGE
											: (messages.get(position).getType() == TextMessage.MESSAGE_RECV_IMAGE ? TextMessage.MESSAGE_RECV_IMAGE
													: messages.get(position)
															.getType() == TextMessage.MESSAGE_SEND_VOICE ? TextMessage.MESSAGE_SEND_VOICE
															: (messages
																	.get(position)
																	.getType() == TextMessage.MESSAGE_RECV_VOICE ? TextMessage.MESSAGE_RECV_VOICE
																	: -1))));
		}

		/**
		 * Inflates a row for the position's type, fills the sender header from the message
		 * attributes, then fills the body. Image and voice rows also react to message status. An
		 * incoming download in progress gets a callback that redraws the list. An outgoing voice
		 * message not yet sent is sent from here.
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View itemView = null;
			TextView tv_name = null;
			TextView tv_content = null;
			TextView tv_length = null;
			TextView tv_time = null;
			TextView tv_xinzuo = null;
			RoundedImageView img_head = null;
			RoundedImageView img_content = null;
			ImageView img = null;
			ProgressBar pb = null;
			String url = null;
			String nickName = null;
			String sex = null;
			String xinzuo = null;
			// Sender attributes are read up front. If one read throws, it and the reads after it
			// stay null, and those fields are left blank.
			try {
				url = getItem(position).getStringAttribute("head_url");
				nickName = getItem(position).getStringAttribute("nickname");
				sex = getItem(position).getStringAttribute("sex");
				xinzuo = getItem(position).getStringAttribute("constellation");
			} catch (EaseMobException e) {
				e.printStackTrace();
			}

			// Exit rows show only the notice text, placed in tv_time, and skip the avatar and time
			// handling below.
			if (getItemViewTypes(position) == TextMessage.MESSAGE_EXIT) {

				itemView = getLayoutInflater().inflate(R.layout.msg_item_exit,
						null);
				tv_time = (TextView) itemView.findViewById(R.id.tv_time);
				TextMessageBody body = (TextMessageBody) getItem(position)
						.getBody();
				tv_time.setText(body.getMessage());
			} else {
				if (getItemViewTypes(position) == TextMessage.MESSAGE_RECIVER) {// 别人

					itemView = getLayoutInflater().inflate(
							R.layout.msg_item_left, null);
					 tv_name = (TextView) itemView
							.findViewById(R.id.tv_name);
					 tv_content = (TextView) itemView
							.findViewById(R.id.tv_content);
					 tv_time = (TextView) itemView
							.findViewById(R.id.tv_time);
					 tv_xinzuo = (TextView) itemView
							.findViewById(R.id.tv_xinzuo);
					 img_head = (RoundedImageView) itemView
							.findViewById(R.id.img_icon);
				} else if (getItemViewTypes(position) == TextMessage.MESSAGE_SEND) {// 自己

					itemView = getLayoutInflater().inflate(
							R.layout.msg_item_right, null);
					tv_name = (TextView) itemView.findViewById(R.id.tv_name);
					tv_content = (TextView) itemView
							.findViewById(R.id.tv_content);
					tv_time = (TextView) itemView.findViewById(R.id.tv_time);
					tv_xinzuo = (TextView) itemView
							.findViewById(R.id.tv_xinzuo);
					img_head = (RoundedImageView) itemView
							.findViewById(R.id.img_icon);
				} else if (getItemViewTypes(position) == TextMessage.MESSAGE_RECV_IMAGE) {// 别人

					itemView = getLayoutInflater().inflate(
							R.layout.msg_item_image_left, null);
					 tv_name = (TextView) itemView
							.findViewById(R.id.tv_name);
					 tv_content = (TextView) itemView
							.findViewById(R.id.tv_content);
					 tv_time = (TextView) itemView
							.findViewById(R.id.tv_time);
					 tv_xinzuo = (TextView) itemView
							.findViewById(R.id.tv_xinzuo);
					 img_head = (RoundedImageView) itemView
							.findViewById(R.id.img_icon);
					 img_content = (RoundedImageView) itemView
							.findViewById(R.id.img_content);
					 pb = (ProgressBar) itemView
							.findViewById(R.id.pb);
				} else if (getItemViewTypes(position) == TextMessage.MESSAGE_SEND_IMAGE) {// 自己

					itemView = getLayoutInflater().inflate(
							R.layout.msg_item_image_right, null);
					 tv_name = (TextView) itemView
							.findViewById(R.id.tv_name);
					 tv_content = (TextView) itemView
							.findViewById(R.id.tv_content);
					 tv_time = (TextView) itemView
							.findViewById(R.id.tv_time);
					 tv_xinzuo = (TextView) itemView
							.findViewById(R.id.tv_xinzuo);
					 img_head = (RoundedImageView) itemView
							.findViewById(R.id.img_icon);
					 img_content = (RoundedImageView) itemView
							.findViewById(R.id.img_content);
					 pb = (ProgressBar) itemView
							.findViewById(R.id.pb);
				} else if (getItemViewTypes(position) == TextMessage.MESSAGE_SEND_VOICE) {// 自己

					itemView = getLayoutInflater().inflate(
							R.layout.msg_item_voice_right, null);
					 tv_name = (TextView) itemView
							.findViewById(R.id.tv_name);
					 tv_time = (TextView) itemView
							.findViewById(R.id.tv_time);
					 tv_xinzuo = (TextView) itemView
							.findViewById(R.id.tv_xinzuo);
					 img_head = (RoundedImageView) itemView
							.findViewById(R.id.img_icon);
					 pb = (ProgressBar) itemView
							.findViewById(R.id.pb);
					 img = (ImageView) itemView
							.findViewById(R.id.img_content);
					 tv_length = (TextView) itemView
							.findViewById(R.id.tv_length);
				} else if (getItemViewTypes(position) == TextMessage.MESSAGE_RECV_VOICE) {// 别人

					itemView = getLayoutInflater().inflate(
							R.layout.msg_item_voice_left, null);
					tv_name = (TextView) itemView.findViewById(R.id.tv_name);
					tv_time = (TextView) itemView.findViewById(R.id.tv_time);
					tv_xinzuo = (TextView) itemView
							.findViewById(R.id.tv_xinzuo);
					img_head = (RoundedImageView) itemView
							.findViewById(R.id.img_icon);
					pb = (ProgressBar) itemView
							.findViewById(R.id.pb);
					img = (ImageView) itemView
							.findViewById(R.id.img_content);
					tv_length = (TextView) itemView
							.findViewById(R.id.tv_length);
				} else {
					itemView = getLayoutInflater().inflate(
							R.layout.msg_item_left, null);
					tv_name = (TextView) itemView.findViewById(R.id.tv_name);
					tv_content = (TextView) itemView
							.findViewById(R.id.tv_content);
					tv_time = (TextView) itemView.findViewById(R.id.tv_time);
					tv_xinzuo = (TextView) itemView
							.findViewById(R.id.tv_xinzuo);
					img_head = (RoundedImageView) itemView
							.findViewById(R.id.img_icon);
				}

				// Without head_url the avatar keeps the layout's image. Otherwise ImageLoader
				// shows ic_user_default while loading and on failure.
				if (url != null) {
					ImageListener listener = ImageLoader.getImageListener(
							img_head, R.drawable.ic_user_default,
							R.drawable.ic_user_default);
					mImageLoader.get(url, listener);
				}
				tv_xinzuo.setText(xinzuo);
				// sex "1" and "0" choose the badge background; any other value keeps the layout
				// default.
				if ("1".equals(sex)) {
					tv_xinzuo.setBackgroundResource(R.drawable.ic_sex_man);
				} else if ("0".equals(sex)) {
					tv_xinzuo.setBackgroundResource(R.drawable.ic_sex_feman);
				}
				tv_name.setText(nickName);
				try {
					// getMsgTime is in milliseconds, the same unit getDataFromTimestemp compares
					// against today's local midnight.
					tv_time.setText(getDataFromTimestemp(getItem(position)
							.getMsgTime()));
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// A non-creator who taps an avatar opens the sender's profile. The creator gets
				// showDialog with the sender's uid and nickname, so that member can also be
				// removed.
				img_head.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!createUid.equals(app.getUid())) {
							Intent it = new Intent(PinChatActivity.this,EditMyInfoActivity.class);
							try {
								it.putExtra("uid", getItem(position)
										.getStringAttribute("uid"));
							} catch (EaseMobException e) {
								e.printStackTrace();
							}
							startActivity(it);
						} else {
							try {

								showDialog(getItem(position).getStringAttribute("uid"),getItem(position).getStringAttribute("nickname"));
							} catch (EaseMobException e) {
								e.printStackTrace();
							}

						}

					}
				});

				if (getItemViewTypes(position) == TextMessage.MESSAGE_RECIVER
						|| getItemViewTypes(position) == TextMessage.MESSAGE_SEND) {
					TextMessageBody body = (TextMessageBody) getItem(position)
							.getBody();
					tv_content.setText(body.getMessage());
				} else if (getItemViewTypes(position) == TextMessage.MESSAGE_SEND_IMAGE
						|| getItemViewTypes(position) == TextMessage.MESSAGE_RECV_IMAGE) {
					if (getItemViewTypes(position) == TextMessage.MESSAGE_RECV_IMAGE) {// 别人发送的图片
						// A received image still downloading gets a callback that redraws the
						// whole list on success or error, rebuilding this row with its final
						// status. Progress is only logged.
						if (getItem(position).status == EMMessage.Status.INPROGRESS) {
							FileMessageBody msgbody = (FileMessageBody) getItem(
									position).getBody();
														msgbody.setDownloadCallback(new EMCallBack() {
															
															@Override
															public void onSuccess() {
																runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		// 切换到主线程
																		MsgAdapter.this.notifyDataSetChanged();
																	}
																});
																
															}
															
															@Override
															public void onProgress(final int progress, String status) {
																runOnUiThread(new Runnable() {
																	
																	@Override
																	public void run() {
																		LogUtil.log("\u4e0b\u8f7d\u8fdb\u5ea6:"+progress+"%");
																	}
																});
																
															}
															
															@Override
															public void onError(int code, String error) {
																runOnUiThread(new Runnable() {
																	public void run() {
																		MsgAdapter.this.notifyDataSetChanged();
																	}
																});
															}
														});
						} else {
							// Once downloaded, ImageUtils derives the full-size and thumbnail
							// paths from the remote URLs and hands them to showImage. Without a
							// local URL the image view stays empty.
							pb.setVisibility(View.GONE);
							ImageMessageBody imgBody = (ImageMessageBody) getItem(
									position).getBody();
							if (imgBody.getLocalUrl() != null) {
								String remotePath = imgBody.getRemoteUrl();
								String filePath = ImageUtils
										.getImagePath(remotePath);
								String thumbRemoteUrl = imgBody.getThumbnailUrl();
								String thumbnailPath = ImageUtils
										.getThumbnailImagePath(thumbRemoteUrl);
								showImage(getItem(position), img_content, remotePath, filePath,
										thumbnailPath);
							}

						}
					} else {// 自己发送的图片
						// Own images are shown from the local file while it still exists, with the
						// thumbnail path derived from that file path.
						ImageMessageBody imgBody = (ImageMessageBody) getItem(position).getBody();
						String filePath = imgBody.getLocalUrl();
						if (filePath != null && new File(filePath).exists()) {
							showImage(getItem(position), img_content, null, filePath,
									ImageUtils.getThumbnailImagePath(filePath));
						}
						// The spinner is visible only while the send is INPROGRESS.
						switch (getItem(position).status) {
						case SUCCESS:
							pb.setVisibility(View.GONE);
							break;
						case FAIL:
							pb.setVisibility(View.GONE);
							break;
						case INPROGRESS:
							pb.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}
					}
				} else if (getItemViewTypes(position) == TextMessage.MESSAGE_SEND_VOICE
						|| getItemViewTypes(position) == TextMessage.MESSAGE_RECV_VOICE) {
					VoiceMessageBody voiceBody = (VoiceMessageBody) getItem(
							position).getBody();
					// The length is followed by a double quote mark, e.g. 12 shows as 12".
					tv_length.setText(voiceBody.getLength() + "\"");
					// Tapping the bubble plays the clip through VoicePlayClickListener, which is
					// given the message, the bubble, this adapter and the activity.
					img.setOnClickListener(new VoicePlayClickListener(
							getItem(position), img, this, PinChatActivity.this));
					final ProgressBar progressBar = pb;
					// For received voice, a download in progress shows the spinner and hides it
					// when the callback fires. The row returns early here, so the send logic below
					// only ever touches outgoing voice.
					if (getItemViewTypes(position) == TextMessage.MESSAGE_RECV_VOICE) {
						if (getItem(position).status == EMMessage.Status.INPROGRESS) {
							progressBar.setVisibility(View.VISIBLE);
							FileMessageBody msgbody = (FileMessageBody) getItem(
									position).getBody();
							msgbody.setDownloadCallback(new EMCallBack() {

								@Override
								public void onSuccess() {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// 切换到主线程
											progressBar
													.setVisibility(View.INVISIBLE);
											MsgAdapter.this.notifyDataSetChanged();
										}
									});

								}

								@Override
								public void onProgress(int progress,
										String status) {

								}

								@Override
								public void onError(int code, String message) {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											progressBar
													.setVisibility(View.INVISIBLE);
										}
									});

								}
							});
						} else {
							progressBar.setVisibility(View.INVISIBLE);
						}
						return itemView;
					}
					// sendVoice only adds the message to the conversation. So a status other than
					// SUCCESS, FAIL or INPROGRESS reaches the default branch, and the message is
					// sent from here. updateSendedView then hides the spinner when the send
					// finishes. INPROGRESS leaves the spinner as the layout has it.
					switch (getItem(position).status) {
					case SUCCESS:
						pb.setVisibility(View.GONE);
						break;
					case FAIL:
						pb.setVisibility(View.GONE);
						break;
					case INPROGRESS:
						break;
					default:
						pb.setVisibility(View.VISIBLE);
						EMChatManager.getInstance().sendMessage(
								getItem(position), new EMCallBack() {

									@Override
									public void onSuccess() {
										updateSendedView(getItem(position),
												progressBar);
									}

									@Override
									public void onError(int code, String error) {
										updateSendedView(getItem(position),
												progressBar);
									}

									@Override
									public void onProgress(int progress,
											String status) {
									}
								});
						break;
					}
				} else {
					// Every other type shows a fixed notice in tv_content instead of content.
					tv_content.setText("\u8be5\u7248\u672c\u6682\u4e0d\u652f\u6301\u6b64\u79cd\u7c7b\u578b\u6d88\u606f\u5c55\u793a");
				}
			}

			return itemView;
		}

		/**
		 * Uses the cached thumbnail when BitmapCache has one for thumbnailPath. Otherwise
		 * LoadImageTask gets the thumbnail, full-size and remote paths, plus the view, activity
		 * and message, to load it. remoteFilePath is null for own images.
		 */
		private void showImage(final EMMessage message,
				final RoundedImageView iv, String remoteFilePath,
							   final String localFullSizePath, String thumbnailPath) {

			Bitmap bitmap = new BitmapCache().getBitmap(thumbnailPath);
			if (bitmap != null) {
				// thumbnail image is already loaded, reuse the drawable
				iv.setImageBitmap(bitmap);
			} else {
				new LoadImageTask().execute(thumbnailPath, localFullSizePath,
						remoteFilePath, iv, PinChatActivity.this, message);
			}

		}

	}

	/**
	 * Formats a message time for the list. Local midnight is found by formatting now as yyyy-MM-dd
	 * and parsing it back. Earlier times get month, day and HH:mm with the escaped labels. Times
	 * from today get one of two prefixes plus HH:mm, the first when the time is before midnight
	 * plus 12 hours. Example: 09:30 today gets the first prefix and "09:30"; 15:10 gets the second
	 * and "15:10".
	 */
	public String getDataFromTimestemp(long timeStemp) throws ParseException {
		long today = System.currentTimeMillis();
		String _today = getDataFromTimestemp(today, "yyyy-MM-dd");
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = format.parse(_today);
		long today_timestemp = date.getTime();
		String dataFromTimestemp;
		if (timeStemp < today_timestemp) {
			String format2 = "MM\u6708dd\u65e5 HH:mm";
			dataFromTimestemp = getDataFromTimestemp(timeStemp, format2);
		} else {
			String am_pm;
			if ((today_timestemp + 60 * 60 * 1000 * 12) > timeStemp) {
				am_pm = "\u4e0a\u5348";
			} else {
				am_pm = "\u4e0b\u5348";
			}
			dataFromTimestemp = am_pm + " "
					+ getDataFromTimestemp(timeStemp, "HH:mm");
		}
		return dataFromTimestemp;
	}

	/**
	 * Formats epoch milliseconds with the given pattern in the default locale and time zone.
	 */
	public String getDataFromTimestemp(long timeStemp, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(timeStemp));
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {

	}

	/**
	 * When the list rests at its top and the conversation has messages, loads up to 20 stored
	 * messages older than the first loaded one, then redraws. getCount picks them up because it
	 * rebuilds from the conversation.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (listview.getFirstVisiblePosition() == 0
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& conversation.getAllMessages().size() > 0) {
			conversation.loadMoreGroupMsgFromDB(conversation.getMessage(0)
					.getMsgId(), 20);
			adapter.notifyDataSetChanged();
		}
	}

	MsgAdapter adapter;
	/**
	 * Static, so one reference is shared by all instances. detailRequest removes the previous
	 * listener before installing a new one, and onDestroy removes it.
	 */
	public static GroupListener groupListener;
	List<TextMessage> messages = new ArrayList<TextMessage>();
	NewMessageBroadcastReceiver msgReceiver;
	/**
	 * Set to this in onCreate and cleared in onDestroy. Download and send callbacks use it to
	 * reach the UI thread, and GroupListener checks it for null before showing a dialog.
	 */
	private PinChatActivity activity = null;

	/**
	 * Loads the pin detail, and the response sets every field the chat depends on: hxid,
	 * conversation, createUid, isjoin, endTime and endTimeValue. It then builds the adapter, swaps
	 * the group listener and starts a countdown thread. A second call, after a time change,
	 * replaces the adapter and retires the old thread, since countDownThread now points to the new
	 * one. A failed request finishes the activity.
	 */
	void detailRequest() {
		LoadingDialogUtil.show(this);
		final String url = "http://www.server.example/wss/?m=kuaipin_v2&a=detail&uid=" + app.getUid() + "&id="
				+ pid;
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						LoadingDialogUtil.dismiss();
						LogUtil.log(url);
						LogUtil.log(response.toString());
						JSONObject kuaipin = response.optJSONObject("kuaipin");
						hxid = kuaipin.optString("hx_id");
						isjoin = kuaipin.optInt("isjoin");
						createUid = kuaipin.optString("uid");
						String sex = kuaipin.optString("sextag");
						String type = kuaipin.optString("tag");

						tv_title.setText(kuaipin.optString("title"));
						tv_count.setText(kuaipin.optString("usernum"));
						tv_address.setText(kuaipin.optString("address"));
						tv_type.setText(kuaipin.optString("tagname"));
						endTime = kuaipin.optString("endtime");
						endTimeValue = kuaipin.optString("endtime_value");

						conversation = EMChatManager.getInstance()
								.getConversation(hxid);
						LogUtil.log("-hxid-" + hxid + "-pindetail-------"
								+ conversation.getAllMessages().size());
						// The group's unread count is reset, and RESULT_OK is set, as soon as the
						// detail loads.
						conversation.resetUnsetMsgCount();
						setResult(RESULT_OK);
						// Only the creator sees the time buttons, and nobody does once endTime is
						// zero or below.
						if (createUid.equals(app.getUid())) {
							btn_plus.setVisibility(View.VISIBLE);
							btn_mins.setVisibility(View.VISIBLE);
						} else {
							btn_plus.setVisibility(View.INVISIBLE);
							btn_mins.setVisibility(View.INVISIBLE);
						}

						if (Long.parseLong(endTime) <= 0) {
							btn_plus.setVisibility(View.INVISIBLE);
							btn_mins.setVisibility(View.INVISIBLE);
						}

						// isjoin 0 replaces the input row with btn_join; handler what 1 reverses
						// that after a successful join.
						if (isjoin == 0) {// 未加入
							btn_join.setVisibility(View.VISIBLE);
							btn_send.setVisibility(View.GONE);
							btn_pic.setVisibility(View.GONE);
							et_content.setVisibility(View.GONE);

						} else {
							btn_join.setVisibility(View.GONE);
							btn_pic.setVisibility(View.VISIBLE);
							et_content.setVisibility(View.VISIBLE);

						}

						// sextag "0" and "1" each restrict the pin to one sex. Any other value,
						// including a missing one, uses the third label and background.
						if ("0".equals(sex)) {
							tv_sex.setText("\u4ec5\u9650\u5973\u751f");
							tv_sex.setBackgroundResource(R.drawable.pin_sex_felman_bg);
						} else if ("1".equals(sex)) {
							tv_sex.setText("\u4ec5\u9650\u7537\u751f");
							tv_sex.setBackgroundResource(R.drawable.pin_sex_man_bg);
						} else {
							tv_sex.setText("\u7537\u5973\u4e0d\u9650");
							tv_sex.setBackgroundResource(R.drawable.pin_sex_all_bg);
						}

						// tag "1" to "4" pick the title, icon and badge for four categories;
						// anything else falls back to the fifth.
						if ("1".equals(type)) {
							title.setText("\u5feb\u62fc\u7f8e\u98df");
							img_type.setImageResource(R.drawable.ic_type_food);
							tv_type.setBackgroundResource(R.drawable.pin_type_food_bg);
						} else if ("4".equals(type)) {
							title.setText("\u5feb\u62fc\u5a31\u4e50");
							img_type.setImageResource(R.drawable.ic_type_play);
							tv_type.setBackgroundResource(R.drawable.pin_type_play_bg);
						} else if ("3".equals(type)) {
							title.setText("\u5feb\u62fc\u8d2d\u7269");
							img_type.setImageResource(R.drawable.ic_type_shopping);
							tv_type.setBackgroundResource(R.drawable.pin_type_shop_bg);
						} else if ("2".equals(type)) {
							title.setText("\u5feb\u62fc\u8fd0\u52a8");
							img_type.setImageResource(R.drawable.ic_type_sport);
							tv_type.setBackgroundResource(R.drawable.pin_type_sport_bg);
						} else {
							title.setText("\u5feb\u62fc\u5176\u4ed6");
							img_type.setImageResource(R.drawable.ic_type_other);
							tv_type.setBackgroundResource(R.drawable.pin_type_other_bg);
						}
						adapter = new MsgAdapter();

						listview.setAdapter(adapter);
						// Starts scrolled to the newest message.
						if (conversation.getMsgCount() > 0) {
							listview.setSelection(conversation.getMsgCount() - 1);
						}

						// Removing first keeps a single listener registered even when this runs
						// again.
						EMGroupManager.getInstance().removeGroupChangeListener(groupListener);
						groupListener = new GroupListener();
						EMGroupManager.getInstance().addGroupChangeListener(
								groupListener);
						// The flag is set before start so the new thread enters its loop; its
						// first tick comes a second later.
						isCountDown = true;
						countDownThread = new CountDownThread();
						countDownThread.start();

					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
						Toast.makeText(getApplicationContext(), "\u83b7\u53d6\u6570\u636e\u51fa\u9519", Toast.LENGTH_SHORT)
								.show();
						finish();
					}
				});
		app.getRequestQueue().add(jor);

	}

	/**
	 * Request code for PinDetailActivity, distinct from the gallery (1) and camera (2) codes.
	 */
	final int EXIT = 10;

	/**
	 * Ticks once a second by posting what=0 to handler, so countDown runs on the main thread. The
	 * flag and identity check is repeated after the sleep, so a thread paused or replaced during
	 * that second posts no extra tick.
	 */
	class CountDownThread extends Thread {
		@Override
		public void run() {
			while (isCountDown && countDownThread == this) {
				try {
					sleep(1000);
					if (isCountDown && countDownThread == this)
						handler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Subtracts one second from endTime and shows it. At zero or below, the label switches and the
	 * display shows what remains of a 24-hour window after the end, and the time buttons are
	 * hidden. Example: ended 600 s ago gives 86400 - 600 = 85800.
	 */
	void countDown() {
		long endingtime = (Long.parseLong(endTime) - 1);
		this.endTime = "" + (endingtime);
		tv_countDown.setText(StringUtil.secToTime(endingtime));
		if (endingtime <= 0) {
			long currentTime = System.currentTimeMillis() / 1000;
			long endtimevalue = Long.parseLong(endTimeValue);
			long result = currentTime - endtimevalue;
			long countdown = 60 * 60 * 24 - result;
			tv_text.setText("\u62fc\u53cb\u56de\u5473\u4fdd\u7559\u65f6\u95f4");
			tv_countDown.setText(StringUtil.secToTime(countdown));
			btn_mins.setVisibility(View.INVISIBLE);
			btn_plus.setVisibility(View.INVISIBLE);
		}

	}

	// 时间没有修改时, 倒计时继续
	void restartCountDown() {
		// Starts a fresh thread rather than reusing the old one. Any older thread stops once
		// countDownThread no longer refers to it.
		isCountDown = true;
		countDownThread = new CountDownThread();
		countDownThread.start();
	}

	/**
	 * Posts the same setEndTime request as updateEndTime, but afterwards only dismisses the
	 * loading dialog: no toast, no reload and no countdown restart.
	 */
	void changeTime(int time) {
		LoadingDialogUtil.show(this);
		String url = "http://www.server.example/wss/?m=kuaipin_v2&a=setEndTime&uid=" + app.getUid() + "&pinid="
				+ pid + "&endtime=" + time;
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						response.optBoolean("RESULT");
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
					}
				});
		app.getRequestQueue().add(jor);
	}

	/**
	 * Receives group removal events. onUserRemoved moves to the UI thread and reacts only for this
	 * pin's group, and only when the removal is not flagged as the user's own exit.
	 */
	class GroupListener extends GroupReomveListener {

		private boolean isExitBySelf = false;

		public boolean isExitBySelf() {
			return isExitBySelf;
		}

		public void setExitBySelf(boolean isExitBySelf) {
			this.isExitBySelf = isExitBySelf;
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {

		}

		@Override
		public void onUserRemoved(final String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog is not cancelable, so the button is the only way out; it reports
					// RESULT_OK and finishes.
					if (hxid.equals(groupId) && !GroupListener.this.isExitBySelf()) {
						if (activity != null) {
							AlertDialog.Builder builder = new Builder(activity);
							builder.setTitle("\u63d0\u793a");
							builder.setMessage("\u4f60\u88ab\u7fa4\u521b\u5efa\u8005\u4ece\u6b64\u7fa4\u4e2d\u79fb\u9664");
							builder.setPositiveButton("\u786e\u5b9a",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											setResult(RESULT_OK);
											finish();
										}
									});
							builder.setCancelable(false);
							builder.create().show();
						}
					}
				}
			});
		}
	}

	/**
	 * Ordered-broadcast receiver for new chat messages. For a message to this group, it redraws
	 * the list, scrolls to the newest row and aborts the broadcast so receivers below priority 5
	 * skip it. Otherwise it returns and the broadcast continues.
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			String msgFrom = intent.getStringExtra("from");
			int msgType = intent.getIntExtra("type", 0);
			String msgBody = intent.getStringExtra("body");
			Log.d("main", "new message id:" + msgId + " from:" + msgFrom
					+ " type:" + msgType + " body:" + msgBody);
			// The intent carries only the id and summary fields, so the full message is looked up
			// by id to read its recipient group.
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 详情未到, 或别的快拼的消息: 不拦截, 交给别的接收者
			if (adapter == null || !hxid.equals(message.getTo()))
				return;
			// notifyDataSetChanged is enough, because getCount reloads every message from the
			// conversation.
			adapter.notifyDataSetChanged();
			listview.setSelection(adapter.getCount() - 1);
			abortBroadcast(); //设置广播后不再分发
		}
	}

	public static final int REQUEST_GALLERY_CODE = 1;

	public static final int REQUEST_CAMERA_CODE = 2;

	/**
	 * Handles results only when RESULT_OK. The gallery returns a URI that sendPicByUri resolves to
	 * a file path. The camera result uses the cameraFile chosen before launch. EXIT from
	 * PinDetailActivity closes this screen too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_GALLERY_CODE:// 本地图片
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendPicByUri(selectedImage);
					}
				}
				break;
			case REQUEST_CAMERA_CODE:// 拍照
				if (cameraFile != null && cameraFile.exists())
					sendPicture(cameraFile.getAbsolutePath());
				break;
			case EXIT:
				setResult(RESULT_OK);
				finish();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Posts setEndTime with the given time value (ADD_TIME or MIN_TIME). On RESULT true it reloads
	 * the detail, which brings the new end time and a new countdown thread. On false or a network
	 * error it restarts the countdown the caller paused.
	 */
	void updateEndTime(int time) {
		LoadingDialogUtil.show(this);
		String url = "http://www.server.example/wss/?m=kuaipin_v2&a=setEndTime&uid=" + app.getUid() + "&pinid="
				+ pid + "&endtime=" + time;
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						LogUtil.log(response.toString());
						boolean result = response.optBoolean("RESULT");
						if (result) {
							Toast.makeText(getApplicationContext(), "\u65f6\u95f4\u4fee\u6539\u6210\u529f",
									Toast.LENGTH_SHORT).show();
							detailRequest();
						} else {
							Toast.makeText(getApplicationContext(),
									"\u65f6\u95f4\u4fee\u6539\u5931\u8d25,\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
							restartCountDown();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
						Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u5f02\u5e38",
								Toast.LENGTH_SHORT).show();
						restartCountDown();
					}
				});
		app.getRequestQueue().add(jor);
	}

	/**
	 * Creator-only menu for a member's avatar. Removal asks once more before calling exit with
	 * that member's uid and nickname.
	 */
	void showDialog(final String uid,final String exit_nickname) {
		Builder builder = new Builder(PinChatActivity.this);
		builder.setTitle("\u8bf7\u9009\u62e9");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0://查看资料
					Intent it = new Intent(PinChatActivity.this,EditMyInfoActivity.class);
					it.putExtra("uid", uid);
					startActivity(it);
					break;
				default:
					Builder builders = new Builder(PinChatActivity.this);
					builders.setTitle("\u63d0\u793a");
					builders.setMessage("\u786e\u5b9a\u8981\u5c06\u8be5\u7528\u6237\u8e22\u51fa\u7fa4\u7ec4?");
					builders.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exit(uid,exit_nickname);
						}
					});
					builders.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builders.create().show();
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Asks the server to remove the member from the pin. On success the creator sends a group text
	 * built from the nickname with isExitMsg "1", which getCount turns into an exit row. On
	 * failure only a toast shows.
	 */
	void exit(String uid,final String exit_nickname) {
		LoadingDialogUtil.show(this);
		final String url = "http://www.server.example/wss/?m=kuaipin_v2&a=outside&uid=" + uid + "&pinid="
				+ pid;
		LogUtil.log(url);
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						boolean result = response.optBoolean("RESULT");
						if (result) {
							Toast.makeText(getApplicationContext(), "\u5df2\u8e22\u51fa\u7fa4\u7ec4",
									Toast.LENGTH_SHORT).show();
							sendMsg(exit_nickname+"\u5df2\u88ab\u7fa4\u4e3b\u79fb\u51fa\u7fa4\u7ec4", "1");
						} else {
							Toast.makeText(getApplicationContext(), "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.log(error.toString());
						LoadingDialogUtil.dismiss();
						Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u5f02\u5e38",
								Toast.LENGTH_SHORT).show();
					}
				});
		app.getRequestQueue().add(jor);

	}

	/**
	 * Copies a text message to the clipboard. Positions match conversation.getAllMessages()
	 * because the adapter mirrors it one to one. Returning false leaves the long click unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (conversation.getAllMessages().get(position).getBody() instanceof TextMessageBody) {
			TextMessageBody body = (TextMessageBody) conversation.getAllMessages().get(position).getBody();
			String msgContent = body.getMessage();
			copyToClipboard(msgContent);
		}
		
		return false;
	}

	/**
	 * Runs the blocking join GET off the main thread. RESULT true posts what 1. False posts what 2
	 * with the server's err code in arg1. Any exception, including unparsable JSON, posts what 3.
	 */
	class JoinThread extends Thread {
		String url;

		public JoinThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			try {
				String resultStr = NetUtil.requestByGet(url);
				JSONObject json = new JSONObject(resultStr);
				boolean result = json.optBoolean("RESULT");
				if (result) {
					handler.sendEmptyMessage(1);
				} else {
					Message msg = Message.obtain();
					int errorCode = json.optInt("err");
					msg.what = 2;
					msg.arg1 = errorCode;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		}

	}

	/**
	 * Main-thread handler shared by two producers: CountDownThread posts what 0 every second, and
	 * JoinThread posts 1 to 3 with the join outcome.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				countDown();
				break;
			case 1:
				LoadingDialogUtil.dismiss();
				// Once joined, the join button gives way to the input row and the caller gets
				// RESULT_OK.
				btn_join.setVisibility(View.GONE);
				btn_send.setVisibility(View.VISIBLE);
				et_content.setVisibility(View.VISIBLE);
				setResult(RESULT_OK);
				break;
			case 2:
				LoadingDialogUtil.dismiss();
				int errorcode = msg.arg1;
				// err codes 1 to 6 each get their own toast; any other code only closes the
				// loading dialog.
				switch (errorcode) {
				case 1:// 参数错误
					Toast.makeText(getApplicationContext(), "\u53c2\u6570\u9519\u8bef", Toast.LENGTH_SHORT).show();
					break;
				case 2:// 满了
					Toast.makeText(getApplicationContext(), "\u5bf9\u4e0d\u8d77,\u5feb\u62fc\u7fa4\u7ec4\u5df2\u7ecf\u6ee1\u5458\u4e86", Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:// 性别不符
					Toast.makeText(getApplicationContext(), "\u5bf9\u4e0d\u8d77,\u6027\u522b\u4e0d\u7b26", Toast.LENGTH_SHORT)
							.show();
					break;
				case 4:// 时间受限
					Toast.makeText(getApplicationContext(), "\u5bf9\u4e0d\u8d77,\u65f6\u95f4\u9650\u5236", Toast.LENGTH_SHORT)
							.show();
					break;
				case 5:// 加入过了
					Toast.makeText(getApplicationContext(), "\u60a8\u5df2\u7ecf\u52a0\u5165\u8fc7\u4e86", Toast.LENGTH_SHORT)
							.show();
					break;
				case 6:// 服务器错误
					Toast.makeText(getApplicationContext(), "\u670d\u52a1\u5668\u9519\u8bef", Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
				break;
			case 3:// 网络异常
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "\u7f51\u7edc\u5f02\u5e38", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 复制到剪贴板
	 * @param text
	 */
	@SuppressWarnings("deprecation")
	public void copyToClipboard(String text) {
		// Uses the older android.text.ClipboardManager, hence the deprecation suppression; it
		// stores plain text.
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
		Toast.makeText(getApplicationContext(), "\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 选择本地图片
	 */
	public void selectPicFromLocal() {
		Intent intent;
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, REQUEST_GALLERY_CODE);
	}

	/**
	 * Target of the last camera launch; set before the camera starts and read when it returns.
	 */
	private File cameraFile;

	/**
	 * Resolves a picked image to a file path. With a cursor, the MediaStore DATA column of the
	 * first row is used. A missing column, an empty cursor, null or the literal text "null" shows
	 * a centered toast. With no cursor, the URI's own path is taken as a file path and must exist.
	 */
	private void sendPicByUri(Uri selectedImage) {
		Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(MediaColumns.DATA);
			String picturePath = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
			// The path is read before closing, so the cursor is released before any branch below.
			cursor.close();
			cursor = null;

			if (picturePath == null || picturePath.equals("null")) {
				Toast toast = Toast.makeText(this, "\u627e\u4e0d\u5230\u56fe\u7247", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			sendPicture(picturePath);
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(this, "\u627e\u4e0d\u5230\u56fe\u7247", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;

			}
			sendPicture(file.getAbsolutePath());
		}

	}

	/**
	 * 发送图片
	 * 
	 * filePath 图片的绝对路径
	 */
	private void sendPicture(String filePath) {
		// Uses the same attribute set as sendMsg, with isExitMsg "0", so image rows show the
		// sender like text rows do. Adding to the conversation first lets the row appear before
		// the upload, and getView shows its spinner while the status is INPROGRESS.
		String to = hxid;
		// create and add image message in view
		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.setChatType(ChatType.GroupChat);
		message.setReceipt(to);
		ImageMessageBody body = new ImageMessageBody(new File(filePath));
		message.addBody(body);
		message.setAttribute("head_url", app.getCurrentUser().getPicurl());
		message.setAttribute("nickname", app.getCurrentUser().getName());
		message.setAttribute("pid", pid);
		message.setAttribute("uid", app.getUid());
		message.setAttribute("sex", app.getCurrentUser().getSex());
		message.setAttribute("constellation", app.getCurrentUser().getConstellation());
		message.setAttribute("isExitMsg", "0");
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						listview.setSelection(adapter.getCount() - 1);
					}
				});
			}
			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, final String error) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "error:" + error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	/**
	 * Does nothing when the recorded file is missing. Builds a group voice message with the sender
	 * attributes and only adds it to the conversation. The send itself starts in
	 * MsgAdapter.getView when the new row is drawn with a not-yet-sent status. Any failure, such
	 * as a non-numeric length, is logged.
	 */
	private void sendVoice(String filePath, String fileName, String length,
						   boolean isResend) {
		if (!(new File(filePath).exists())) {
			return;
		}
		try {
			final EMMessage message = EMMessage
					.createSendMessage(EMMessage.Type.VOICE);
			message.setChatType(ChatType.GroupChat);
			message.setReceipt(hxid);
			int len = Integer.parseInt(length);
			VoiceMessageBody body = new VoiceMessageBody(new File(filePath),
					len);
			message.addBody(body);
			message.setAttribute("head_url", app.getCurrentUser().getPicurl());
			message.setAttribute("nickname", app.getCurrentUser().getName());
			message.setAttribute("pid", pid);
			message.setAttribute("uid", app.getUid());
			message.setAttribute("sex", app.getCurrentUser().getSex());
			message.setAttribute("constellation", app.getCurrentUser()
					.getConstellation());
			message.setAttribute("isExitMsg", "0");
			conversation.addMessage(message);
			adapter.notifyDataSetChanged();
			listview.setSelection(listview.getCount() - 1);
			setResult(RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the recorder's level updates and shows the matching frame; values at or above the
	 * frame count are ignored.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what < micImages.length) {
				micImage.setImageDrawable(micImages[msg.what]);
			}
		}
	};

	/**
	 * Posts to the UI thread through activity. Success or failure hides the spinner, INVISIBLE for
	 * FILE messages and GONE for the rest; failure also shows a toast.
	 */
	private void updateSendedView(final EMMessage message, final ProgressBar pb) {
		activity.runOnUiThread(new Runnable() {
			public void run() {

				if (message.status == EMMessage.Status.SUCCESS) {
					if (message.getType() == EMMessage.Type.FILE) {
						pb.setVisibility(View.INVISIBLE);
					} else {
						pb.setVisibility(View.GONE);
					}

				} else if (message.status == EMMessage.Status.FAIL) {
					if (message.getType() == EMMessage.Type.FILE) {
						pb.setVisibility(View.INVISIBLE);
					} else {
						pb.setVisibility(View.GONE);
					}
					Toast.makeText(activity, "\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u91cd\u8bd5",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Hold to record. Down starts recording. Moving above the button's top edge (negative y)
	 * switches to the release-to-cancel hint. Up sends the clip unless the finger ended above the
	 * button or the gesture was cancelled.
	 */
	class PressToSpeakListen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Recording needs external storage; returning false drops the gesture.
				if (!CommonUtils.isExitsSdcard()) {
					Toast.makeText(PinChatActivity.this, "\u53d1\u9001\u8bed\u97f3\u9700\u8981sdcard\u652f\u6301\uff01", Toast.LENGTH_SHORT)
							.show();
					return false;
				}
				try {
					v.setPressed(true);
					// The wake lock is taken before recording starts and released on every exit
					// path: the catch below and the up/cancel branch.
					wakeLock.acquire();
					// A playing voice clip is stopped first so playback and recording do not
					// overlap.
					if (VoicePlayClickListener.isPlaying)
						VoicePlayClickListener.currentPlayListener
								.stopPlayVoice();

					recording_container.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, hxid,
							getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					recording_container.setVisibility(View.INVISIBLE);
					Toast.makeText(PinChatActivity.this,
							R.string.recoding_fail, Toast.LENGTH_SHORT).show();
					return false;
				}

				// Consuming the down event is what lets the button receive the move and up events.
				return true;
			case MotionEvent.ACTION_MOVE: {
				if (event.getY() < 0) {
					recordingHint
							.setText(getString(R.string.release_to_cancel));
					recordingHint
							.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setPressed(false);
				recording_container.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld())
					wakeLock.release();
				if (event.getY() < 0 || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					// stop recording and send voice file
					try {
						// A length of 0 or less counts as too short and sends nothing.
						int length = voiceRecorder.stopRecoding();
						if (length > 0) {
							sendVoice(voiceRecorder.getVoiceFilePath(),
									voiceRecorder.getVoiceFileName(hxid),
									Integer.toString(length), false);
						} else {
							Toast.makeText(getApplicationContext(), "\u5f55\u97f3\u65f6\u95f4\u592a\u77ed", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(PinChatActivity.this, "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u6d4b\u670d\u52a1\u5668\u662f\u5426\u8fde\u63a5",
								Toast.LENGTH_SHORT).show();
					}

				}
				return true;
			default:
				return false;
			}
		}
	}
}
