// Stand-in for the iFlytek speech SDK's SpeechConfig (the vendor SDK is not available here).
package com.iflytek.speech;

public class SpeechConfig {
	public enum RATE {
		rate16k
	}
}
