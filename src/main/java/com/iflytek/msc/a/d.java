/*
 * Reads carrier details from the platform TelephonyManager, which the constructor looks up once,
 * and sorts the SIM operator code into the four constants of a. Every getter returns null when
 * that service is unavailable.
 */
package com.iflytek.msc.a;

import android.content.Context;
import android.telephony.TelephonyManager;

// Telephony information: the carrier of the SIM and the operator codes
public class d {
	public enum a {
		China_Mobile, China_Unicom, China_Telecom, Other
	}

	private TelephonyManager telephonyManager;

	public d(Context context) {
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// operator name
	public String a() {
		return telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
	}

	// SIM operator code (MCC+MNC)
	public String b() {
		return telephonyManager == null ? null : telephonyManager.getSimOperator();
	}

	// network operator code
	public String c() {
		return telephonyManager == null ? null : telephonyManager.getNetworkOperator();
	}

	/**
	 * The SIM code from b() is compared with fixed strings. A null or unmatched code, including
	 * the case with no TelephonyManager, falls through to Other.
	 */
	public a d() {
		String op = b();
		if ("46000".equals(op) || "46002".equals(op) || "46007".equals(op))
			return a.China_Mobile;
		if ("46001".equals(op))
			return a.China_Unicom;
		if ("46003".equals(op))
			return a.China_Telecom;
		return a.Other;
	}
}
