/*
 * Opens the system chooser to send an email with recipients, a subject, body text and an
 * attachment URI. The stored prefix is put in front of the subject.
 */
package com.galrevex.common.network;

import android.content.*;
import android.net.*;

import com.galrevex.common.*;

public class EmailHandler {
	static String emailPrefix;

	public static void setEmailPrefix(String prefix) { emailPrefix = prefix; }

	public static void email_Label_To_Subject_Text_AttachmentUri(String label, String[] to, String subject, String text, Uri attachment) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, to)
				.putExtra(Intent.EXTRA_SUBJECT, emailPrefix + subject).putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_STREAM, attachment);
		// The chooser's title is the label, and it is started from Globals.activity, so that
		// activity must already be set.
		Globals.activity.startActivity(Intent.createChooser(send, label));
	}
}
