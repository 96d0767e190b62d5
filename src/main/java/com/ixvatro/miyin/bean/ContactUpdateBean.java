/*
 * Keeps a local table, tb_contact_update, that mirrors the device's contact name rows, phone rows
 * and SIM numbers by data row id and data_version. It compares that table with the live data and
 * queues change records through ContactSyncDataBean.addData, using codes 1 insert, 2 delete, 3
 * name changed and 4 phone changed. checkUpdate is the entry point: if sync data is already
 * pending it only runs ContactSyncDataBean.Sync, otherwise it runs updateContact, then
 * getSimContact, then Sync. The static isUpdating flag turns away a call made while it is set. SIM
 * rows get ids from SimPhoneId upward so each scan deletes only its own rows.
 */
package com.ixvatro.miyin.bean;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.helper.DBHelper;
import com.ixvatro.miyin.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ContactUpdateBean {
	private static final String TAG = "ContactUpdateBean";

	public static final String TABLE_NAME = "tb_contact_update";
	
	public static final int TYPE_NAME = 1;
	public static final int TYPE_PHONE = 2;
	
	public static final String ID = "_id";
	public static final String DATA_VERSION = "data_version";
	public static final String PHONE = "phone";
	public static final String TYPE = "type";
	public static final String RAW_ID = "raw_id";

	/**
	 * Ids at or above this mark SIM rows: getSimContact numbers new rows above it and deletes only
	 * these, while the delete pass in updateContact skips them.
	 */
	public static final int SimPhoneId = 50000;
	/**
	 * Checked and set by checkUpdate; while true, checkUpdate returns -1 at once.
	 */
	public static boolean isUpdating = false;
	
	public int id;
	public int rawid;
	public int type;
	public int dataVer;
	public String phone;
	/**
	 * Set by updateContact when the row's id is found in the system data; rows left false with ids
	 * below 50000 are treated as deleted.
	 */
	private boolean isExist = false;

	/**
	 * 查询联系人信息，进行更新联系人或者获取联系人信息操作
	 * @return -1 none update
	 */
	public static int checkUpdate(Context ctx,Handler handler) {
		int updateState = -1;
		Log.d(TAG,"start");
		if(isUpdating){
			Log.d(TAG,"isUpdating");
			return updateState;
		}else{
			isUpdating = true;
		}
		SQLiteDatabase db = DBHelper.getSqLiteDBInstance(ctx);
		boolean isSync = ContactSyncDataBean.isNeedSync(db);
		// With sync data already pending, its Sync result is returned without scanning contacts
		// again.
		if (isSync) {
			updateState = ContactSyncDataBean.Sync(db, handler);
			return updateState;
		}
		// Only logs; the scan below runs whether or not the preference says an update is due.
		if (!MiyinPreference.isNeedUpdateContact()) {
			Log.d(TAG,"no need update today");
		}
		// Takes every name row, plus phone rows whose number has at least 7 characters, so "12345"
		// is left out.
		String sWhere = "mimetype = 'vnd.android.cursor.item/name' OR (mimetype = 'vnd.android.cursor.item/phone_v2' AND length(data1) >= 7 )";
		// Each scan catches and logs its own exception, so a failed contact scan still lets the
		// SIM scan and Sync run.
		try {
			updateContact(ctx,db, sWhere,handler);
		} catch (Exception e) {
			Log.e(TAG, "checkUpdate updateContact fun error", e);
		}
		try {
			getSimContact(ctx, db);
		} catch (Exception e) {
			Log.e(TAG, "getSimContact fun error", e);
		}
		updateState = ContactSyncDataBean.Sync(db, handler);
		MiyinPreference.setHaveUpdateContact();
		Log.d(TAG,"end update state:"+updateState);
		return updateState;
	}

	/**
	 * 更新联系人信息
	 */
	private static void updateContact(Context ctx,SQLiteDatabase db, String sWhere,Handler handler) {
		Log.d(TAG, "start get location update info contact");
		
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
		int locCount = cursor.getCount();
		// Capacity locCount*4/3+1 holds all rows under the default 0.75 load factor without
		// rehashing, e.g. 30 rows give 41.
		HashMap<Integer, Integer> id_index = new HashMap<Integer, Integer>(locCount * 4 / 3 + 1);
		HashMap<String, String> phone_hash = new HashMap<String, String>(
				locCount);
		ContactUpdateBean[] loc = new ContactUpdateBean[locCount];
		int l_loop = 0;
		ContactUpdateBean cu = null;
		// Loads the stored snapshot: loc keeps rows in cursor order, id_index maps each data row
		// id to its slot in loc, and phone_hash holds numbers already known.
		while (cursor.moveToNext()) {
			cu = new ContactUpdateBean();
			cu.id = cursor.getInt(cursor.getColumnIndex(ID));
			cu.rawid = cursor.getInt(cursor.getColumnIndex(RAW_ID));
			cu.type = cursor.getInt(cursor.getColumnIndex(TYPE));
			cu.dataVer = cursor.getInt(cursor.getColumnIndex(DATA_VERSION));
			if (cu.type == TYPE_PHONE) {
				cu.phone = cursor.getString(cursor.getColumnIndex(PHONE));
				phone_hash.put(cu.phone, cu.phone);
			}
			loc[l_loop] = cu;
			id_index.put(cu.id, l_loop);
			l_loop++;
		}
		cursor.close();
		Log.d(TAG, "have get location update info size:"+loc.length);

		Log.d(TAG, "start get system contact ");
		String[] projection = new String[] { "_id", "raw_contact_id",
				"data_version", "mimetype", "display_name", "data1" };
		Cursor contactCursor = resolver
				.query(ContactsContract.Data.CONTENT_URI, projection, sWhere,
						null, null);
		// With no system rows the method returns before the delete pass, so no stored row is
		// reported as deleted.
		if (contactCursor.getCount() == 0) {
			contactCursor.close();
			Log.w(TAG, "not system contact ");
			return;
		}
		int newCount = 0;
		int nameCount = 0;
		int phoneCount = 0;
		int deleteCount = 0;
		int maxCount = 0;
		Log.d(TAG, "finding need update contact info, system contact size:"+contactCursor.getCount());
		String sql = "";
		int id;
		String phone;
		String name;
		String str;
		int type;
		int rawid;
		int dataVer;
		StringBuffer deleteIdStr = new StringBuffer();
		boolean isNeedUpdateName = false;
		// When Contaction.isNeedUpdateName() returns 1, name rows whose version has not changed
		// still re-queue name changes below.
		if (Contaction.isNeedUpdateName() == 1) {
			isNeedUpdateName = true;
		}
		Log.w(TAG, "isNeedUpdateName:" + isNeedUpdateName);
		while (contactCursor.moveToNext()) {
			maxCount++;

			id = contactCursor.getInt(contactCursor.getColumnIndex("_id"));
			rawid = contactCursor
					.getInt(contactCursor.getColumnIndex("raw_contact_id"));
			dataVer = contactCursor.getInt(contactCursor
					.getColumnIndex("data_version"));
			Integer _index = id_index.get(id);
			// An id not stored yet is a new row; only a phone row whose number is not already
			// known queues an insert (code 1), so a shared number is reported once, and name rows
			// are stored with an empty phone without being reported.
			if (_index == null) {
				str = contactCursor.getString(contactCursor
						.getColumnIndex("mimetype"));

				type = str.equals("vnd.android.cursor.item/phone_v2") ? TYPE_PHONE: TYPE_NAME;

				phone = "";
				if (type == TYPE_PHONE) {
					phone = contactCursor.getString(contactCursor
							.getColumnIndex("data1"));
					if (!phone_hash.containsKey(phone)) {
						phone_hash.put(phone, phone);
						newCount++;
						name = contactCursor.getString(contactCursor
								.getColumnIndex("display_name"));
						// 1: insert
						ContactSyncDataBean.addData(ctx, db,id, rawid,name,phone,1);
					}
				}
				// Every new row is stored whether reported or not; an insert failure is logged and
				// the scan goes on.
				try {
					sql = "insert into tb_contact_update(_id,raw_id,type,phone,data_version) VALUES(?,?,?,?,?)";
					db.execSQL(sql, new Object[] { id, rawid, type, phone, dataVer });
				} catch (Exception e) {
					Log.e(TAG, "new contact error", e);
				}
			} else {
				cu = loc[_index];
				cu.isExist = true;
				// A higher system data_version means the row changed, e.g. stored 3 and system 5:
				// a name row queues code 3 for each of the contact's phones, a phone row queues
				// code 4 and stores the new number, then the stored version becomes 5.
				if (dataVer > cu.dataVer) {
					if (cu.type == TYPE_NAME) {
						name = contactCursor.getString(contactCursor
								.getColumnIndex("display_name"));
						nameCount += updateContactName(db,ctx, rawid, name);
					} else {
						phoneCount++;
						name = contactCursor.getString(contactCursor
								.getColumnIndex("display_name"));
						phone = contactCursor.getString(contactCursor
								.getColumnIndex("data1"));
						// 4: phone changed
						ContactSyncDataBean.addData(ctx, db, id, rawid, name,phone,4);
						db.execSQL("update " + TABLE_NAME + " set " + PHONE + "=? where " + ID + "=?", new Object[] { phone, id });
					}
					sql = "update " + TABLE_NAME + " set " + DATA_VERSION + "="
							+ dataVer + " where " + ID + "=" + id;
					db.execSQL(sql);
				}else if(isNeedUpdateName&&cu.type == TYPE_NAME){
					name = contactCursor.getString(contactCursor
							.getColumnIndex("display_name"));
					Log.w(TAG, "isNeedUpdateName:" + name);
					nameCount += updateContactName(db, ctx, rawid, name);
				}
			}
		}
		contactCursor.close();
		Log.d(TAG, "finding contact info end,  size:"+maxCount);

		// Stored rows not seen in this scan with ids below 50000 are queued as deleted (code 2)
		// and their ids gathered as ",12,15"; dropping the leading comma gives "12,15" for the IN
		// clause.
		int l = loc.length - 1;
		for (; l >= 0; l--) {
			if (!loc[l].isExist && loc[l].id < 50000) {
				deleteCount++;
				deleteIdStr.append("," + loc[l].id);
				cu = loc[l];
				// 2: delete
				ContactSyncDataBean.addData(ctx, db, cu.id,cu.rawid, "", "",2);
			}
		}
		if (deleteIdStr.length() > 0) {
			deleteIdStr.deleteCharAt(0);
			String ids = deleteIdStr.toString();
			int delCount = db.delete(TABLE_NAME, ID + " in("
					+ deleteIdStr.toString() + ")", null);
			Log.d(TAG, "delete ids:" + ids+",count:"+delCount);
		}
		Log.d(TAG, "Contact,newCount:" + newCount + ",modifyNameCount:" + nameCount
				+ ",modifyPhoneCount:" + phoneCount + ",deleteCount:" + deleteCount);
	}

	/**
	 * Queues a name-change record (code 3) for each phone row of at least 7 characters under the
	 * raw contact and returns how many were queued; a contact with no such phone gives 0.
	 */
	private static int updateContactName(SQLiteDatabase db,Context ctx, int rawid, String name) {
		int count = 0;
		String where = "mimetype = 'vnd.android.cursor.item/phone_v2' AND length(data1) >= 7 AND raw_contact_id="
				+ rawid;
		String[] projection = new String[] { "_id", "data1" };
		Cursor _cursor = ctx.getContentResolver()
				.query(ContactsContract.Data.CONTENT_URI, projection, where,
						null, null);
		int _id;
		String phone;
		while (_cursor.moveToNext()) {
			count++;
			_id = _cursor.getInt(_cursor.getColumnIndex("_id"));
			phone = _cursor.getString(_cursor.getColumnIndex("data1"));
			// 3: name changed
			ContactSyncDataBean.addData(ctx, db, _id, rawid,name,phone,3);
		}
		_cursor.close();
		return count;
	}
	
	/**
	 * 更新Sim卡联系人信息
	 */
	public static void getSimContact(Context ctx,SQLiteDatabase db){
		Uri uri = Uri.parse("content://icc/adn");
		ContentResolver cr= ctx.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		if(cursor==null||cursor.getCount()==0){
			if(cursor!=null){
				cursor.close();
			}
			uri = Uri.parse("content://sim/adn");
			cursor = cr.query(uri, null, null, null, null);
		}
		// New SIM ids start above the larger of SimPhoneId and the highest stored phone id, e.g.
		// 50007 stored gives 50008 next.
		int max = SimPhoneId;
		int newCount = 0;
		int deleteCount = 0;
		if(cursor!=null&&cursor.getCount()>0){
			Cursor idCursor = db.rawQuery("select max(_id) from "+TABLE_NAME+" where type="+TYPE_PHONE, null);
			if(idCursor.moveToNext()){
				int theMax = idCursor.getInt(0);
				if(theMax>max){
					max = theMax;
				}
			}
			idCursor.close();
			Cursor thisCursor = db.rawQuery("select * from "+TABLE_NAME+" where type="+TYPE_PHONE, null);
			int phoneCount = thisCursor.getCount();
			String phone;
			Integer theid;
			// phone_hash maps every stored phone number, system or SIM, to its row id;
			// simPhone_hash records the numbers now on the SIM.
			HashMap<String,Integer> phone_hash = new HashMap<String,Integer>(phoneCount);
			HashMap<String,Integer> simPhone_hash = new HashMap<String,Integer>(phoneCount);
			String name;
			while(thisCursor.moveToNext()){
				phone = thisCursor.getString(thisCursor.getColumnIndex(PHONE));
				theid = thisCursor.getInt(thisCursor.getColumnIndex(ID));
				phone_hash.put(phone, theid);
			}
			thisCursor.close();
			while(cursor.moveToNext()){
				phone = cursor.getString(cursor.getColumnIndex("number"));
				simPhone_hash.put(phone, 0);
				// A SIM number not stored under any phone row is queued as an insert and stored
				// with the new id as both _id and raw_id, version 0.
				if(!phone_hash.containsKey(phone)){
					max++;
					newCount++;
					name = cursor.getString(cursor.getColumnIndex("name"));
					ContactSyncDataBean.addData(ctx, db, max, max, name, phone, 1);
					db.execSQL("insert into "+TABLE_NAME+"(_id,raw_id,type,phone,data_version) VALUES(?,?,?,?,0)",
							new Object[] { max, max, TYPE_PHONE, phone });
				}
			}
			
			Set<String> phoneSet = phone_hash.keySet();
			StringBuilder deleteStr = new StringBuilder();
			Iterator<String> it = phoneSet.iterator();
			while(it.hasNext()){
				phone = it.next();
				theid = phone_hash.get(phone);
				// Only SIM rows whose number has left the SIM are queued as deleted; system rows
				// are handled by updateContact.
				if(theid>=SimPhoneId&&!simPhone_hash.containsKey(phone)){
					deleteStr.append(","+theid);
					deleteCount++;
					ContactSyncDataBean.addData(ctx, db, theid, theid, "", "",2);
				}
			}
			Log.w("ContactUpdateBean", "delete phone:"+deleteStr.toString());
			if(deleteCount>0){
				deleteStr.deleteCharAt(0);
				String ids = deleteStr.toString();
				// deleteCount now takes the number of rows the delete removed.
				deleteCount = db.delete(TABLE_NAME, ID + " in("
						+ deleteStr.toString() + ")", null);
				Log.d(TAG, "delete ids:" + ids+",count:"+deleteCount);
			}
			cursor.close();
		}else if(cursor!=null){
			cursor.close();
		}
		Log.d(TAG, "Sim Contact,newCount:" + newCount + ",deleteCount:" + deleteCount);
	}
	
}
