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

	/**
	 * Short names as the callers use them: b(CharSequence) message, a(int) title,
	 * a(OnClickListener) the positive (OK) button, b(OnClickListener) the negative (Cancel) button.
	 * A listener tells the buttons apart by its which argument (BUTTON_POSITIVE, BUTTON_NEGATIVE).
	 */
	public static class Builder {
		private final Context context;
		private CharSequence message;
		private int titleRes;
		private View view;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder b(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder a(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public Builder a(DialogInterface.OnClickListener listener) {
			this.positiveListener = listener;
			return this;
		}

		public Builder b(DialogInterface.OnClickListener listener) {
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
			if (titleRes != 0) {
				dialog.setTitle(titleRes);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveListener != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
			}
			if (negativeListener != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
