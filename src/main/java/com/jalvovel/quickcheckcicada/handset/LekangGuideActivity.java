/*
 * Drives the guide screen shown before a check. It waits for a button press or a serial-port start
 * command, then runs a seven-second countdown on a main-thread Handler while touch commands go out
 * over the serial port and their replies are counted. Start and cancel are reported to a server by
 * form POSTs carrying the serial number and timestamp taken from the application object. A
 * 60-second idle timer returns to the welcome screen unless a check starts. When the countdown
 * ends, any fault reply sends the user to a correction screen, otherwise to a progress screen.
 */
package com.jalvovel.quickcheckcicada.handset;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.jalvovel.quickcheckcicada.handset.config.AppConfig;
import com.jalvovel.quickcheckcicada.handset.utils.DeviceInfoPrefs;
import com.jalvovel.quickcheckcicada.handset.utils.HexUtils;
import com.jalvovel.quickcheckcicada.handset.utils.HttpManager;
import com.jalvovel.quickcheckcicada.handset.utils.LogUtils;
import com.jalvovel.quickcheckcicada.handset.utils.SerialPortUtils;
import com.zikang.quickcheckcicada.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as both the command listener and the data listener, registered in onResume; each serial
 * callback re-posts its work with runOnUiThread so views and counters are only touched on the UI
 * thread.
 */
public class LekangGuideActivity extends Activity implements
		SerialPortUtils.CommandListener, SerialPortUtils.DataListener {
	final String TAG = "LekangGuideActivity";

	final int downCount = 9;

	TextView mDownCountTextView;

	Button mStartButton, mCancelButton;

	ImageView mHandImageView, mFoodImageView;

	TextView mHandTextView;

	SerialPortUtils mSerialPortUtils;

	boolean touchCheckPass = true;
	int mTouchPoint = 0; // use to record which point is touched

	/**
	 * Sent after the first touch reply has been counted; the three command arrays differ only in
	 * their fifth byte.
	 */
	byte[] checkHandTouchCmdA = {
			(byte) 0x01, (byte) 0x31, (byte) 0x32, (byte) 0x30, (byte) 0x38,
			(byte) 0x04 }; 

	byte[] checkFoodTouchCmdA = {
			(byte) 0x01, (byte) 0x31, (byte) 0x32, (byte) 0x30, (byte) 0x36,
			(byte) 0x04 }; 

	/**
	 * Sent by the countdown when 4000 ms remain, which opens the touch sequence, except on
	 * hardware versions V1.001 and V1.002.
	 */
	byte[] checkHeadTouchCmdA = { 
			(byte) 0x01, (byte) 0x31, (byte) 0x32, (byte) 0x30, (byte) 0x3A,
			(byte) 0x04 }; 
	
	/**
	 * Read from the application object in onCreate and sent as the form fields of both server
	 * posts.
	 */
	String mTimeStamp, mSerialNum,mHardwareVersionNum;

	private Handler mHandler = new Handler();
	/**
	 * Length of the countdown; it must stay a multiple of timStep, or the exact 4000 and
	 * whole-second checks in the runnable would never match.
	 */
	private int maxTimeMillis = 7000;
	private int timStep = 200; // 计时器步长

	/**
	 * Counts down by timStep on each tick and is put back to maxTimeMillis in onResume.
	 */
	private int remainingMillis = maxTimeMillis;
	// volatile use multi task
	static volatile boolean isCheckStart;

	// if the check is started, don't response the cancel command
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			remainingMillis -= timStep;
			// 7000 minus 15 steps of 200 is 4000, so this fires once, about three seconds after
			// startCheck.
			if (remainingMillis == 4000 && !mHardwareVersionNum.equals("V1.001") && !mHardwareVersionNum.equals("V1.002")) {
				mSerialPortUtils.sendData(checkHeadTouchCmdA);
				LogUtils.logDebug(TAG, "Check hands");
			}
			if (remainingMillis > 0) {
				// Only whole seconds update the text, so 6000 down to 1000 show 6 to 1; zero falls
				// to the else branch instead.
				if (remainingMillis % 1000 == 0) {
					mDownCountTextView.setText("检测即将在" + 
									remainingMillis / 1000 + "秒后开始...");
					if(AppConfig.useSerialPortScreen){
						((HandsetApplication) getApplication()).getSerialPortScreenUtils()
							.sendGbkText(3, 5, 
								remainingMillis / 1000 + "S");
					}
				}
				// Multiplying before dividing keeps integer precision: with 3500 ms left,
				// 3500*100/7000 gives 50 percent.
				if(AppConfig.useSerialPortScreen){
					((HandsetApplication) getApplication()).getSerialPortScreenUtils()
						.sendDisplayCommand(3, 4, (maxTimeMillis - remainingMillis)*100/maxTimeMillis);
				}
				// The chain ends only when remainingMillis reaches zero or when onResume removes
				// this runnable.
				mHandler.postDelayed(this, timStep);
			} else {
				LogUtils.logDebug(TAG, "touchCheckPass = " + touchCheckPass);
				LogUtils.logDebug(TAG, "touch point" + mTouchPoint);
				if(AppConfig.useSerialPortScreen){
					((HandsetApplication) getApplication()).getSerialPortScreenUtils()
						.sendDisplayCommand(3, 4, 100);
				}
				
				if (!touchCheckPass) {
					// A third counted touch leaves mTouchPoint at 3, so it is capped at 2 before
					// being passed as the "touch point" extra.
					if(mTouchPoint > 2)
						mTouchPoint = 2;
					Intent intent = new Intent(LekangGuideActivity.this,
								LekangCorrectionActivity.class);
					intent.putExtra("touch point", mTouchPoint);
					startActivity(intent);
				} else {
					// link type 2 on older systems goes to the USB progress screen
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) 
						startActivity(new Intent(LekangGuideActivity.this,
								LekangProgressActivity.class));
					else if(DeviceInfoPrefs.getLinkType(getApplicationContext()) == 2)
						startActivity(new Intent(LekangGuideActivity.this,
								UsbProgressActivity.class));
					else
						startActivity(new Intent(LekangGuideActivity.this,
								LekangProgressActivity.class));
				}
			}
		}
	};

	private void startCheck() {
		LogUtils.logDebug(TAG, "Start to check");
		// Once this is set, later serial start and cancel commands are ignored until onResume
		// clears it.
		isCheckStart = true;

		mStartButton.setVisibility(View.GONE);

		mCancelButton.setVisibility(View.GONE);

		mDownCountTextView.setVisibility(View.VISIBLE);

		HttpManager httpManager = HttpManager.getInstance();
		String url = HttpManager.getStartExamUrl();
		Map<String, String> params = new HashMap<>();
		params.put("machineSerialNo", mSerialNum);
		params.put("times", mTimeStamp);
		// The reply body is read only to be logged; the countdown goes ahead whatever the server
		// answers.
		httpManager.postForm(
				url,
				params, 
				new Callback() {
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						LogUtils.logDebug(TAG, "http get response: " + response
								.body().string());
					}
	
					@Override
					public void onFailure(Call call, IOException e) {
						LogUtils.logDebug(TAG, e.toString());
	
					}
				});

		// The first tick comes 200 ms later, while the line below shows 7 at once.
		mHandler.postDelayed(runnable, timStep);
		mDownCountTextView.setText("检测即将在" + remainingMillis / 1000 + "秒后开始...");
		
		// Sets the serial screen's progress to zero and shows the starting seconds there as well.
		if(AppConfig.useSerialPortScreen){
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
				.sendDisplayCommand(3, 4, 0);
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
				.sendModeCommand(3, 1);
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
				.sendModeCommand(3, 2);
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
				.sendModeCommand(3, 3);
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
				.sendSingleParamCommand(3);
			// 检测页面，显示时间
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
				.sendGbkText(3,5, remainingMillis / 1000 + "S");
		}
	}

	// ////////////////////////////////////////////////////
	// flow control
	// ////////////////////////////////////////////////////
	int index = 0;
	private Runnable mRunnableTimer = new Runnable() {
		@Override
		public void run() {

			// Idle timeout: no check began within 60 seconds of onResume.
			startActivity(new Intent(LekangGuideActivity.this,
							WelcomeActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	};

	// ///////////////////////////////////////////////////////
	// LIFE CYCLE
	// //////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides the navigation bar; the sticky immersive flag lets it come back only briefly on a
		// swipe.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		getWindow().setAttributes(params);

		setContentView(R.layout.activity_lekang_guide);

		LogUtils.logInfo(TAG, "onCreate()");

		mStartButton = findViewById(R.id.button_start);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// startCheck hides this button, so the button path cannot start a second
				// countdown, which is why it skips the isCheckStart test.
				startCheck();
				mHandler.removeCallbacks(mRunnableTimer);
			}
		});

		mCancelButton = findViewById(R.id.button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server post runs asynchronously, so the screen change does not wait for its
				// reply.
				sendCancelStatus();
				mHandler.removeCallbacks(mRunnableTimer);
				startActivity(new Intent(LekangGuideActivity.this,
								WelcomeActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
		mDownCountTextView = findViewById(R.id.textView_down_count);
		// Fetched here so that onResume can register this activity as the port's listener.
		mSerialPortUtils = ((HandsetApplication) getApplication())
				.getSerialPortUtils();

		mTimeStamp = ((HandsetApplication) getApplication()).getTimeStamp();
		mSerialNum = ((HandsetApplication) getApplication()).getSerialNum();
		mHardwareVersionNum = ((HandsetApplication) getApplication()).getVersionNum();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		LogUtils.logInfo(TAG, "onPause()");
		mHandler.removeCallbacks(mRunnableTimer);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogUtils.logInfo(TAG, "onResume()");

		// Registered on every resume, so serial events come to this screen whenever it is in the
		// foreground.
		mSerialPortUtils.setCommandListener(this);
		mSerialPortUtils.setDataListener(this);

		// Resets all check state, so returning to this screen from a later one begins a fresh
		// check at 7 seconds; a countdown still posted from before is dropped with it.
		mHandler.removeCallbacks(runnable);
		mTouchPoint = 0;

		touchCheckPass = true;
		isCheckStart = false;
		remainingMillis = maxTimeMillis;
		// Puts back the resource text that startCheck replaced with the countdown message.
		mDownCountTextView.setText(R.string.down_count_text);

		if(AppConfig.useSerialPortScreen){
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
			.sendDisplayCommand(3, 4, 0);
			((HandsetApplication) getApplication()).getSerialPortScreenUtils()
					.sendSingleParamCommand(2);
		}

		// Removed again by onPause, by either button and by a serial start or cancel command.
		mHandler.postDelayed(mRunnableTimer, 60 * 1000);
		// Restores the buttons that startCheck hid.
		mStartButton.setVisibility(View.VISIBLE);
		mCancelButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStartCommandReceive() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LogUtils.logDebug(TAG, "GuideActivity receive start command");
				LogUtils.logDebug(TAG, "onStartCommandReceive, isCheckStart?" + isCheckStart);
				// Keeps a repeated start command from restarting the countdown or posting to the
				// server twice.
				if (!isCheckStart) {
					startCheck();
					mHandler.removeCallbacks(mRunnableTimer);
				}
			}
		});
	}

	@Override
	public void onCancelCommandReceive() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LogUtils.logDebug(TAG, "GuideActivity receive cancel command");

				LogUtils.logDebug(TAG, "onCancelCommandReceive, isCheckStart?" + isCheckStart);
				// Once the countdown is running, a cancel command is ignored.
				if (!isCheckStart) {
					mHandler.removeCallbacks(mRunnableTimer);
					startActivity(new Intent(LekangGuideActivity.this,
									WelcomeActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		});
	}

	@Override
	public void onDataReceive(final byte[] buffer, final int size) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Both branches below only act on packets whose bytes 1 and 2 match; byte 8
				// decides whether the packet counts as a touch or as a fault.
				LogUtils.logDebug(TAG, "Data received:" + HexUtils.bytesToHex(buffer,
						size));

				// touch point status
				if (buffer[8] == 0x30 && buffer[1] == 0x38 && buffer[2] == 0x32) {
					
					// The screen command uses the count before it is raised: the first touch sends
					// 1, the second 2 and the third 3; later touches send nothing.
					if(AppConfig.useSerialPortScreen){
						if(mTouchPoint == 0){
							((HandsetApplication) getApplication()).getSerialPortScreenUtils()
								.sendDoubleParamCommand(3, 1);
						}else if(mTouchPoint == 1){
							((HandsetApplication) getApplication()).getSerialPortScreenUtils()
								.sendDoubleParamCommand(3, 2);
						}else if(mTouchPoint == 2){
							((HandsetApplication) getApplication()).getSerialPortScreenUtils()
								.sendDoubleParamCommand(3, 3);
						}
					}
					
					// Touches keep counting even after a fault has cleared touchCheckPass.
					mTouchPoint++;
				} else if (buffer[1] == 0x38 && buffer[2] == 0x32) { // 测量故障
					// A single fault packet fails the whole check; only onResume sets this back to
					// true.
					touchCheckPass = false;
					LogUtils.logError(TAG, "电极断开，error data: "
								+ HexUtils
										.bytesToHex(buffer, size));
				}

				LogUtils.logDebug(TAG, "mTouchPoint = " + mTouchPoint
						+ ", touchCheckPass = " + touchCheckPass);

				// Chains the sequence: the first counted reply sends the hand command and the
				// second sends the food command, the third sends nothing, and a fault stops the
				// chain.
				if (mTouchPoint == 1 && touchCheckPass) {
					mSerialPortUtils.sendData(checkHandTouchCmdA);

				} else if (mTouchPoint == 2 && touchCheckPass) {
					mSerialPortUtils.sendData(checkFoodTouchCmdA);
				}
			}
		});

	}

	/**
	 * Public and fire-and-forget, posting the same two fields as startCheck to the cancel URL; any
	 * result or error is only logged.
	 */
	public void sendCancelStatus() {
		LogUtils.logDebug(TAG, "Send cancel status to server.");
		
		HttpManager httpManager = HttpManager.getInstance();
		String url = HttpManager.getCancelExamUrl();
		Map<String, String> params = new HashMap<>();
		params.put("machineSerialNo", mSerialNum);
		params.put("times", mTimeStamp);
		httpManager.postForm(
				url,
				params, new Callback() {
					@Override
					public void onResponse(Call call, Response response) throws IOException {
						LogUtils.logDebug(TAG, "http get response: " + response
								.body().string());
					}

					@Override
					public void onFailure(Call call, IOException e) {
						LogUtils.logDebug(TAG, e.toString());

					}
				});
	}
}
