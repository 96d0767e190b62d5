// Stand-in for the iFlytek speech SDK's SpeechError (the vendor SDK is not available here).
package com.iflytek.speech;

public class SpeechError extends Exception {
	public SpeechError(String description) {
		super(description);
	}
}
