/*
 * Dialog button handler for the success dialog; its onClick is empty, so the button just closes
 * it.
 */
package com.dalritro.jordanvalley;

import android.content.DialogInterface;

public final class SuccessDismissListener implements DialogInterface.OnClickListener {
	public void onClick(final DialogInterface dialog, final int id) {
	}
}
