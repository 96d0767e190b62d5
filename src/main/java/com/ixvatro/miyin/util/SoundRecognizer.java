/*
 * Wraps the speech library's RecognizerDialog for voice input. The constructor builds the dialog
 * once, and recognizer stores the caller's callback, selects the sms engine at 16 kHz and shows
 * the dialog. The dialog reports to the single listener resultCallback, which forwards results and
 * end events to whichever callback was passed most recently.
 */
package com.ixvatro.miyin.util;

import android.content.Context;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.util.ArrayList;

public class SoundRecognizer {
	
	private RecognizerDialog rDialog=null;
	private RecognizerCallback recognizerCallback=null;
	 private RecognizerDialogListener resultCallback=new RecognizerDialogListener() {
		
		@Override
		public void onEnd(SpeechError error) {
			// Every onEnd reaches recognizerFail, whatever error value it carries.
			if(recognizerCallback!=null){
				recognizerCallback.recognizerFail(error);
			}
		}
		
		@Override
		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
			if(recognizerCallback!=null){
				recognizerCallback.recognizerSuccess(results,isLast);
			}
		}
	};
	/**
	 * 构造方法
	 */
	public SoundRecognizer(Context context){
		rDialog = new RecognizerDialog(context,"appid=YOUR_APP_ID,usr=user@example.com,pwd=YOUR_PASSWORD");
	}
	
	/**
	 * 语音识别 场景：短信输入
	 */
	public void recognizer(RecognizerCallback recognizerCallback){
		// Replacing the stored callback redirects any later events from the shared listener to the
		// new caller.
		this.recognizerCallback=recognizerCallback;
		rDialog.setEngine("sms", null, null);
		rDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		rDialog.setListener(resultCallback);
		rDialog.show();
	}
	
	public static interface RecognizerCallback{
		public void recognizerSuccess(ArrayList<RecognizerResult> results,boolean isLast);
		public void recognizerFail(SpeechError error);
	}
}
