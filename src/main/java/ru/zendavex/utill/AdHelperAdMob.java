/*
 * Sets up two AdMob slots for the home activity: a medium-rectangle inline banner and an
 * interstitial, each with a listener that copies load success or failure into ready flags on the
 * activity. Loads that fail with a network error or no fill are retried through a Handler after 30
 * or 60 seconds, and the banner is requested again whenever it opens or closes. Closing the
 * interstitial unlocks the activity's pending ad-supported message, sends pending messages and
 * refreshes the chat list, then loads the next interstitial. The constructor only wires the
 * listeners; the first loads come from calling requestNewInterstitial and requestNewInlineBanner.
 */
package ru.zendavex.utill;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.UserHomeActivity;

public class AdHelperAdMob
{
	public InterstitialAd mPublisherInterstitialAd;
	public AdView mAdView;

	private AdHelperAdMob() { }
	public AdHelperAdMob(final UserHomeActivity activity)
	{
		// ad unit ids are kept Base64-encoded in the string resources
		final String GOOGLE_AD_UNIT_ID_2 = new String(android.util.Base64.decode(activity.getString(R.string.GOOGLE_AD_UNIT_ID_2).getBytes(), 0));
		// The SDK is initialized on the application instance before either ad object is built.
		MobileAds.initialize(LPApplication.getInstance(), GOOGLE_AD_UNIT_ID_2);
		// The banner view is built from the application instance, while the interstitial below
		// uses the activity.
		mAdView = new AdView(LPApplication.getInstance());
		mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		mAdView.setAdUnitId(GOOGLE_AD_UNIT_ID_2);
		mAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				Log.v("TEST", "Ad loaded.");
				if (activity != null)
					activity.isAdMobInlineBannerAdReady = true;
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				if (activity != null)
					activity.isAdMobInlineBannerAdReady = false;
				// retry later on network error or when there was no fill
				if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_NO_FILL)
				{
					// The Handler binds to the looper of the thread delivering this callback; a
					// network error waits 30000 ms, no fill waits 60000 ms, and any other code is
					// not retried.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							requestNewInlineBanner();
						}
					}, errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ? 1000 * 30 : 1000 * 60);
				}
				Log.v("TEST", String.format("Ad failed to load with error code %d.", errorCode));
			}

			@Override
			public void onAdOpened()
			{
				// Opening and closing both start a new request so a fresh banner replaces the one
				// just shown.
				requestNewInlineBanner();
				Log.v("TEST", "Ad opened.");
			}

			@Override
			public void onAdClosed()
			{
				requestNewInlineBanner();
				Log.v("TEST", "Ad closed.");
			}

			@Override
			public void onAdLeftApplication()
			{
				Log.v("TEST", "Admob Ad left application.");
			}
		});

		mPublisherInterstitialAd = new InterstitialAd(activity);
		final String GOOGLE_AD_UNIT_ID = new String(android.util.Base64.decode(activity.getString(R.string.GOOGLE_AD_UNIT_ID).getBytes(), 0));
		mPublisherInterstitialAd.setAdUnitId(GOOGLE_AD_UNIT_ID);
		mPublisherInterstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				// The chat fragment is looked up by its canonical class name used as tag, and is
				// null when no chat is attached.
				CurrentChatFragment currentChatFragment = (CurrentChatFragment) activity.getSupportFragmentManager().findFragmentByTag(CurrentChatFragment.class.getCanonicalName());
				Log.v("TEST", "Admob onAdClosed:" + currentChatFragment + " currentChatFragment.adSupportedMessage:" + activity.adSupportedMessage);
				// Only when the chat, its adapter and a pending message all exist is the message
				// unlocked; otherwise the close just reloads.
				if (currentChatFragment != null && currentChatFragment.getCurrentChatAdapter() != null && activity.adSupportedMessage != null)
				{
					activity.adSupportedMessage.showRestrictions = false;
					activity.adSupportedMessage.adSupported = true;
					activity.adSupportedMessage.save();
					// Clearing the reference keeps a later close from applying to the same message
					// again.
					activity.adSupportedMessage = null;
					activity.sendPendingMessages(0);
					currentChatFragment.getCurrentChatAdapter().notifyDataSetChanged();
				}
				Log.v("TEST", "Admob onInterstitialClosed");
				// Reloading happens on every close so the next interstitial can become ready.
				requestNewInterstitial(activity);
			}

			@Override
			public void onAdLeftApplication()
			{
				Log.v("TEST", "Admob onAdLeftApplication");
			}

			@Override
			public void onAdOpened()
			{
				Log.v("TEST", "Admob onAdOpened");
			}

			@Override
			public void onAdLoaded()
			{
				Log.v("TEST", "Admob onAdLoaded");
				CurrentChatFragment currentChatFragment = (CurrentChatFragment) activity.getSupportFragmentManager().findFragmentByTag(CurrentChatFragment.class.getCanonicalName());
				// The flag is set before the adapter refresh so rebound rows see the interstitial
				// as ready.
				activity.isAdMobInterstitialAdReady = true;
				if (currentChatFragment != null && currentChatFragment.getCurrentChatAdapter() != null)
					currentChatFragment.getCurrentChatAdapter().notifyDataSetChanged();
			}

			@Override
			public void onAdFailedToLoad(int errorCode)
			{
				if (activity != null)
					activity.isAdMobInterstitialAdReady = false;
				// retry later on network error or when there was no fill
				if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_NO_FILL)
				{
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							requestNewInterstitial(activity);
						}
					}, errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ? 1000 * 30 : 1000 * 60);
				}
				Log.v("TEST", String.format("Admob Ad failed to load with error code %d.", errorCode));
			}
		});
	}

	public void requestNewInterstitial(final UserHomeActivity activity)
	{
		// The flag is reset first, so the ad counts as unavailable until onAdLoaded sets it again.
		activity.isAdMobInterstitialAdReady = false;
		if (mPublisherInterstitialAd != null)
		{
			AdRequest.Builder builder = new AdRequest.Builder();
			// Location is attached only when a last known fix exists.
			if (LPApplication.getInstance().getGeoLocation().getLastKnownLocation() != null)
				builder.setLocation(LPApplication.getInstance().getGeoLocation().getLastKnownLocation());
			if (LPApplication.getInstance().getAccountService().getUser() != null)
			{
				// A sexId of 1 maps to male and every other value to female.
				builder.setGender(LPApplication.getInstance().getAccountService().getUser().sexId == 1 ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);
				builder.setBirthday(DateParser.stringToDate(LPApplication.getInstance().getAccountService().getUser().birth, DateParser.SDF_BIRTHDAY));
			}
			AdRequest adRequest = builder.build();
			Log.v("TEST", "Admob Interstitial requestNewInterstitial()");
			mPublisherInterstitialAd.loadAd(adRequest);
		}
	}

	public void requestNewInlineBanner()
	{
		// Unlike the interstitial, the banner request carries no location, gender or birthday.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
}
