package com.iflytek.msc.a;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class a {
	public enum b {
		wifi, cmwap, ctwap, uniwap, cmnet, uninet, ctnet
	}

	private Context a_3;
	private d.a b_3;
	private String c;
	private String d_2;
	private String e;
	/**
	 * b() queries only h, so only the preferred row is read.
	 */
	private static final Uri h = Uri.parse("content://telephony/carriers/preferapn");
	private static final Uri g = Uri.parse("content://telephony/carriers");
	private List<Map<String, String>> f;

	// APN settings read from the telephony provider
	public class a_2 {
		private String b;
		private String c;
		private int d;
		private String e;
		private String f;
		private String g;
		private String h;
		private String i;

		public a_2(String name, String apn, int id, String proxy, String port, String u, String password,
				String mmsc) {
			super();
			this.b = name;
			this.c = apn;
			this.d = id;
			this.e = proxy;
			this.f = port;
			this.g = u;
			this.h = password;
			this.i = mmsc;
		}

		public a_2() {
			// Defaults: id -1 and every string null.
			this(null, null, -1, null, null, null, null, null);
		}

		public String a() {
			return c;
		}

		public void a(int id) {
			this.d = id;
		}

		public void a(String name) {
			this.b = name;
		}

		public String b() {
			return g;
		}

		public void b(String apn) {
			this.c = apn;
		}

		public void c(String proxy) {
			this.e = proxy;
		}

		public void d(String port) {
			this.f = port;
		}

		public void e(String u) {
			this.g = u;
		}

		public void f(String password) {
			this.h = password;
		}
	}

	public a(Context context) {
		this.a_3 = context;
		d telephonyInfo = new d(this.a_3);
		b_3 = telephonyInfo.d();
		c = telephonyInfo.b();
		d_2 = telephonyInfo.c();
		e = telephonyInfo.a();
		this.f = new ArrayList<Map<String, String>>();
	}

	// Network type from the operator and the preferred APN; wifi when none matches
	public b a() {
		try {
			a_2 config = b();
			if (config != null) {
				String apn = config.a();
				String user = config.b();
				switch (b_3) {
				case China_Mobile:
					return apn.startsWith("cmwap") ? b.cmwap : b.cmnet;
				case China_Unicom:
					return (apn.startsWith("uniwap") || apn.startsWith("3gwap") || apn.startsWith("cmwap")) ? b.uniwap
							: b.uninet;
				case China_Telecom:
					// Only this case also checks the user name, and a null user is allowed.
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
	 * absent from the cursor keep the a_2 defaults.
	 */
	public a_2 b() {
		ContentResolver resolver = a_3.getContentResolver();
		Cursor cursor = resolver.query(h, null, null, null, null);
		a_2 config = null;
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
				config = new a_2();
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
			if (cursor != null)
				cursor.close();
		}
		return config;
	}
}
