/*
 * A dialog that cannot be cancelled, with three buttons that forward to one listener. Agree and
 * refuse dismiss the dialog before calling back, while opening the protocol leaves it showing.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.brimevik.camera.didipaike.R;

/**
 * Shown on the first start: the user opens the agreement, agrees, or refuses. It cannot be cancelled any other way.
 */
public class FirstOpenDialog extends Dialog {
	private final FirstOpenDialogListener listener;

	public FirstOpenDialog(Context context, FirstOpenDialogListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.dialog_first_open);
		// With both switches off, back and outside touches do nothing; only the three buttons
		// close the dialog.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		findViewById(R.id.first_open_protocol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays up, so the user comes back to it after reading.
				FirstOpenDialog.this.listener.onOpenProtocol();
			}
		});
		findViewById(R.id.first_open_agree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the callback runs, so the callback already sees the dialog
				// closed.
				dismiss();
				FirstOpenDialog.this.listener.onAgree();
			}
		});
		findViewById(R.id.first_open_refuse).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				FirstOpenDialog.this.listener.onRefuse();
			}
		});
	}

	public void showDialog() {
		show();
	}

	public interface FirstOpenDialogListener {
		void onOpenProtocol();

		void onAgree();

		void onRefuse();
	}
}
