/*
 * Stages contacts in tb_contact_sync_data and pushes them to the native layer. addData turns each
 * number into a zero-padded country code followed by the national number and inserts it. Sync asks
 * Contaction to start a sync; only when that returns 1 does it read every staged row on a
 * background thread, send each row through setAddressbookChanges, and finally post message 10 to
 * the handler. clearSyncData empties the table.
 */
package com.ixvatro.miyin.bean;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.util.Log;

/**
 * @des holds contact data waiting to be synced
 */
public class ContactSyncDataBean {
	
	private static final String TAG = "ContactSyncDataBean"; 
	static String[] countryCodes = null;
	public final static String TABLE_NAME = "tb_contact_sync_data";
    public final static String ID="_id";
    public final static String RAW_ID="raw_id";
    public final static String Name="name";
    public final static String Phone="phone";
    public final static String TYPE="type";
    /**
     * Returns true when the table holds at least one row.
     */
    public static boolean isNeedSync(SQLiteDatabase sqLiteDB){
    	Cursor cursor = sqLiteDB.rawQuery("select count(1) from "+TABLE_NAME, null);
    	cursor.moveToNext();
    	int count =cursor.getInt(0);
    	cursor.close();
    	if(count>0)return true;
    	return false;
    }
    public static void addData(Context context,SQLiteDatabase sqLiteDB,int id,int raw_id,String name,String phoneNumber,int type){
    	// Numbers with type 2 are stored as given. Any other number is dropped when
    	// getCountryCodeAndPhone returns null or an array whose length is not 2.
    	if(type!=2){//type为2时号码原样保存，否则补全国家代码
    		String[] countryCodeAndPhone = getCountryCodeAndPhone(phoneNumber, context);
    		if(countryCodeAndPhone!=null){
    			if(countryCodeAndPhone.length!=2){
    	    		//联系人添加格式有问题
    	    		return ;
    	    	}else{
    	    		phoneNumber = countryCodeAndPhone[0]+countryCodeAndPhone[1];
    	    	}
    		}else{
    			return ;
    		}
    		
    	}
    	
    	String sql = "insert into "+TABLE_NAME+"("+ID+","+RAW_ID+","+Name+","+Phone+","+TYPE+") values(?,?,?,?,?)";
    	// Any exception from the insert is swallowed, so that contact is simply not staged.
    	try{
    		sqLiteDB.execSQL(sql, new Object[]{id,raw_id,name,phoneNumber,type});
    	}catch(Exception ex){
    		
    	}
    	
    }
    
    public static int Sync(final SQLiteDatabase sqLiteDB,final Handler handler){
    	// The background push starts only when the result is 1; the result is returned so the
    	// caller can handle other values.
    	final int result = Contaction.contactionRequestSyncStart();
		if(result == 1){
			new Thread(){
				@Override
				public void run(){
					Cursor cursor = sqLiteDB.query(TABLE_NAME, new String[]{ID,RAW_ID,Name,Phone,TYPE}, null, null, null, null, null);
					Log.w(TAG, "start contactionRequestSyncStart, size:"+cursor.getCount());
					int count = cursor.getCount() ;
					while(cursor.moveToNext()){
						String name = cursor.getString(cursor.getColumnIndex(Name));
						String phone = cursor.getString(cursor.getColumnIndex(Phone));
						// Rows whose name or phone is longer than 25 characters are skipped and
						// never sent.
						if(name.length()>25||phone.length()>25){
							continue;
						}
						int id = cursor.getInt(cursor.getColumnIndex(ID));
						int raw_id = cursor.getInt(cursor.getColumnIndex(RAW_ID));
						int type = cursor.getInt(cursor.getColumnIndex(TYPE));
						// count holds the total row count, so per-row logging happens only when
						// the table has fewer than 10 rows.
						if(count< 10){
							Log.d(TAG, "Sync,name:"+name+",phone:"+phone+",id:"+id+",type:"+type);
						}
						Contaction.setAddressbookChanges(phone, name, raw_id, id, type);
						
					}
					cursor.close();
					// Message 10 is sent once, after every row has been processed and the cursor
					// closed.
					handler.obtainMessage(10).sendToTarget();//done
				}
			}.start();
		}
		return result;
    }
    public static void clearSyncData(SQLiteDatabase sqLiteDB){
    	sqLiteDB.delete(TABLE_NAME, null, null);
    }
    /**
     * A number starting with "+" is matched against the countryCode array using prefixes of 2 to 5
     * characters, and the shortest match wins. For example, if the array holds "+86", then
     * "+8613800" gives "86" and "13800". Numbers without "+" use the stored user country, and no
     * match or no stored country gives null.
     */
    public static String[] getCountryCodeAndPhone(String phoneNumber,Context context){
    	String[] data = new String[2];
    	if(phoneNumber.startsWith("+")){   //号码带国家代码
    		if(countryCodes==null){
    			countryCodes = context.getResources().getStringArray(R.array.countryCode);
    		}
    		String countryCode = null;
    		for(int i=2;i<6;i++){
    			// A "+" number shorter than the prefix being tried makes substring throw
    			// StringIndexOutOfBoundsException.
    			String tempCode = phoneNumber.substring(0, i);
    			for(int x=countryCodes.length-1;x>=0;x--){
    				if(countryCodes[x].equals(tempCode)){
    					countryCode = tempCode;
    					break;
    				}
    			}
    			if(countryCode!=null){
    				data[1] = phoneNumber.substring(countryCode.length()); 
    				data[0] = countryCode.substring(1);
    				break;
    			}
    		}
    	}else{//号码不带+时使用用户所在国家代码
    		data[0] = MiyinPreference.getUserCountry();
    		data[1] = phoneNumber;
    	}
    	if(data[0]==null){
    		return null;
    	}
    	// The country code is left-padded with zeros to four digits; for example, "86" becomes
    	// "0086". Codes of four or more digits stay unchanged.
    	data[0] = ("0000"+data[0]).substring(data[0].length());
    	return data;
    }
}
