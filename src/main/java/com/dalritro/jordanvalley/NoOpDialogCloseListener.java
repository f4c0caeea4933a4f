package com.dalritro.jordanvalley;

import android.content.DialogInterface;

/**
 * Dialog button listener with an empty body, for buttons that need a listener but no action of
 * their own.
 */
public final class NoOpDialogCloseListener implements DialogInterface.OnClickListener
{

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// do nothing
	}

}
