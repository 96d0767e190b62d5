// Stand-in for the iFlytek speech SDK's RecognizerResult (the vendor SDK is not available here).
package com.iflytek.speech;

public class RecognizerResult {
	public String text;
}
