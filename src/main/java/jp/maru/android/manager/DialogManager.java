/*
 * Shows a titled alert in one call, adding each button only when its label is non-null, so the
 * dialog may have zero, one or two buttons.
 */
package jp.maru.android.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {
	// タイトル・メッセージ・ボタンを指定してアラートを表示する
	public static void showAlertDialog(Context context, String title, String message,
			String positiveButton, DialogInterface.OnClickListener positiveListener,
			String negativeButton, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A label with a null listener still gives a button, which just closes the dialog when
		// tapped.
		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, positiveListener);
		}
		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton, negativeListener);
		}
		builder.show();
	}
}
