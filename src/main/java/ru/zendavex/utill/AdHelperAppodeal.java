/*
 * Both the constructor and show have empty bodies, so calling them does nothing.
 */
package ru.zendavex.utill;

import ru.zendavex.ui.UserHomeActivity;

public class AdHelperAppodeal
{
	private AdHelperAppodeal() { }

	public AdHelperAppodeal(final UserHomeActivity activity)
	{
	}

	public void show()
	{
	}
}
