/*
 * The constructor and requestNewNativeBanner have empty bodies and do nothing.
 */
package ru.zendavex.utill;

import ru.zendavex.ui.UserHomeActivity;

public class AdHelperMyTarget
{
	private AdHelperMyTarget() { }

	public AdHelperMyTarget(final UserHomeActivity activity)
	{
	}

	public void requestNewNativeBanner()
	{
	}
}
