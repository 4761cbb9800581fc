/*
 * Shows a full-screen splash, records the app version in Common and clears stored addresses, then
 * after a 1.5-second timer opens LocationActivity and finishes itself. onDestroy cancels the
 * timer, so a splash closed early doesn't open the next screen.
 */
package com.zennezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

import com.zennezo.Utils.PlayServiceUtils;

public class SplashActivity extends Activity {

	Intent intent = null;
	boolean intent_started = false;
	boolean data_fetched = false;
	static Activity activity;
	CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		activity = this;
		// Window features must be requested before setContentView, or requestWindowFeature throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);

		PlayServiceUtils utils = new PlayServiceUtils(getApplicationContext(),
				SplashActivity.this);
		
		int versionCode = PlayServiceUtils.getAppVersion(getApplicationContext());
		
		Common.setVersion(versionCode);

		intent = new Intent(SplashActivity.this, LocationActivity.class);
		
		Common.remove_existing_addresses();

		// The 500 ms ticks do nothing; only onFinish acts.
		countDownTimer = new CountDownTimer(1500, 500) {

			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {

				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.animation, R.anim.animation_out);

			}
		};
		countDownTimer.start();
	}

	@Override
	protected void onDestroy() {
		countDownTimer.cancel();
		super.onDestroy();
	}
}
