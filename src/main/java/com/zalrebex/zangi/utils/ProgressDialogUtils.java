/*
 * Keeps at most one ProgressDialog for the whole app in a static field. Showing a new dialog first
 * dismisses the previous one, and dismissal only acts while a dialog is visible.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.zalrebex.zangi.ZangiEngine;

public class ProgressDialogUtils {
	private static ProgressDialog progressDialog = null;

	public static void dismissProgressDialog() {
		
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Shows a dialog that cannot be cancelled and has no cancel listener.
	 */
	public static void showProgressDialog(Activity act, CharSequence title, CharSequence message, boolean isIndeterminate) {
		showProgressDialogCancelable(act, title, message, isIndeterminate, false, null);
	}

	public static void showProgressDialogCancelable(Activity act, CharSequence title, CharSequence message, boolean isIndeterminate, boolean cancelable, DialogInterface.OnCancelListener cancellistener) {
		// Nothing is shown for a null or finishing activity or while the engine suppresses
		// dialogs, and in that case any earlier dialog stays as it was.
		if(act != null && !act.isFinishing() && !ZangiEngine.getInstance().shouldSuppressDialogs()) {
			dismissProgressDialog();
			progressDialog = ProgressDialog.show(act, title, message, isIndeterminate, cancelable, cancellistener);
		}
	}
}
