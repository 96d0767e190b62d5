/*
 * Edits one profile field (nickname or signature) or the local lock password on a single screen,
 * chosen by the int "type" extra that startMe puts in the Intent with a string under TAG. onCreate
 * reads both extras, and initData picks which edit box and labels to show. The save button reaches
 * onViewClick, which routes to changeNickName, changeSignature or setPassword. Nickname and
 * signature changes go out through Setting, and the screen waits for excute(CMD_MODIFY_USER_INFO)
 * before finishing with RESULT_OK. The password flow is a small state machine kept in
 * setPasswordStep, firstStepPasswork, oldPassword and type.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;

public class SettingInfoActivity extends BaseActivity implements ICallBackListener {
    
    private static final String TYPE = "type";
    /**
     * CHANGE_SAFE first asks for the old password; once that matches, type is switched to
     * SETTING_TYPE_SAFE and the set-twice flow takes over.
     */
    public static final int CHANGE_SAFE = 3;
    
    public static final int SETTING_TYPE_SIGNATURE = 0;
    public static final int SETTING_TYPE_NICK = 1;
    public static final int SETTING_TYPE_SAFE = 2;
    
    private final int passwordMinLength = 6;
    private final int passwordMaxLength = 16;
    /**
     * Is 0 while waiting for the first entry of a new password and 1 while waiting for the
     * confirming entry.
     */
    private int setPasswordStep = 0;
    private String firstStepPasswork = null;
    private String oldPassword = null;
    private int type = -1;
    private String param = null;
    private TextView infoText = null;
    
    private TextView title = null;
    private Button saveButton = null;
    private EditText edit = null;
    private Setting mSetting = null;
    public static final String TAG = "SettinInfoActivity";
    
    private String editStr = null;
    private Toast toast = null;

    /**
     * startType should be one of the four type constants. For nickname and signature, param is the
     * current value shown in the edit box; for the set-password flow it is handed back unchanged
     * in the RESULT_OK intent.
     */
    public static void startMe(BaseActivity activity, int startType, String param, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra(TYPE, startType);
        intent.putExtra(TAG, param);
        activity.simpleStartActivityForResult(SettingInfoActivity.class, requestCode, intent);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Skin.getLayout("setting_safeinfo_layout"));
        Intent intent = getIntent();
        // type must be one of the four constants, because initData uses edit after its switch and
        // only those cases assign it.
        type = intent.getExtras().getInt(TYPE);
        param = intent.getExtras().getString(TAG);
        mSetting = Setting.getInstance(this);
        title = (TextView)findViewById(Skin.getViewId("setting_safe_title"));
        saveButton = (Button)findViewById(Skin.getViewId("setting_safe_save_button"));
        saveButton.setOnClickListener(mOnClickListener);
		
        initData();
    }

    @Override
    protected void initData() {
        switch(type) {
            case SETTING_TYPE_SIGNATURE:
                title.setText(getString(R.string.preference_signature,
                        param));
                edit = (EditText)findViewById(Skin.getViewId("normal_edit"));
                edit.setVisibility(View.VISIBLE);
                edit.setText(param);              
                break;
            case SETTING_TYPE_NICK:
                title.setText(getString(R.string.preference_nick,
                        param));
                edit = (EditText)findViewById(Skin.getViewId("normal_edit"));
                edit.setVisibility(View.VISIBLE);
                edit.setText(param);               
                break;
            case SETTING_TYPE_SAFE:
                // The null check lets initData run a second time after CHANGE_SAFE has verified
                // the old password: edit already holds password_edit, so it is reused.
                if (edit == null) {
                    edit = (EditText)findViewById(Skin.getViewId("password_edit"));
                    edit.setVisibility(View.VISIBLE);
                }
                saveButton.setText(R.string.next_page);
                // Reset so the next save press is treated as the first entry of the new password.
                setPasswordStep = 0;
                infoText = (TextView)findViewById(Skin.getViewId("info_text"));
                infoText.setText(R.string.preference_setting_safe_first);      
                title.setText(R.string.preference_setting_safe);
                break;
            case CHANGE_SAFE:
                edit = (EditText)findViewById(Skin.getViewId("password_edit"));
                edit.setVisibility(View.VISIBLE);
                // Later compared in setPassword against the trimmed text typed on the first press.
                oldPassword = Setting.getLocalPassword();
                saveButton.setText(R.string.next_page);
                setPasswordStep = 0;
                infoText = (TextView)findViewById(Skin.getViewId("info_text"));
                infoText.setText(R.string.preference_setting_safe_inputold);
                title.setText(R.string.preference_change_safe);
                break;
        }
        // Caps input at 16 characters, the same as passwordMaxLength, and strips trailing spaces
        // as they are typed.
        edit.addTextChangedListener(new MiyinTextWatcer(16,null));
        edit.requestFocus();
        // Puts the cursor after any prefilled text, such as the current nickname.
        CommonUtil.moveSelection(edit, edit.getText().length());	
    }

	@Override
	protected void onResume() {
		super.onResume();
		showSoftKeyboard(edit,300L);

	}
    
    @Override
    protected void onViewClick(View v) {
        int id = v.getId();

        // Only the save button is handled; clicks on any other view do nothing.
        if (id == Skin.getViewId("setting_safe_save_button")) {
            if (type == SETTING_TYPE_NICK) {
                changeNickName();
            } else if (type == SETTING_TYPE_SIGNATURE) {
                changeSignature();
            } else if (type == SETTING_TYPE_SAFE || type == CHANGE_SAFE){
                setPassword();  
            }
        }
    }
 
    
    private void changeNickName(){
    	// Kept in a field because excute later returns it to the caller and, for a nickname,
    	// stores it.
    	editStr = edit.getText().toString().trim();
    	// The offline check comes first, so an offline user sees the connection tip even when the
    	// box is empty.
    	if(!netConnectState()){
			toast = Toast.makeText(this,R.string.disConnectServer_validCodeTip, Toast.LENGTH_SHORT);
			toast.show();
    		
    	}else if(TextUtils.isEmpty(editStr)){
    		toast = Toast.makeText(this,R.string.setNickNameTip, Toast.LENGTH_SHORT);
    		toast.show();
            
        } else if (editStr.equals(MiyinPreference.getUserNickName())){ /*用户没有修改信息*/
        	hideSoftKeyboard(edit);
            setResult(RESULT_CANCELED);
            finish();
            
        } else { /*用户改了信息*/
            toast = Toast.makeText(getApplicationContext(), R.string.setUpdataTip, Toast.LENGTH_SHORT);
            toast.show();        
            // Only sends the request; the screen stays open until excute reports the result.
            mSetting.setModifySelfInfo(null, editStr);
            //保存键设置为不可点
            saveButton.setClickable(false);
            saveButton.setTextColor(Color.GRAY);
        }
    	
    }
    
    private void changeSignature(){
    	editStr = edit.getText().toString().trim();
    	if(!netConnectState()){
			toast = Toast.makeText(this,R.string.disConnectServer_validCodeTip, Toast.LENGTH_SHORT);
			toast.show();
    	}else if(editStr.equals(mSetting.getSelfSignature())){/*用户没有修改信息*/
    	    hideSoftKeyboard(edit);
            setResult(RESULT_CANCELED);
            finish();
        } else { /*用户改了信息*/
            toast = Toast.makeText(getApplicationContext(), R.string.setUpdataTip, Toast.LENGTH_SHORT);
            toast.show();        
            mSetting.setSelfSignature(editStr); 
            //保存键设置为不可点
            saveButton.setClickable(false);
            saveButton.setTextColor(Color.GRAY);
        }
    }
    
    private void setPassword() {
        String passwordStr = edit.getText().toString().trim();
        // Checks the trimmed length: "abc12" (5 characters) is rejected, and 6 to 16 characters
        // pass. Any earlier toast is cancelled so that repeated presses do not queue toasts.
        if (passwordStr.length() < passwordMinLength || passwordStr.length() > passwordMaxLength) {
            String failInfo = getString(R.string.preference_setting_safe_fail,
                    passwordMinLength, passwordMaxLength);
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, failInfo, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        
        if (type == SETTING_TYPE_SAFE) {
            // The first valid press stores the entry, clears the box and relabels the button as
            // save. The second press compares the new entry with the stored one.
            if (setPasswordStep < 1) {
                setPasswordStep ++;
                firstStepPasswork = passwordStr;
                edit.setText("");
                
                saveButton.setText(R.string.delay_build_save_button);
                infoText.setText(R.string.preference_setting_safe_second);
            } else {
                // On a match, the password is stored and param goes back with RESULT_OK. On a
                // mismatch, the flow returns to step 0 and asks again.
                if (firstStepPasswork.equals(passwordStr) ) {
                    Setting.setLocalPassword(passwordStr);
                    // 设置是否加密情况
                    isLock = true;
                    
                    hideSoftKeyboard(edit);
                    Intent intent = new Intent();
                    intent.putExtra(TAG, param);
                    setResult(RESULT_OK, intent);
                    finish();
                    
                } else {
                    setPasswordStep = 0;
                    saveButton.setText(R.string.next_page);
                    infoText.setText(R.string.preference_setting_safe_again);
                    edit.setText("");
                }
            }
        } else {
           // In the CHANGE_SAFE branch, a correct old password switches type and reruns initData,
           // which resets the step and the labels for a new password. A wrong one only shows the
           // error and leaves the typed text in place.
           if (passwordStr.equals(oldPassword)) {
               edit.setText("");
               type = SETTING_TYPE_SAFE;
               initData();
           } else {
               infoText.setText(R.string.preference_setting_safe_err);
           }
        }
    }
    
    @Override
    public Object excute(int cmdCode, Object params) {
            switch(cmdCode){
            	case CMD_MODIFY_USER_INFO: /*修改个人信息结果*/
            	    Integer result = (Integer) params;
            	    if(RESULT_SUCCESS == result){
            	        Intent intent = new Intent();
            	        intent.putExtra(TAG, editStr);
            	        if (type == SETTING_TYPE_NICK) { // the current nickname, which a later change compares with
            	            MiyinPreference.setUserNickName(editStr);
            	        }
                        setResult(RESULT_OK, intent);
            	        hideSoftKeyboard(edit);
            	        finish();            	        
            	    }else{/*更新失败*/
            	        // After a failure the save button is restored, so the user can retry with
            	        // the same text.
            	        saveButton.setClickable(true);
            	        saveButton.setTextColor(getResources().getColor(R.color.seletorDeep));
            	        toast = Toast.makeText(getApplicationContext(), R.string.setUpdateFail, Toast.LENGTH_SHORT);
        	            toast.show();        	            
            	    } 
            	    break;
            }     
       return null;
    }
    
    
    @Override
	protected void onDestroy() {
		// Cancels any pending toast so it does not stay on screen after this activity is gone.
		if (toast != null) {
            toast.cancel();
        }
		super.onDestroy();
	}

	
    
    /**
     * EditText 监听器
     */
    private interface InputMaxCallback{
    	public void excute();
    }
    /**
     * afterTextChanged deletes the last character when the text exceeds maxChar or ends with a
     * space. Because editing s calls the watcher again, pasting 19 characters is trimmed one
     * character per call until 16 remain. callback fires only at exactly maxChar, and only if one
     * was given.
     */
    private class MiyinTextWatcer implements TextWatcher{
    	private int maxChar = 0;
    	private InputMaxCallback callback = null;
    	public MiyinTextWatcer(int maxChar,InputMaxCallback callback){
    		this.maxChar = maxChar;
    		this.callback = callback;
    	}
		public void afterTextChanged(Editable s) {
			if(s.length() > maxChar || s.toString().endsWith(" ")){
				s.delete(s.length() -1, s.length());
			}else if(callback != null && s.length() == maxChar){
				callback.excute();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
    	
    }
   
}
