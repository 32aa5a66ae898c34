/*
 * Shows a no-connection screen that closes itself once the account service reports the device
 * online, polled every 50 ms on a background thread, and resets noInternetStubAlreadyShown on
 * close.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.view.View;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.utill.LPAsyncTask;

public class NoConnectionActivity extends BaseActivity  { 
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_connection);
		
	    new LPAsyncTask<Void, Void, Void>(null) {

	        @Override
	        protected Void doInBackground(Void... params) {
				while (true){
						try {
							// An interrupt only cuts the sleep short; the cancel check below
							// decides whether to stop.
							Thread.sleep(50);
						} catch (InterruptedException e) {						
						}
						if (isCancelled()) return null;
						if (LPApplication.getInstance().getAccountService().isOnline(false)) break;		
				}
				return null; 
	        }
	        @Override
	        protected void onPostExecute(Void result) {
	        	super.onPostExecute(result);
	        	finish();
	        	AccountService.noInternetStubAlreadyShown = false;
	        }
	    }.executeInThreadPool();		
	}
	
	/**
	 * Back is ignored, so the screen stays until connectivity returns.
	 */
	@Override
	public void onBackPressed() {
	   // do nothing.
	} 
	
	/**
	 * Takes a View as a click handler does; while offline the click does nothing.
	 */
	public void recreateHome(View v){
		if (LPApplication.getInstance().getAccountService().isOnline(false)){
			AccountService.noInternetStubAlreadyShown = false;
			finish();
		}
	}	
}
