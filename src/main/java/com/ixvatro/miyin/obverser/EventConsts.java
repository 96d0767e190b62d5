/*
 * Category codes, 0x3e8 to 0x3ea, that match CallbackEvents to CallbackListeners in
 * ObserverManager.
 */
package com.ixvatro.miyin.obverser;

public class EventConsts {
	/** have network */
	public static final int HAS_NETWORK = 0x3e8;
	public static final int SMS_RECEIVED = 0x3e9;
	public static final int PHONE_RINGING_STATE = 0x3ea;
}
