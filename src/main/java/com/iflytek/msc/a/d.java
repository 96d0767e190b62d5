package com.iflytek.msc.a;

import android.content.Context;
import android.telephony.TelephonyManager;

// Telephony information: the carrier of the SIM and the operator codes
public class d {
	public enum a {
		China_Mobile, China_Unicom, China_Telecom, Other
	}

	private TelephonyManager e;

	public d(Context context) {
		e = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// operator name
	public String a() {
		return e == null ? null : e.getNetworkOperatorName();
	}

	// SIM operator code (MCC+MNC)
	public String b() {
		return e == null ? null : e.getSimOperator();
	}

	// network operator code
	public String c() {
		return e == null ? null : e.getNetworkOperator();
	}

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
