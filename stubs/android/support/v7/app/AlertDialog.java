// Stand-in for the support-library class android.support.v7.app.AlertDialog,
// built over the Android framework (android.app.AlertDialog).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
	AlertDialog(Context context) {
		super(context);
	}

	/** A listener tells the buttons apart by its which argument (BUTTON_POSITIVE, BUTTON_NEGATIVE). */
	public static class Builder {
		private final Context context;
		private CharSequence message;
		private int titleRes;
		private View view;
		private int positiveTextRes;
		private DialogInterface.OnClickListener positiveListener;
		private int negativeTextRes;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
			this.positiveTextRes = textRes;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
			this.negativeTextRes = textRes;
			this.negativeListener = listener;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			this.cancelListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			// A zero id leaves the title, and below it a button, unset; the support library
			// resolves each id as soon as it is set, so a zero id fails there.
			if (titleRes != 0) {
				dialog.setTitle(titleRes);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveTextRes != 0) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextRes), positiveListener);
			}
			if (negativeTextRes != 0) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextRes), negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
