/*
 * Screen for composing and publishing a new kuaipin. The user picks a category in
 * AttributeMyWidget, types a title capped at 50 characters, and picks a date within the next week
 * plus a time. They also set a participant count with press-and-hold buttons, a sex restriction,
 * and an address returned by ChooseAddressActivity. The publish button checks these in a fixed
 * order, builds a GET URL and hands it to AddThread, which posts message 4 or 5 to the main-thread
 * handler. The stepper buttons start a worker thread on ACTION_DOWN that steps count or time every
 * 200 ms until onTouch clears the shared volatile flag on release.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.POI;
import com.pelnovex.kuaipin.myview.AttributeMyWidget;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.LogUtil;
import com.pelnovex.kuaipin.util.NetUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, for sex radio changes and for touches on the four
 * stepper buttons, so setEvent must run after init has found the views.
 */
public class AddPinFoodActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, View.OnTouchListener {
	private MyApplication app;
	AttributeMyWidget attributeMyWidget;
	private Button btn_back, btn_opr;
	private ImageButton btn_count_plus, btn_count_minus, btn_time_minus,
			btn_time_plus;
	private TextView tv_hour, tv_count, tv_address, tv_strCount, tv_hour_h;
	private EditText et_title;
	private RadioGroup radioGroup_sex;
	private TextView tv_title;
	/**
	 * Volatile because stepper worker threads write these while the UI thread reads them. count
	 * starts at 1, which publish rejects, so the user must raise it to at least 2.
	 */
	private volatile int count = 1, time = 1;
	private POI poi = null;
	/**
	 * 2 means anyone, 1 only men, 0 only women, as mapped in onCheckedChanged; it is sent as
	 * sextag.
	 */
	private int sexTag = 2;
	private DatePickerDialog dataPicker;
	private Calendar calendar;
	private TimePickerDialog timePicker;
	/**
	 * Set only by the picker callbacks; publish requires both to be true.
	 */
	private boolean isDateChoose = false, isTimeChoose = false;
	/**
	 * Time part of endtime in H:mm:ss form, appended after the date text of tv_hour.
	 */
	private String hour;
	/**
	 * tag_id stays null until the widget reports a checked item, and publish is blocked while it
	 * is null.
	 */
	private String type_id, tag_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_food_layout);
		getActionBar().hide();
		init();
		setEvent();
		int width = getWindowManager().getDefaultDisplay().getWidth() / 4;
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(width,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		// Without a type_id extra the widget never loads, so tag_id stays null and publish always
		// stops at the category toast.
		if (getIntent().hasExtra("type_id")) {
			type_id = getIntent().getStringExtra("type_id");
			attributeMyWidget.loadAttriData(type_id,
					new AttributeMyWidget.OnCheckChangeListener() {
						@Override
						public void onCheckChanged(String id) {
							tag_id = id;
						}
					});
		}
	}

	private void init() {
		app = (MyApplication) getApplication();
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_opr = (Button) findViewById(R.id.btn_option);
		tv_hour = (TextView) findViewById(R.id.tv_hour);
		tv_hour_h = (TextView) findViewById(R.id.tv_hour_h);
		tv_count = (TextView) findViewById(R.id.tv_count);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_strCount = (TextView) findViewById(R.id.tv_strCount);
		tv_title = (TextView) findViewById(R.id.title);
		et_title = (EditText) findViewById(R.id.et_content);
		btn_count_plus = (ImageButton) findViewById(R.id.img_count_plus);
		btn_count_minus = (ImageButton) findViewById(R.id.img_count_minus);
		btn_time_minus = (ImageButton) findViewById(R.id.img_time_minus);
		btn_time_plus = (ImageButton) findViewById(R.id.img_time_plus);
		radioGroup_sex = (RadioGroup) findViewById(R.id.radiogroup_sex);
		attributeMyWidget = (AttributeMyWidget) findViewById(R.id.radiogroup);
		calendar = Calendar.getInstance();
		// The picker opens on tomorrow's day. The callback writes into the shared calendar and
		// shows the date as yyyy-MM-dd in tv_hour.
		dataPicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DATE, dayOfMonth);
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String date = df.format(calendar.getTime());
						tv_hour.setText(date);
						isDateChoose = true;
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE) + 1);
		long currenttime = System.currentTimeMillis();
		// 1000*60*60*24*7 = 604,800,000 ms, which is one week and still fits in an int before
		// widening, so the selectable range is now through seven days ahead.
		long after = currenttime + (1000 * 60 * 60 * 24 * 7);
		dataPicker.getDatePicker().setMinDate(currenttime);
		dataPicker.getDatePicker().setMaxDate(after);
		// Opens on the current hour and minute; the final true selects 24-hour mode.
		timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String min;
				// Only the minute is padded. For 9:05 the result is "9:05:00", while the hour
				// keeps a single digit.
				if (minute < 10) {
					min = "0" + minute;
				} else
					min = minute + "";
				hour = String.format("%s:%s:%s", "" + hourOfDay, min, "00");
				tv_hour_h.setText(hour);
				isTimeChoose = true;

			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				true);
	}

	private void setEvent() {
		btn_back.setOnClickListener(this);
		btn_opr.setOnClickListener(this);
		btn_count_plus.setOnTouchListener(this);
		btn_count_minus.setOnTouchListener(this);
		btn_time_plus.setOnTouchListener(this);
		btn_time_minus.setOnTouchListener(this);
		radioGroup_sex.setOnCheckedChangeListener(this);
		tv_address.setOnClickListener(this);
		tv_hour.setOnClickListener(this);
		tv_hour_h.setOnClickListener(this);
		et_title.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int strCount = et_title.getText().toString().length();
				// A paste that makes 53 characters is cut to the first 50 and the caret moves to
				// the end; setText re-enters this callback with the shortened text.
				if (strCount > 50) {
					tv_strCount.setTextColor(Color.RED);
					et_title.setText(et_title.getText().toString()
							.substring(0, 50));
					et_title.setSelection(et_title.getText().toString()
							.length());
				} else
					tv_strCount.setTextColor(Color.BLACK);
				tv_strCount.setText(et_title.getText().toString().length() + "");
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_hour:
			dataPicker.show();
			break;
		case R.id.tv_hour_h:
			timePicker.show();
			break;
		// Request code 18 is the one onActivityResult matches to read back the POI.
		case R.id.tv_address:
			startActivityForResult(new Intent(AddPinFoodActivity.this,
					ChooseAddressActivity.class), 18);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_option:
			// Checks run in this order and only the first failure is shown. For example, with a
			// category and title set but no time chosen, the user sees the time toast even if
			// count and address are also unset.
			if (tag_id == null) {
				Toast.makeText(getApplicationContext(), "请设置类别", 1000).show();
			} else if (TextUtils.isEmpty(et_title.getText().toString())) {
				Toast.makeText(getApplicationContext(), "请输入标题", 1000).show();
			} else if (et_title.getText().toString().length() > 50) {
				Toast.makeText(getApplicationContext(), "标题长度不能超过50个字符",
						1000).show();
			} else if (!isDateChoose || !isTimeChoose) {
				Toast.makeText(getApplicationContext(), "请设置快拼时间", 1000).show();
			} else if (count <= 1) {
				Toast.makeText(getApplicationContext(), "请设置拼友人数", 1000).show();
			} else if (poi == null) {
				Toast.makeText(getApplicationContext(), "请设置快拼地点", 1000).show();
			} else {
				// Yields "yyyy-MM-dd H:mm:ss" from the date picker text plus the time picker
				// string.
				String date = tv_hour.getText().toString() + " " + hour;
				LogUtil.log(date);
				// 发布快拼
				LoadingDialogUtil.show(this);
				// Title, address, endtime and POI name are URL-encoded; uid, count, tag_id, sexTag
				// and the coordinates are appended as they are.
				String url = "http://www.app-server.example/wss/?m=kuaipin_v2&a=newKuaipin&uid="
						+ app.getUid()
						+ "&title="
						+ URLEncoder.encode(et_title.getText().toString())
						+ "&usernum="
						+ count
						+ "&tag="
						+ tag_id
						+ "&sextag="
						+ sexTag
						+ "&address="
						+ URLEncoder.encode(poi.getAddress())
						+ "&lon="
						+ poi.getLng()
						+ "&lat="
						+ poi.getLat()
						+ "&endtime="
						+ URLEncoder.encode(date)
						+ "&poi="
						+ URLEncoder.encode(poi.getPoiName());
				LogUtil.log(url);
				// The request runs off the main thread; the result comes back only through handler
				// messages.
				AddThread thread = new AddThread(url);
				thread.start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId values that match none of these cases leave sexTag unchanged.
		if (group == radioGroup_sex) {
			switch (checkedId) {
			case R.id.all:
				sexTag = 2;
				break;
			case R.id.only_man:
				sexTag = 1;
				break;
			case R.id.only_felman:
				sexTag = 0;
				break;
			}
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views and finish the activity.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Keeps count within 2..500 with the same flags the touch workers use.
				if (count == 500) {
					countCanPlus = false;
					countCanMins = true;
				} else {
					count++;
					tv_count.setText(count + "人");
					countCanPlus = true;
					if (count >= 2) {
						countCanMins = true;
					}
				}
				break;
			case 1:
				if (count == 2) {
					countCanMins = false;
					countCanPlus = true;
				} else {
					count--;
					tv_count.setText(count + "人");
					countCanMins = true;
					if (count < 500) {
						countCanPlus = true;

					}
				}
				break;
			// Keeps time within 1..24 hours.
			case 2:
				if (time == 1) {
					timeCanMins = false;
					timeCanPlus = true;
				} else {
					time--;
					tv_hour.setText(time + "小时");
					timeCanMins = true;
					if (time < 24) {
						timeCanPlus = true;
					}
				}
				break;
			case 3:
				if (time == 24) {
					timeCanPlus = false;
					timeCanMins = true;
				} else {
					time++;
					tv_hour.setText(time + "小时");
					timeCanPlus = true;
					if (time >= 1) {
						timeCanMins = true;
					}
				}
				break;
			case 4:
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "快拼发布成功", 1000).show();
				// RESULT_OK tells the starting activity that publishing succeeded.
				setResult(RESULT_OK);
				finish();
				break;
			case 5:
				// On failure the screen stays open with all input kept, so the user can retry.
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "快拼发布失败", 1000).show();
				break;

			default:
				break;
			}
		};
	};
	// 与加减的工作线程共用, 按下时在界面线程置为true
	volatile boolean countCanPlus = true, countCanMins = true, timeCanPlus = true,
			timeCanMins = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, a cancel, or missing data leaves the previous poi unchanged.
		if (requestCode == 18 && resultCode == RESULT_OK && data != null) {

			// Reads the POI that ChooseAddressActivity put under the key "poi".
			poi = (POI) data.getExtras().getSerializable("poi");
			tv_address.setText(poi.getAddress() + "\n(" + poi.getPoiName()
					+ ")");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Each press sets its flag on the UI thread and then starts a fresh worker. The do-while
		// steps once before checking the flag, so even a quick tap moves the value by one.
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.img_count_plus:
				countCanPlus = true;
				new Thread() {
					@Override
					public void run() {
						do {
							// Reaching 500 clears the flag, so the loop ends on its own even while
							// the button is still held.
							if (count == 500) {
								countCanPlus = false;
							} else {
								count++;
								runOnUiThread(new Runnable() {
									public void run() {
										tv_count.setText(count + "人");
									};
								});
							}
							try {
								// One step per 200 ms; holding plus for about one second from 1
								// gives roughly five steps, reaching 6.
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (countCanPlus);
					}
				}.start();
				break;
			case R.id.img_count_minus:
				countCanMins = true;
				new Thread() {
					@Override
					public void run() {
						do {
							// Stops at 2, the lowest count publish accepts.
							if (count <= 2) {
								countCanMins = false;
							} else {
								count--;
								runOnUiThread(new Runnable() {
									public void run() {
										tv_count.setText(count + "人");
									};
								});
							}
							try {
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (countCanMins);
					}
				}.start();
				break;
			case R.id.img_time_plus:
				timeCanPlus = true;
				new Thread() {
					@Override
					public void run() {
						do {
							// Time is held within 1..24, and each step rewrites tv_hour with the
							// hour count.
							if (time == 24) {
								timeCanPlus = false;
							} else {
								time++;
								runOnUiThread(new Runnable() {
									public void run() {
										tv_hour.setText(time + "小时");
									};
								});
							}
							try {
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (timeCanPlus);
					}
				}.start();
				break;
			case R.id.img_time_minus:
				timeCanMins = true;
				new Thread() {
					@Override
					public void run() {
						do {
							if (time == 1) {
								timeCanMins = false;
							} else {
								time--;
								runOnUiThread(new Runnable() {
									public void run() {
										tv_hour.setText(time + "小时");
									};
								});
							}
							try {
								sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} while (timeCanMins);
					}
				}.start();
				break;
			}
			break;
		// Release or cancel clears only the pressed button's flag. Its worker exits at the loop
		// check after its current 200 ms sleep.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			switch (v.getId()) {
			case R.id.img_count_plus:
				countCanPlus = false;
				break;
			case R.id.img_count_minus:
				countCanMins = false;
				break;
			case R.id.img_time_plus:
				timeCanPlus = false;
				break;
			case R.id.img_time_minus:
				timeCanMins = false;
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the buttons still get their normal press
		// handling.
		return false;
	}

	/**
	 * Runs one publish request on a background thread and reports to handler.
	 */
	class AddThread extends Thread {
		String url;

		public AddThread(String url) {
			super();
			this.url = url;
		}

		@Override
		public void run() {
			try {
				// Any exception, including a reply that is not valid JSON, reaches the catch and
				// is reported as failure (message 5).
				String result = NetUtil.requestByGet(url);
				LogUtil.log(result);
				JSONObject json = new JSONObject(result);
				// optBoolean gives false when RESULT is missing or not a boolean, so only an
				// explicit true counts as success.
				if (json.optBoolean("RESULT")) {
					handler.sendEmptyMessage(4);
				} else {
					handler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}

	}
}
