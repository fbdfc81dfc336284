/*
 * An alert that shows the error text with an OK button that only dismisses it. The alert is shown
 * as soon as it is constructed.
 */
package com.galrevex.common.network;

import android.app.*;
import android.content.*;

public class NetworkDialog extends AlertDialog {
	public NetworkDialog(Context context, String error) {
		super(context);
		setMessage(error);
		setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
		show();
	}
}
