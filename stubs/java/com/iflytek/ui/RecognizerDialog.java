// Stand-in for the iFlytek speech SDK's RecognizerDialog: the speech service can't be had here, so the dialog says so and ends with that SpeechError.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;

public class RecognizerDialog extends Dialog {
	private final SpeechError error = new SpeechError("语音识别不可用 (speech recognition is unavailable)");
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String initParams) {
		super(context);
		TextView text = new TextView(context);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(error.getMessage());
		setContentView(text);
		setCanceledOnTouchOutside(true);
		// Any dismissal ends with onEnd(error) and onResults is never called, unlike the iFlytek
		// dialog, which returns recognized text through it.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null) {
					listener.onEnd(error);
				}
			}
		});
	}

	// engine and sample rate configure the recognition service, which is not here
	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}
}
