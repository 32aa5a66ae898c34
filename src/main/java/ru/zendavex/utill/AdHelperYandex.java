/*
 * The constructor and both request methods have empty bodies, so calling any of them does nothing.
 */
package ru.zendavex.utill;

import ru.zendavex.ui.UserHomeActivity;

public class AdHelperYandex
{
	private AdHelperYandex() { }

	public AdHelperYandex(final UserHomeActivity activity)
	{
	}

	public void requestNewInterstitial(UserHomeActivity activity)
	{
	}

	public void requestNewInlineBanner()
	{
	}
}
