/*
 * Classifies the current connection into one of the seven kinds in enum b by reading the preferred
 * APN row from the Android telephony content provider and matching its apn and user strings
 * against prefixes chosen by the carrier value. The constructor reads that carrier value once from
 * a d built over the context. a() calls b(), which queries the provider, copies the first row into
 * an ApnSettings and closes the cursor, then a() picks the kind. Any exception, a null result from
 * b(), or a carrier outside the three handled cases gives wifi.
 */
package com.iflytek.msc.a;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a {
	/**
	 * The kinds a() can return; wifi is also the fallback for every unmatched or failing case.
	 */
	public enum b {
		wifi, cmwap, ctwap, uniwap, cmnet, uninet, ctnet
	}

	private Context context;
	/**
	 * Set only in the constructor, so a() switches on the value read at construction time.
	 */
	private d.a carrier;
	private String simOperator;
	private String networkOperator;
	private String operatorName;
	/**
	 * b() queries only PREFERRED_APN_URI, so only the preferred row is read.
	 */
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private static final Uri CARRIERS_URI = Uri.parse("content://telephony/carriers");
	private List<Map<String, String>> f;

	// APN settings read from the telephony provider
	public class ApnSettings {
		private String name;
		private String apn;
		private int id;
		private String proxy;
		private String port;
		private String user;
		private String password;
		private String mmsc;

		public ApnSettings(String name, String apn, int id, String proxy, String port, String user, String password,
				String mmsc) {
			super();
			this.name = name;
			this.apn = apn;
			this.id = id;
			this.proxy = proxy;
			this.port = port;
			this.user = user;
			this.password = password;
			this.mmsc = mmsc;
		}

		/**
		 * The id of -1 and the null strings stay in place for any column b() does not find in the
		 * cursor.
		 */
		public ApnSettings() {
			this(null, null, -1, null, null, null, null, null);
		}

		public String a() {
			return apn;
		}

		/**
		 * Setters share the names a to f by overloading: a(int) sets id and a(String) sets name,
		 * so the argument type picks the field.
		 */
		public void a(int id) {
			this.id = id;
		}

		public void a(String name) {
			this.name = name;
		}

		public String b() {
			return user;
		}

		public void b(String apn) {
			this.apn = apn;
		}

		public void c(String proxy) {
			this.proxy = proxy;
		}

		public void d(String port) {
			this.port = port;
		}

		public void e(String user) {
			this.user = user;
		}

		public void f(String password) {
			this.password = password;
		}
	}

	public a(Context context) {
		this.context = context;
		d telephonyInfo = new d(this.context);
		carrier = telephonyInfo.d();
		simOperator = telephonyInfo.b();
		networkOperator = telephonyInfo.c();
		operatorName = telephonyInfo.a();
		this.f = new ArrayList<Map<String, String>>();
	}

	// Network type from the operator and the preferred APN; wifi when none matches
	public b a() {
		// The try also wraps the provider query in b(), so a query that throws ends in wifi as
		// well.
		try {
			ApnSettings config = b();
			if (config != null) {
				String apn = config.a();
				String user = config.b();
				// A null carrier throws here; the exception is caught below and the result is
				// wifi.
				switch (carrier) {
				case China_Mobile:
					return apn.startsWith("cmwap") ? b.cmwap : b.cmnet;
				case China_Unicom:
					// Prefix matches only: under China_Unicom an apn of "3gwap" gives uniwap and
					// "3gnet" gives uninet; a "cmwap" prefix also counts as uniwap here.
					return (apn.startsWith("uniwap") || apn.startsWith("3gwap") || apn.startsWith("cmwap")) ? b.uniwap
							: b.uninet;
				case China_Telecom:
					// user is null-checked but apn is not; a null apn throws, is caught below, and
					// yields wifi.
					return (apn.startsWith("ctwap") || (user != null && user.startsWith("ctwap"))) ? b.ctwap
							: b.ctnet;
				default:
					break;
				}
			}
		} catch (Exception e) {
			System.out.print("");
		}
		return b.wifi;
	}

	/**
	 * Reads only the first row. Returns null when the query gives no cursor or no rows. Columns
	 * absent from the cursor keep the ApnSettings defaults.
	 */
	public ApnSettings b() {
		ContentResolver resolver = context.getContentResolver();
		// The query may return null, which the check below turns into a null result.
		Cursor cursor = resolver.query(PREFERRED_APN_URI, null, null, null, null);
		ApnSettings config = null;
		try {
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				int id_index = cursor.getColumnIndex("_id");
				int name_index = cursor.getColumnIndex("name");
				int apn_index = cursor.getColumnIndex("apn");
				int proxy_index = cursor.getColumnIndex("proxy");
				int port_index = cursor.getColumnIndex("port");
				int user_index = cursor.getColumnIndex("user");
				int password_index = cursor.getColumnIndex("password");
				config = new ApnSettings();
				// The id is read with getShort and widened to int by the setter.
				if (id_index != -1)
					config.a(cursor.getShort(id_index));
				if (name_index != -1)
					config.a(cursor.getString(name_index));
				if (apn_index != -1) {
					config.b(cursor.getString(apn_index));
				}
				if (proxy_index != -1) {
					config.c(cursor.getString(proxy_index));
				}
				if (port_index != -1) {
					config.d(cursor.getString(port_index));
				}
				if (user_index != -1) {
					config.e(cursor.getString(user_index));
				}
				if (password_index != -1) {
					config.f(cursor.getString(password_index));
				}
			}
		} finally {
			// Runs even if a getter throws; that exception still reaches the caller, where a()
			// catches it.
			if (cursor != null)
				cursor.close();
		}
		return config;
	}
}
