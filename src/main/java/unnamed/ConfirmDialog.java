/*
 * Shows a two-button alert and passes the answer to a subclass's onConfirm or onCancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.x.webshuttl.R;

/** An OK / Cancel question. */
public abstract class ConfirmDialog {
	public Context context;

	public ConfirmDialog(Context context) {
		this.context = context;
	}

	public abstract void onConfirm();

	public abstract void onCancel();

	/**
	 * The Cancel button and dismissing the dialog without a button both end in onCancel.
	 */
	public void show(String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onConfirm();
					}
				})
				.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Qualified with ConfirmDialog.this, because inside this listener a plain
						// onCancel would call the listener's own method again.
						ConfirmDialog.this.onCancel();
					}
				})
				.show();
	}
}
