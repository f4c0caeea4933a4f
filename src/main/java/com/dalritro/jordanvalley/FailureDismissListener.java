/*
 * Dialog button handler for the failure dialog; its onClick is empty, so the button just closes
 * it.
 */
package com.dalritro.jordanvalley;

import android.content.DialogInterface;

public final class FailureDismissListener implements DialogInterface.OnClickListener {
	public void onClick(final DialogInterface dialog, final int id) {
	}
}
