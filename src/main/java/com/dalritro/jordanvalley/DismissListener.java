/*
 * Dialog button handler with an empty onClick, so clicking only closes the dialog.
 */
package com.dalritro.jordanvalley;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
	public void onClick(final DialogInterface dialog, final int id) {
	}
}
