/*
 * Drives the chat input bar. It wires the bar's views to one shared click listener, switches
 * between record mode and text mode, shows an emoji grid paged in a ViewPager, and offers a menu
 * for speech recognition, camera and photo picking. The click, focus and back-key handlers share
 * state_action, openFaceLayout and openInputPart to decide what each event does. Photo and
 * recording results from SelectPic and SelectRecord come back through excute, which relays them to
 * the listener given by the enclosing screen. SelectRecord exists only between onResume and
 * onStop, so mode switches rely on onResume having run.
 */
package com.ixvatro.miyin.customviews;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.FaceAdapter;
import com.ixvatro.miyin.adapter.ContactPagerAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Face;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SoundRecognizer;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * 描述：聊天界面输入文本和录音等功能
 */

public class InputPart implements ICallBackListener
{
	private static final String TAG = "InputPart";

    private final int pageMaxRow = 3;// Face表情 页展示的行数

	
	
	
	private final int pageMaxColumn = 7;// Face表情 页展示的列数
	private Face face = null;
	private View faceFrame = null;
	
	/**
	 * Caps how many face pages are inflated; initFaceView stops at this count even when more pages
	 * would be needed.
	 */
	private final int maxPageNum = 8;// Face表情最大页滑动数量
	
	private BaseActivity parentActivity;
	private View contentView;// 这块布局的顶层View
	private ICallBackListener mICallBackListener;
	@SuppressWarnings("unused")
    private int mRecordType = 0;// 录音类型
	@SuppressWarnings("unused")
    private int mSessionId;// 会话ID
	/**
	 * 整体布局
	 */
	private View mInput_layout;
	private View mInput_content_layout;
	
	/**
	 * 功能切换按钮
	 */
	private ImageButton mFuncswitch;
	/**
	 * 输入类型按钮
	 */
	private ImageButton mInputTypeButton;
	
	/**
	 * 功能菜单
	 */
	private View functionMenu;//语言输入，照相，相册
	
	/**
	 * 文本布局
	 */
	private View mText_layout;
	
	/**
	 * 文本输入框
	 */
	private EditText mText_input_EditText;
	
	
	/**
	 * 发送按钮
	 */
	private Button sendButton;
	
	private ImageView mFaceButton;
	
	private SelectPic mSelectPic;
	private SelectRecord mSelectRecord;
	/**
	 * Holds one inflated grid page per face page and is handed to the pager adapter;
	 * mFacePagersSelector holds the matching page dot at the same index.
	 */
	private View[] mPagers = null;
	private ToggleButton mFacePagersSelector[];
	/**
	 * True while the face grid is shown. The focus listener, the face button and the back key all
	 * check it before showing the keyboard or closing the grid.
	 */
	private boolean openFaceLayout = false;
	

	private SoundRecognizer soundRecognizer = null;
	/**
	 * Set only when hosted by DetailListAct. In that case each switch between text and record mode
	 * is saved to MiyinPreference and restored in onResume.
	 */
	private boolean useSendTypeRecord = false;
	
	/**
	 * Passed as the delay argument whenever the soft keyboard is shown after the field gains focus
	 * or after the face grid closes.
	 */
	private final int showSoftKeyboardDelayTime = 200;
	
	/**
	 * 录音按钮和文本框之间转化的控制位（250：当前为录音模式，251：当前为文本模式）
	 */
	private int state_action = -1;
	
	/**
	 * 当前页面是否支持弹出输入框
	 */
	private boolean openInputPart = false;
	

	
	/**
	 * Starts in record mode and creates SelectPic right away, but leaves SelectRecord to onResume,
	 * so SelectRecord is not available until the activity resumes. The cancel-key callback is
	 * registered last, after openInputPart(true) has made the bar visible.
	 */
	public InputPart(BaseActivity activity , View contentView , ICallBackListener callBackListener , int recordType ,int sessionId)
	{
		if(activity instanceof DetailListAct)
		{
			useSendTypeRecord = true;
		}
		state_action = CMD_ACTION_RECORD;
		this.parentActivity = activity;
		this.contentView = contentView;
		mICallBackListener = callBackListener;
		mRecordType = recordType;
		mSessionId = sessionId;
		
		mSelectPic = new SelectPic(parentActivity , this);
		
		
		
		mFuncswitch = (ImageButton) contentView.findViewById(R.id.funcswitch);
		mFuncswitch.setOnClickListener(mOnClickListener);//切换功能区域显示按钮
		
		mInputTypeButton = (ImageButton) contentView.findViewById(R.id.input_type_button);
		mInputTypeButton.setOnClickListener(mOnClickListener);//切换输入类型按钮
		
		//功能菜单
		functionMenu = contentView.findViewById(R.id.input_tools_menu_layout);
		contentView.findViewById(R.id.func_recognizer_textView).setOnClickListener(mOnClickListener);
		
		TextView c_textView = ((TextView)contentView.findViewById(R.id.func_camera_textView));
		c_textView.setOnClickListener(mOnClickListener);
		// The camera and photo labels are padded with two spaces on each side of the localized
		// string.
		c_textView.setText("  " + parentActivity.getString(R.string.func_camera) + "  ");
		
		TextView p_textView = ((TextView)contentView.findViewById(R.id.func_photo_textView));
		p_textView.setOnClickListener(mOnClickListener);
		p_textView.setText("  " + parentActivity.getString(R.string.func_photo) + "  ");
		
		//初始化控件
		mInput_layout = contentView.findViewById(R.id.input_layout);
		mInput_content_layout = contentView.findViewById(R.id.input_content_layout);
		mText_layout = contentView.findViewById(R.id.text_layout);
		

		
		mText_input_EditText = (EditText) contentView.findViewById(R.id.text_input_EditText);
		// 设置输入框焦点变化事件
		mText_input_EditText.setOnFocusChangeListener(editFocusChangeListener);
		// 设置输入框点击监听事件
		mText_input_EditText.setOnClickListener(mOnClickListener);
		mText_input_EditText.addTextChangedListener(new TextChangeWatcer());
		
		sendButton = (Button) contentView.findViewById(R.id.send_button);
		sendButton.setOnClickListener(mOnClickListener);
		
		mFaceButton = (ImageView) contentView.findViewById(R.id.face_button);
		// 设置切换到表情页面的点击监听事件
		mFaceButton.setOnClickListener(mOnClickListener);
		
		soundRecognizer = new SoundRecognizer(parentActivity);
		initFaceView();
		openInputPart(true);
		
		parentActivity.setOnCancelKeyCallback(new OnCancelKeyEvent());
	}

	public void onResume()
	{
		// onStop drops SelectRecord, so it is rebuilt here on each resume with the record type and
		// session id kept from construction.
		if (mSelectRecord == null)
		{
			mSelectRecord = new SelectRecord(parentActivity , this, mRecordType, mSessionId);
			
		}
		// Only screens that persist the mode restore it. A saved false means text was used last,
		// so text mode is entered without taking focus; a saved true leaves the current mode as it
		// is.
		if(useSendTypeRecord)
		{
			boolean lastInputType = MiyinPreference.getLastSendIntoType();
			//true:录音，false：文本
			if(!lastInputType)
			{
				selectTextMode(false);
				state_action = CMD_ACTION_TEXT;
			}
		}
	}
	
	public void onStop()
	{
		if(mSelectRecord!= null)
		{
			// Closes the record window and calls removePhoneCallEven before releasing
			// SelectRecord; setNetState and setEnable skip SelectRecord while it is null.
			mSelectRecord.dismissRecordWindow();
			mSelectRecord.removePhoneCallEven();
			mSelectRecord = null;
		}
	}
	
	
	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Image results from the camera or gallery go to SelectPic, and the boolean it returns is
		// passed back unchanged to the activity.
		return mSelectPic.onActivityResult(requestCode, resultCode, data);
	}
	
	public void setNetState(boolean state)
	{
		if(mSelectRecord != null)
		{
			mSelectRecord.setNetState(state);
		}
	}
	
	public void setEnable(boolean enable)
	{
		// Disabling first hides the keyboard and closes the face grid; enabling clears the hint
		// text. Both paths then set the same clickable, enabled and focusable flags.
		if(enable == false)
		{
			parentActivity.hideSoftKeyboard(mText_input_EditText);
			openFaceFrame(false);
		}
		else
		{
			mText_input_EditText.setHint("");
		}
		
		mInputTypeButton.setClickable(enable);//切换输入类型按钮按钮
		mFuncswitch.setClickable(enable);
		mFaceButton.setClickable(enable);
		sendButton.setClickable(enable);
		sendButton.setEnabled(enable);
		mText_input_EditText.setEnabled(enable);
		mText_input_EditText.setFocusable(enable);
		mText_input_EditText.setFocusableInTouchMode(enable);
		// SelectRecord receives the same flag only if it currently exists.
		if(mSelectRecord != null)
		{
			mSelectRecord.setEnable(enable);
		}
	}
	/**
	 * 隐藏所有控制Keyboard的状态
	 */
	public void hideAllKeybord()
	{
		openFaceFrame(false);
		
		parentActivity.hideSoftKeyboard(mText_input_EditText);
	}
	
	/**
	 * 是否显示输入区域
	 * @param isOpen
	 */
	public void openInputPart(boolean isOpen)
	{
		if(isOpen)
		{
			mInput_layout.setVisibility(View.VISIBLE);
			
		}
		else
		{
			hideAllKeybord();
			// Closing also clears the activity's cancel-key callback, so the back key no longer
			// closes the face grid; opening again does not register it anew.
			parentActivity.setOnCancelKeyCallback(null);
			mInput_layout.setVisibility(View.GONE);
		}
		// Read by the back-key handler, which acts only while the bar is open.
		openInputPart = isOpen;
	}
	/**
	 * 初始化表情相关的控件
	 */
    private void initFaceView()
	{
		// 获得表情的总View
		faceFrame = contentView.findViewById(R.id.face_main_layout);
		// 获得face表情类
		face = Face.getInstance(parentActivity);
		// 每页表情数，每页最后一格留给删除键
		int maxNum = pageMaxRow * pageMaxColumn - 1;
		// 表情的分页数
		int count = face.getFaceCount();
		// maxNum is 3 × 7 − 1 = 20 faces per page, because the last cell holds the delete key.
		// Page counts round up: for example, 50 faces give 50 / 20 = 2 with remainder 10, so 3
		// pages.
		int pageSize = count / maxNum;
		if ((count % maxNum) > 0)
			pageSize++;
		Resources res = parentActivity.getResources();
		LayoutInflater layoutInflater = LayoutInflater.from(parentActivity);
		mPagers = new View[pageSize];
		mFacePagersSelector = new ToggleButton[pageSize];
		Drawable drawableDel = new BitmapDrawable(CommonUtil.breviaryBitmap(32 , 32 , null , R.drawable.face_del , res));//删除表情
		// Only the first maxPageNum (8) pages are inflated, even if pageSize is larger.
		for (int i = 0; i < pageSize && i < maxPageNum; i++)
		{
			mPagers[i] = layoutInflater.inflate(R.layout.input_face_page_layout, null);
			GridView gridView = (GridView) mPagers[i].findViewById(R.id.face_page_gridview);
			int start = i * maxNum;
			int end = start + maxNum;
			ArrayList<Drawable> bitList = face.getFaceForIndex(start, end);
			// Short pages are padded with null cells up to 20 so that the delete key always lands
			// in the 21st cell. For example, a page with 10 faces gets 10 nulls and then the
			// delete key.
			for(int k = bitList.size();k < maxNum;k++)
			{
				bitList.add(null);
			}
			bitList.add(drawableDel);
			FaceAdapter adapter = new FaceAdapter(parentActivity, bitList);
			gridView.setAdapter(adapter);
			// Each page's listener is given its page index so it can turn grid positions into face
			// indexes.
			gridView.setOnItemClickListener(new FaceItemClickListemer(i));
			// Page dots are looked up by the resource names page_num_1, page_num_2 and so on
			// through Skin.getViewId, and one dot is made visible per inflated page.
			int viewId = Skin.getViewId("page_num_" + (i + 1));
			mFacePagersSelector[i] = (ToggleButton) faceFrame.findViewById(viewId);
			mFacePagersSelector[i].setVisibility(View.VISIBLE);// 把底部页码点显示出来
		}
		initPager(faceFrame);
	}

	/**
	 * 初始化表情的View池
	 * @param view 表情的总View
	 */
	private void initPager(View view)
	{
		ViewPager myViewPager = (ViewPager) view.findViewById(R.id.viewpagerLayout);
		myViewPager.setAdapter(new ContactPagerAdapter(mPagers));
		myViewPager.setCurrentItem(0);
		// The first dot is checked to match the pager starting at page 0. After that,
		// onPageSelected checks only the dot at the selected position and unchecks the rest.
		mFacePagersSelector[0].setChecked(true);
		myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				for (int i = 0; i < mFacePagersSelector.length; i++)
				{
					if (i == position)
					{
						mFacePagersSelector[i].setChecked(true);
					}
					else
					{
						mFacePagersSelector[i].setChecked(false);
					}
				}
			}
		});
	}

	/**
	 * 选择文本输入模式
	 */
	private void selectTextMode(boolean isRequestFocus)
    {
        // Dereferences SelectRecord, so it must run after onResume. It saves text as the last mode
        // only on screens that persist the mode.
        if(useSendTypeRecord)
        {
            MiyinPreference.setLastSendIntoType(false);
        }
        mSelectRecord.setRecordButtonVisibility(false);
        mText_layout.setVisibility(View.VISIBLE);
        if(isRequestFocus)
        {
            mText_input_EditText.requestFocus();
        }
        // Follows the same rule as the text watcher: the send button replaces the function switch
        // only when the trimmed text is non-empty. For example, a field holding only spaces shows
        // the function switch.
        if(mText_input_EditText.getText().toString().trim().length() > 0)
        {
            mFuncswitch.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.VISIBLE);
        }
        else
        {
            sendButton.setVisibility(View.INVISIBLE);
            mFuncswitch.setVisibility(View.VISIBLE);
        }
        // The mode button shows the recording icon, which is the mode a tap will switch to.
        mInputTypeButton.setImageResource(R.drawable.inputpart_recording);
        state_action = CMD_ACTION_TEXT;
    }
	
    /**
     * 选择语音输入模式
     */
    private void selectRecordMode()
    {
        if(useSendTypeRecord)
        {
            MiyinPreference.setLastSendIntoType(true);
        }
        // Record mode hides the text row, shows SelectRecord's button, and closes the face grid
        // and the keyboard.
        mText_layout.setVisibility(View.GONE);
        mSelectRecord.setRecordButtonVisibility(true);
        sendButton.setVisibility(View.INVISIBLE);
        mFuncswitch.setVisibility(View.VISIBLE);

        openFaceFrame(false);
        parentActivity.hideSoftKeyboard(mText_input_EditText);
        mInputTypeButton.setImageResource(R.drawable.inputpart_writing);
        state_action = CMD_ACTION_RECORD;
    }

	/**
	 * 点击表情显示的View切换键盘,关闭表情
	 * @param open
	 */
	private void openFaceFrame(boolean open)
	{
		// The field's input type is TYPE_NULL while the face grid is open, so the soft keyboard is
		// not brought up over the grid. It is set back to TYPE_CLASS_TEXT when the grid closes.
		if (open)
		{
			mText_input_EditText.setInputType(InputType.TYPE_NULL);
			openFaceLayout = true;
			mFaceButton.setImageResource(R.drawable.button_keyboard);// 切换背景成键盘样式
			faceFrame.setVisibility(View.VISIBLE);
		}
		else
		{
			mText_input_EditText.setInputType(InputType.TYPE_CLASS_TEXT);
			openFaceLayout = false;
			mFaceButton.setImageResource(R.drawable.button_face);// 切换背景成表情样式
			faceFrame.setVisibility(View.GONE);
		}
	}
	
	private class TextChangeWatcer implements TextWatcher
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            
        }

        /**
         * Re-checks the send/function-switch swap after every edit, including face inserts and
         * text set by speech recognition.
         */
        @Override
        public void afterTextChanged(Editable s)
        {
            if(mText_input_EditText.getText().toString().trim().length() > 0)
            {
                mFuncswitch.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
            }
            else
            {
                sendButton.setVisibility(View.INVISIBLE);
                mFuncswitch.setVisibility(View.VISIBLE);
            }
        }
	    
	}

	private class OnCancelKeyEvent implements BaseActivity.OnCancelKeyCallback
    {

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            boolean result = false;
            // Tracks the first back press while the bar is open so that onKeyUp sees isTracking();
            // key repeats are not claimed.
            if (openInputPart && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {  
                event.startTracking();
                result = true;
            }
            return result;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event)
        {
            boolean result = false;
            // 返回键抬起时若表情框打开则关闭表情框
            if(openInputPart && keyCode == KeyEvent.KEYCODE_BACK 
                    && event.isTracking() && !event.isCanceled())  
            {  
                // Back is consumed only to close an open face grid; otherwise false is returned
                // and the activity handles the key.
                if(openFaceLayout)
                {
                    openFaceFrame(false);
                    
                    result = true;
                }
            }
            
            return result;
        }
	    
	}
	/**
	 * 表情页面界面中表情点击事件
	 */
	private class FaceItemClickListemer implements AdapterView.OnItemClickListener
	{
		private int pagePosition = 0;

		/**
		 * 表情页面界面中表情点击事件构造器
		 * @param pageNum 页码
		 */
		public FaceItemClickListemer(int pageNum)
		{
			// 20 is the face count per page (maxNum in initFaceView), so grid position p on page n
			// maps to face index n × 20 + p. For example, page 1, position 3 gives 23.
			pagePosition = pageNum * 20;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			int cursorPosition = mText_input_EditText.getSelectionStart();// 获取当前光标的位置
			// The last cell of every page is the delete key added in initFaceView. face.delete
			// returns where the text to remove before the cursor starts, or a negative value when
			// nothing is removed.
			if (position == parent.getCount() - 1)// 如果点击了最后一个回退按钮,则调用删除键事件
			{
				Editable editable = mText_input_EditText.getEditableText();
				int start = face.delete(editable.toString(), cursorPosition);
				if (start >= 0)
				{
					editable.delete(start, cursorPosition);// 进行删除工作
				}
			}
			else
			{
				Editable editable = mText_input_EditText.getEditableText();
				int faceIndex = pagePosition + position;
				face.addFace(editable, cursorPosition, faceIndex);
			}
		}

	}
	
	/**
	 * 焦点监听
	 */
	private View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus)
		{
			// The keyboard is shown on focus only when the face grid is closed. Losing focus, or
			// gaining it with the grid open, hides the keyboard.
			if(hasFocus && !openFaceLayout)
			{
				parentActivity.showSoftKeyboard(null , showSoftKeyboardDelayTime);
			}
			else
			{
				parentActivity.hideSoftKeyboard(mText_input_EditText);
			}
		}
	};
	
	/**
	 * 各个控件的点击处理监听
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
			switch (v.getId())
			{
			case R.id.input_type_button:
			    // Toggles between the two modes according to state_action; entering text mode
			    // requests focus on the field.
			    if(state_action == CMD_ACTION_RECORD)
			    {
			        selectTextMode(true);
			    }
			    else if(state_action == CMD_ACTION_TEXT)
			    {
			        selectRecordMode();
			    }
				break;
			case R.id.text_input_EditText://文本输入框点击
			    // Tapping the field while the face grid is open leaves the grid up; the keyboard
			    // is shown only when the grid is closed.
			    if(!openFaceLayout)
			    {
			        //弹起键盘
			        parentActivity.showSoftKeyboard(mText_input_EditText , 100);
			    }
				break;

			case R.id.face_button://表情按钮点击
				// If the field was made non-focusable by setEnable(false), focus is restored
				// instead of hiding the keyboard, and then the face grid opens. Tapping again
				// closes the grid and shows the keyboard.
				if (!openFaceLayout)
				{
					// 隐藏键盘
					if(mText_input_EditText.isFocusable())
					{
						parentActivity.hideSoftKeyboard(mInput_content_layout);
					}
					else
					{
						mText_input_EditText.setFocusable(true);
						mText_input_EditText.setFocusableInTouchMode(true);
					}
					openFaceFrame(true);// 打开表情包框架
				}
				else
				{
					openFaceFrame(false);// 打开键盘
					// 弹起键盘
					parentActivity.showSoftKeyboard(null , showSoftKeyboardDelayTime);
				}
				break;

			case R.id.send_button://发送按钮
				// Nothing is sent while MiyinApplication reports no service connection, and the
				// text stays in the field.
				if(!MiyinApplication.isConnectService)
				{
					Toast.makeText(parentActivity, R.string.disConnectServer_editTip, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// 发送文本消息
					String input = mText_input_EditText.getText().toString();
	                // Only a zero-length string is rejected here, so whitespace-only text passes.
	                // The break leaves the switch, so the field is not cleared.
	                if(TextUtils.isEmpty(input))
	                {
	                    Toast toast = Toast.makeText(parentActivity, R.string.sendTextEmptyTip , Toast.LENGTH_SHORT);
	                    toast.setGravity(Gravity.CENTER , 0, 0);
	                    toast.show();
	                    break;
	                }

					// The field is cleared before the text is handed to the outer listener as
					// CMD_SEND_TEXT.
					mText_input_EditText.setText("");
					mICallBackListener.excute(CMD_SEND_TEXT, input);
				}
				break;
			
			case R.id.funcswitch://功能按钮点击
			    // Toggles the tools menu and swaps the switch icon and the bar background between
			    // their on and off drawables together.
			    if(functionMenu.getVisibility() == View.VISIBLE)
			    {
			        functionMenu.setVisibility(View.GONE);
			        mFuncswitch.setImageResource(R.drawable.funcswitch_off);
			        mInput_content_layout.setBackgroundResource(R.drawable.input_layout_bg_off);
			    }
			    else
			    {
			        functionMenu.setVisibility(View.VISIBLE);
                    mFuncswitch.setImageResource(R.drawable.funcswitch_on);
                    mInput_content_layout.setBackgroundResource(R.drawable.input_layout_bg_on);
			    }
			    break;
			case R.id.func_recognizer_textView:
			    // Speech input switches to text mode without taking focus and starts recognition;
			    // recognizerCallback appends the results to the field.
			    if(useSendTypeRecord)
                {
                    MiyinPreference.setLastSendIntoType(false);
                }
			    //语言识别录入
			    selectTextMode(false);
			    soundRecognizer.recognizer(recognizerCallback);
			    break;
			case R.id.func_camera_textView:
			    mSelectPic.getPicFromCameraPick();
			    break;
			case R.id.func_photo_textView:
			    mSelectPic.getPicFromPhotoPick();
			    break;
			default:
				break;
			}
		}
	};
	private SoundRecognizer.RecognizerCallback recognizerCallback = new SoundRecognizer.RecognizerCallback()
    {
        
        @Override
        public void recognizerSuccess(ArrayList<RecognizerResult> results , boolean isLast)
        {
            StringBuilder sBuilder = new StringBuilder();
            
            // All result fragments are joined and appended after the current text, whether or not
            // isLast is set, and the cursor is then moved to the end.
            for (RecognizerResult recognizerResult : results)
            {
                sBuilder.append(recognizerResult.text);
            }
            mText_input_EditText.setText(mText_input_EditText.getText() + sBuilder.toString());
            //光标移到最后
            CommonUtil.moveSelection(mText_input_EditText, mText_input_EditText.getText().length());
            
        }
        
        @Override
        public void recognizerFail(SpeechError error)
        {
            
        }
    };

    @Override
    public Object excute(int cmdCode, Object params)
    {
        Log.d(TAG, "cmdCode:"+cmdCode +",excute:"+params);
        // Photo results from selecting, taking or clipping are all relayed as CMD_SEND_PHOTO with
        // the same params. A record button release expects a non-null Boolean and, when not
        // cancelled, sends CMD_SEND_RECORD_PRE with an empty string. A recording result is relayed
        // as CMD_SEND_RECORD. The return value is always 1.
        switch (cmdCode)
        {
        case CMD_GET_SELECT_PHOTO:
        case CMD_GET_TAKE_PHOTO:
        case CMD_CLIP_PHOTO:
            mICallBackListener.excute(CMD_SEND_PHOTO , params);
            break;
        case CMD_RECORD_BUTTON_UP:
            boolean isCancelRecord = (Boolean)params;
            if(!isCancelRecord)
            {
                mICallBackListener.excute(CMD_SEND_RECORD_PRE , "");
            }
            break;
        case CMD_RECORD_RESULT:
            mICallBackListener.excute(CMD_SEND_RECORD , params);
            break;
        default:
            break;
        }
        
        return 1;
    }
    
	
}
