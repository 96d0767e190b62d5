/*
 * Row model for the local tb_contact table, together with that table's column names. Rows are
 * built from the native Contaction object or from a cursor over the table.
 * initContactDataFromSystemContacts fills the table once from the system's mobile numbers. The
 * query helpers return cursors ordered by sort_key.
 */
package com.ixvatro.miyin.bean;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.ixvatro.Contaction;
import com.ixvatro.miyin.helper.DBHelper;
import com.ixvatro.miyin.util.Log;

import java.io.Serializable;

/**
 * @des hold system contact attr
 */
public class ContactBean implements Serializable{
    private static final long serialVersionUID = 1L;
    private static final String TAG = "ContactBean";
    //contantAttr
    public final static int TYPE_COMMON_USER = 0;
    public final static int TYPE_MIYIN_USER = 1;
    public final static int TYPE_ONLY_NUMBER = 3;
  //tableAttr
    public final static String TABLE_NAME = "tb_contact";
    public final static String ID="_id";
    public final static String RAW_ID="raw_id";
    public final static String NAME="name";
    public final static String PHONE="phone";
    public final static String FIRST_LETTER="first_letter";
    public final static String SORT_KEY="sort_key";
    public final static String TYPE="type";
    
    public int id;
    public int raw_id;//	一个联系人对应着raw_contact表中的一条数据，若同一个人的多个电话号码，将出现在raw_contact表中的多条记录
    public String name;//用户姓名
    public String phone;//手机号
    public String first_letter;//姓名拼音首字母缩写 根据名字排序时使用
    public int type;
    public static ContactBean parseContactBean(Contaction contaction,int contactionId)
    {
		ContactBean contactBean = new ContactBean();
		contactBean.id = contactionId;
		//获取联系人对应的raw_id
		contactBean.raw_id = contaction.getPid(contactionId);
		//获取联系人姓名
		contactBean.name = Contaction.getCaption(contactionId);
		//获取联系人手机号
		contactBean.phone = Contaction.getPhoneNum(contactionId);
		// The type comes from Contaction.getUsed, which is looked up by phone number rather than
		// by contact id.
		contactBean.type = contaction.getUsed(contactBean.phone);
		return contactBean;
    }
	/**
	 * Strings that are empty or 5 characters or shorter come back unchanged. Otherwise the leading
	 * zeros of the first four characters are removed and the rest follows after a space; for
	 * example, "00861380000" becomes "+86 1380000".
	 */
	public static String formatPhoneNumber(String phoneNum){
		if(!TextUtils.isEmpty(phoneNum)&&phoneNum.length()>5){
			String prefixNumber = phoneNum.substring(0,4);
			String suffixNumber = phoneNum.substring(4);
			phoneNum = "+"+prefixNumber.replaceAll("\\b0+", "")+" "+suffixNumber;
		}
		return phoneNum;
	}
    /**
     * The cursor must point at a tb_contact row that has every column read here; sort_key is not
     * read.
     */
    public static ContactBean parseContactBean(Cursor cursor){
    	ContactBean contactBean = new ContactBean();
    	contactBean.id = cursor.getInt(cursor.getColumnIndex(ID));
    	contactBean.raw_id = cursor.getInt(cursor.getColumnIndex(RAW_ID));
    	contactBean.name = cursor.getString(cursor.getColumnIndex(NAME));
    	contactBean.phone = cursor.getString(cursor.getColumnIndex(PHONE));
    	contactBean.first_letter = cursor.getString(cursor.getColumnIndex(FIRST_LETTER));
    	contactBean.type = cursor.getInt(cursor.getColumnIndex(TYPE));
    	return contactBean;
    }
    @Override
    public String toString(){
    	return ID+":"+id+","+RAW_ID+":"+raw_id+","+NAME+":"+name+","+PHONE+":"+phone
    			+","+FIRST_LETTER+":"+first_letter+","+TYPE+":"+type;
    }

    
    /**
     * Fills tb_contact from system contacts only while the table is empty; any existing row makes
     * this return at once. It copies mobile-type phone rows whose number is longer than 7
     * characters, each inserted on its own with TYPE_COMMON_USER. first_letter and sort_key are
     * not written here.
     */
    public static void initContactDataFromSystemContacts(Context context){

		SQLiteDatabase sqLiteDB = DBHelper.getSqLiteDBInstance(context);
		Cursor c = sqLiteDB.rawQuery("select count(1) from tb_contact", null);
		if(c.moveToNext()){
			int count= c.getInt(0);
			c.close();
			if(count >0)
				return ;
		}
    	String []projection = new String[]{ContactsContract.Data._ID,ContactsContract.Data.RAW_CONTACT_ID,
                Phone.NUMBER,ContactsContract.Data.DISPLAY_NAME};
    	String selection = Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' AND "
    			+Phone.TYPE+"="+Phone.TYPE_MOBILE+" AND "+ "length("+Phone.NUMBER+") > 7 ";
    	ContentResolver contentResolver = context.getContentResolver();
    	Cursor cursor = contentResolver.query(Data.CONTENT_URI, projection, selection, null, null);
    	String sql = "INSERT INTO "+TABLE_NAME+"("+ID+","+RAW_ID+","+PHONE+","
    			+NAME+","+TYPE+") VALUES(?,?,?,?,?)";
    	
    	int count=0;
    	while(cursor.moveToNext()){
			sqLiteDB.execSQL(sql, new String[] {""+cursor.getInt(0),""+cursor.getInt(1),cursor.getString(2),cursor.getString(3),""+TYPE_COMMON_USER});
			// Because count is incremented after the test, rows 0, 20, 40 and so on are logged.
			if(count++%20==0)
			Log.d(TAG, cursor.getInt(0)+","+cursor.getInt(1)+","+cursor.getString(2)+","+cursor.getString(3));
		}
    	cursor.close();
    	
    }
    /**
     * 
     * @param phoneORfirstName 手机号或姓名首字母
     * @return 联系人列表
     */
    public static Cursor getContacts(String phoneORfirstName,Context context){
        SQLiteDatabase sqLiteDB = DBHelper.getSqLiteDBInstance(context);
    	String selection = SORT_KEY+" like ?";
    	// Matches any sort_key that contains the argument anywhere. A "%" or "_" in the argument
    	// acts as a LIKE wildcard.
    	return sqLiteDB.query(TABLE_NAME, null, selection,new String[] {"%"+phoneORfirstName+"%"}, null, null, SORT_KEY);
    }
    /**
     * @return 常用联系人列表
     */
    public static Cursor getFavoriteContacts(Context context){
    	SQLiteDatabase sqLiteDB = DBHelper.getSqLiteDBInstance(context);
    	// Only rows whose type equals TYPE_MIYIN_USER (1) are returned.
    	return sqLiteDB.query(TABLE_NAME, null, TYPE+"="+TYPE_MIYIN_USER,null, null, null, SORT_KEY);
    }
}
