/*
 * Shows a server-works screen; recreateHome sets the application status to unknown, opens
 * SplashActivity and finishes this activity.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;

public class WorksOnServerStub extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_works_on_server);
		Log.v("TEST", "Start WorksOnServerStub");
	}
	
	public void recreateHome(View view) {
	      LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_UNKNOWN);
	      startActivity(new Intent(this, SplashActivity.class));
		  // Finishing removes this screen from the back stack.
		  finish();
	}

}
