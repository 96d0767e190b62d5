/*
 * Shows one chat session's message list, title bar and input bar, for a friend, a group or the
 * angel chat type, using the session ID passed in the intent. onCreate checks the session and
 * builds the layout and InputPart, then calls initData at once unless the session is passworded
 * while isLock is set. In that case onResume hides the list and shows a password dialog whose
 * confirm button calls initData. initData wires the Conversation, Contaction and Setting
 * instances, the list adapter and the title bar. The excute callback, which this activity passes
 * as ICallBackListener to InputPart, the adapter and Contaction, then refreshes the online text,
 * avatar, title and list. The enable flag is read from the session and cleared on group loss, and
 * it gates sending, the send sound and the input bar.
 */
package com.ixvatro.miyin.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.HCAudioPlayer;
import com.ixvatro.HCAudioRecord;
import com.ixvatro.Session;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.DetailListAdapter;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MenuCode;
import com.ixvatro.miyin.base.MessageCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.ChatInfoBean;
import com.ixvatro.miyin.bean.MessageBean;
import com.ixvatro.miyin.customviews.InputPart;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;

import java.io.UnsupportedEncodingException;

public class DetailListAct extends BaseActivity implements ICallBackListener{
	public final static String TAG = "DetailListAct";// 日志标识
	public final static String KEY_SESSIONID = "key_sessionId";// 会话对象SessionID
	/**
	 * Stays -1 when the intent has no session extra, which fails the check in onCreate unless the
	 * chat is a group.
	 */
	int mSessionId = -1;
	private View contentView;
	private Session mSession;
	private View titleLayout = null;
	private ListView mListView = null;
	private DetailListAdapter mBaseAdapter = null;
	private ChatInfoBean mChatInfoBean;
	private TextView mName_textView = null;
	private TextView mOnlineState_TextView = null;
	private ImageView avatar_imageView = null;
	private String avatarPath = null;
	private View groupAvatarLayout = null;
	private ImageView group_avatar_imageView1 = null;
	private ImageView group_avatar_imageView2 = null;
	private ImageView group_avatar_imageView3 = null;
	private ImageView group_avatar_imageView4 = null;
	private InputPart mInputPart;
	private Contaction mContaction = null;
	private Conversation mConversation = null;
	private Setting mSetting = null;
	/**
	 * Set after the first chatState call so openGroupSession runs once per instance, although
	 * chatState runs again after group changes.
	 */
	private boolean isInitChatState = false;

	/**
	 * Event codes compared with groupData[1] in the CMD_GROUP_REFRESH_RSP branch of excute.
	 */
	private final int GROUP_MEMBER_ADD = 2;
	private final int GROUP_MEMBER_LEAVE = 3;
	private final int GROUP_LOSE = 4;
	private SoundPool soundPool = null;// 自定义铃声
	/**
	 * Only played when soundPool exists, and soundPool is only created while the session is
	 * enabled.
	 */
	private int sendMsgSound = Integer.MIN_VALUE;// 发送消息成功
	/**
	 * Kept so showToast can cancel the previous toast before showing the next.
	 */
	private Toast toast = null;
	private boolean enable = false;// 会话状态是否可用
	private boolean encrypt = false;//是否加密
	private boolean isOnline = false;// 用户是否在线
	/**
	 * The first online report always redraws the avatar; later reports redraw it only when the
	 * state flips.
	 */
	private boolean isFirstCheckOnlineState = true;// app运行时初次获取状态
	
	private Dialog mPasswordDialog = null;
	/**
	 * Together with lastGroupLeaveMember, this suppresses a second toast when the same contact ID
	 * arrives twice in a row.
	 */
	private int lastGroupAddMember = 0;//上一次新增的群成员
	private int lastGroupLeaveMember = 0;//上一次离开群的群成员
	
	/**
	 * Started for result; the MENU_EXIT_GROUP branch below returns RESULT_OK with this session ID.
	 */
	public static void startMe(BaseActivity baseActivity, int sessionId) {
		Intent intent = new Intent();
		intent.putExtra(KEY_SESSIONID, sessionId);
		baseActivity.simpleStartActivityForResult(DetailListAct.class, ActivityRequestCode.DETAIL_REQUEST_CODE, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the back key leave multiple-delete mode before it does anything else.
		setOnCancelKeyCallback(new OnCancelKeyEvent());
		mSession = Session.getInstance(this);
		mSessionId = getIntent().getIntExtra(KEY_SESSIONID, -1);
		// Any value above zero from the session counts as enabled.
		enable = mSession.getSessionEnable(mSessionId) > 0 ? true : false;
		mChatInfoBean = ChatInfoBean.parseChatInfoBean(mSession, mSessionId, this);
		// 群聊(chatType 1)不要求联系人，其他会话需要有效的联系人和会话ID
		if (!(mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP || (mChatInfoBean.contactIds != null
				&& mChatInfoBean.contactIds.length > 0 && mSessionId > 0))){
			// Returning here skips the layout and InputPart, so nothing later in onCreate runs for
			// an invalid session.
			finish();
			return;
		}
		
		contentView = Skin.getLayout("detaillist");
		setContentView(contentView);
		// InputPart is built here rather than in initData because onResume and onStop use it even
		// when initData is deferred by the password check.
		mInputPart = new InputPart(this, contentView, this
		,HCAudioRecord.RECORD_TYPE_SPLIT,mSessionId);
		encrypt = mSession.getSessionPassworded(mSessionId) > 0 ? true : false;
		// Skipped when locked and passworded; the password dialog's confirm button calls initData
		// instead.
		if (!isLock || !encrypt) {
		    initData();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// initData works on the mSessionId read in onCreate; the new intent's extras are not read
		// here.
		initData();
	}

	@Override
	protected void initData() {
		// Marks this session as the one on screen; onDestroy resets it to -1.
		MiyinApplication.chatingSessionId = mSessionId;
		mConversation = Conversation.getInstance(this);
		mContaction = Contaction.getInstance(this, this);
		mSetting = Setting.getInstance(this);
		setBackground();
		mOnlineState_TextView = (TextView) findViewById(Skin.getViewId("online_state_textView"));
		// Created at most once per instance, and only for an enabled session.
		if (soundPool == null && enable) {
			soundPool = new SoundPool(1, AudioManager.STREAM_RING, 100);
			sendMsgSound = soundPool.load(this, R.raw.send_message_success_sound, 100);
		}
		// chatState must follow the lookup of mOnlineState_TextView, because for the angel type it
		// writes the online text into that view.
		chatState();
		// The adapter is built once; later calls reuse it and only make the list visible again
		// after onResume hid it.
		if (mListView == null) {
			mListView = (ListView) findViewById(Skin.getViewId("detail_list_id"));
			mBaseAdapter = new DetailListAdapter(this, this, mSetting,
					mConversation, mContaction, mInputPart, mChatInfoBean.chatType, mSessionId);
			mListView.setAdapter(mBaseAdapter);
		}
		mListView.setVisibility(View.VISIBLE);
		initTitleView();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		mInputPart.onStop();
		// Voice playback is stopped whenever the screen leaves the foreground.
		if (HCAudioPlayer.GetPlayerState() == HCAudioPlayer.PLAY_STATE_PLAYING) {
			HCAudioPlayer.Stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (soundPool != null)
			soundPool.release();
		soundPool = null;
		if (mBaseAdapter != null) {
			mBaseAdapter.clearImageCache();
			mBaseAdapter.removePhoneCallEven();
		}
		// Mirrors chatState, which opens a group session only while enable is true.
		if (mChatInfoBean != null && enable){
			if (mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP){
				mSession.closeGroupSession(mChatInfoBean.sessionId);
			}
		}
		MiyinApplication.chatingSessionId = -1;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (mBaseAdapter != null) {
			mBaseAdapter.notifyDataSetChanged();
		}
		mInputPart.onResume();
		// InputPart.onResume runs first; the bar is then turned off if the session is disabled or
		// the service is not connected.
		if (!enable || !MiyinApplication.isConnectService){
			mInputPart.setEnable(false);
		}
		// The dialog appears on every resume while still locked; the list stays hidden until the
		// right password is entered.
		if (isLock && encrypt) {
			if (mListView != null) {
				mListView.setVisibility(View.GONE);
			}
			mPasswordDialog = passwordInputDialog(this, passwordYesBtnListener, passwordCancelBtnListener);
		}
		super.onResume();
	}
	
	@Override
	public void handleServiceMessage(Message msg) {
		Log.d(TAG, "handleServiceMessage");
		switch (msg.what) {
		// Service message 60 turns on the network state, and the input while the session is
		// enabled; 61 turns both off.
		case MessageCode.MSG_NET_CONNECT:
			mInputPart.setNetState(true);
			mInputPart.setEnable(enable);
			break;
		case MessageCode.MSG_NET_DISCONNECT:
			mInputPart.setNetState(false);
			mInputPart.setEnable(false);
			break;
		default:
			break;
		}
	}

	/**
	 * bgId 0 picks the local file chatLocalBg.jpg, a positive ID such as 12 picks CAMERA_PATH plus
	 * getPhotoLargeFilename(12), and a negative ID leaves the path null. A null path or a missing
	 * file clears the background. It needs mContaction, so it must run after initData sets it.
	 */
	private void setBackground() {
		int bgId = MiyinPreference.getCurrentChatBgId();
		String bgPath = null;
		if (bgId == 0) {
			bgPath = Config.CAMERA_PATH + "chatLocalBg" +
					".jpg";
		} else if (bgId > 0) {
			bgPath = Config.CAMERA_PATH + mContaction.getPhotoLargeFilename(bgId);
		}
		
		if (bgPath != null && FileUtil.fileExists(bgPath)) {
			// The image is scaled down to DEFAULT_SESSION_BG_MAX_LENGTH before becoming the
			// drawable.
			Drawable drawable = new BitmapDrawable(CommonUtil.extractThumbnailForPath(bgPath, Config.DEFAULT_SESSION_BG_MAX_LENGTH));
			contentView.setBackgroundDrawable(drawable);
		} else {
			contentView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Views are looked up once and cached in fields; the method runs again after group changes and
	 * activity results, so it sets every visibility each time.
	 */
	private void initTitleView() {
		String nameText = "";
		if (this.titleLayout == null) {
			this.titleLayout = findViewById(Skin.getViewId("title_layout"));
		}
		if (this.avatar_imageView == null) {
		    this.avatar_imageView = ((ImageView) findViewById(Skin.getViewId("avatar_imageView")));
		}
		if (this.groupAvatarLayout == null) {
			this.groupAvatarLayout = findViewById(Skin.getViewId("group_multiple_avatar_layout"));
		}
		// The click goes to onViewClick through the mOnClickListener field; a disabled session's
		// avatar gets no listener here.
		if (enable) {
			this.avatar_imageView.setOnClickListener(this.mOnClickListener);
		}

		if (this.mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
			if (enable) {
				nameText = this.mChatInfoBean.displayName;
			} else {
				nameText = getString(R.string.detail_group_disable);
			}
			// An empty group icon path gives a mosaic of member faces, or the default group face
			// when the group has no contact IDs; otherwise the custom icon is shown.
			String groupPath = mSession.getGroupIconPath(mSessionId);
			if (TextUtils.isEmpty(groupPath)){
				if (this.mChatInfoBean.contactIds != null
						&& this.mChatInfoBean.contactIds.length > 0) {
					if (this.group_avatar_imageView1 == null) {
						this.group_avatar_imageView1 = (ImageView) findViewById(Skin.getViewId("group_multiple_avatar_one"));
					}
					if (this.group_avatar_imageView2 == null) {
						this.group_avatar_imageView2 = (ImageView) findViewById(Skin.getViewId("group_multiple_avatar_two"));
					}
					if (this.group_avatar_imageView3 == null) {
						this.group_avatar_imageView3 = (ImageView) findViewById(Skin.getViewId("group_multiple_avatar_three"));
					}
					if (this.group_avatar_imageView4 == null) {
						this.group_avatar_imageView4 = (ImageView) findViewById(Skin.getViewId("group_multiple_avatar_four"));
					}
					ImageView[] allGroupAvatar = {this.group_avatar_imageView1, this.group_avatar_imageView2
							, this.group_avatar_imageView3, this.group_avatar_imageView4};
					// There are always four slots. Members past the fourth are not shown, and
					// empty slots are hidden; with 2 contacts, slots 3 and 4 become INVISIBLE, and
					// show again once members fill them.
					for (int i = 0; i < 4; i++) {
						// Reset for each slot, so a slot past the member count leaves avatarPath
						// null.
						this.avatarPath = null;
						if (i < this.mChatInfoBean.contactIds.length) {
							this.avatarPath = this.mContaction.nativeGetHeadiconPath(this.mChatInfoBean.contactIds[i]);
							Bitmap avatarBitmap = CommonUtil.roundCornerAvatarLoad(this, this.avatarPath, true);
							allGroupAvatar[i].setImageBitmap(avatarBitmap);
							allGroupAvatar[i].setVisibility(View.VISIBLE);
						} else {
							allGroupAvatar[i].setVisibility(View.INVISIBLE);
						}
					} 
					// The group face is set on the single avatar view, which is then hidden while
					// the four-slot layout is shown.
					Bitmap groupBitmap = CommonUtil.roundCornerAvatarLoad(this, R.drawable.ic_face_group,
							true);
					this.avatar_imageView.setImageBitmap(groupBitmap);
					this.avatar_imageView.setVisibility(View.GONE);
					this.groupAvatarLayout.setVisibility(View.VISIBLE);
					// A new listener replaces the earlier one on each call; a click opens the
					// group member screen.
					this.groupAvatarLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							GroupMemberActivity.startMe(DetailListAct.this, mSessionId);
						}

					});
				} else {
					Bitmap avatarBitmap = CommonUtil.roundCornerAvatarLoad(this, R.drawable.ic_face_group,
							true);
					this.avatar_imageView.setImageBitmap(avatarBitmap);
					this.avatar_imageView.setVisibility(View.VISIBLE);
					this.groupAvatarLayout.setVisibility(View.GONE);
				}
			} else {
				this.groupAvatarLayout.setVisibility(View.GONE);
			    Bitmap groupIcon = CommonUtil.roundCornerAvatarLoad(this, groupPath, true);
			    this.avatar_imageView.setImageBitmap(groupIcon);
			    this.avatar_imageView.setVisibility(View.VISIBLE);
			    // This listener replaces the one set on the avatar a few steps earlier, so a
			    // custom group icon always opens the member list.
			    this.avatar_imageView.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						GroupMemberActivity.startMe(DetailListAct.this, mSessionId);
					}
	
				});
			}
			mOnlineState_TextView.setVisibility(View.GONE);
		} else {
			mOnlineState_TextView.setVisibility(View.VISIBLE);
			if (mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_ANGLE) {
				Bitmap angelBitmap = CommonUtil.roundCornerAvatarLoad(this, R.drawable.miyinangel,
						true);
				this.avatar_imageView.setImageBitmap(angelBitmap);
			} else {
				// Friends use the first contact ID. avatarPath stays in the field so excute can
				// redraw the avatar when the online state changes.
				avatarPath = mContaction.nativeGetHeadiconPath(this.mChatInfoBean.contactIds[0]);
				Bitmap avatarBitmap;
				if (TextUtils.isEmpty(avatarPath)
						|| !FileUtil.fileExists(avatarPath)) {
					// The isOnline flag goes into the loader, so the face reflects the last known
					// online state.
					avatarBitmap = CommonUtil.roundCornerAvatarLoad(this, R.drawable.reg_defaultface_big,
							isOnline);
				} else {
					avatarBitmap = CommonUtil.roundCornerAvatarLoad(this, this.avatarPath, isOnline);
				}
				this.avatar_imageView.setImageBitmap(avatarBitmap);
			}
			nameText = mChatInfoBean.displayName;
			this.avatar_imageView.setVisibility(View.VISIBLE);
			this.groupAvatarLayout.setVisibility(View.GONE);
		}
		this.mName_textView = ((TextView) findViewById(Skin.getViewId("name_textView")));
		this.mName_textView.setVisibility(View.VISIBLE);
		this.mName_textView.setText(nameText);
	}

	/**
	 * In multiple-delete mode no items are added and true is returned. onPrepareOptionsMenu
	 * rebuilds the menu each time, so the items follow the current mode, hear mode, enable and
	 * creator state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		if (this.mBaseAdapter.getMultipleDeleteMode()) {
			result = true;
		} else {
			MenuItem item = menu.add(0, MenuCode.OptionsMenuCode.MENU_ID_MULTIPLE_DELETE, 0, R.string.menu_multiple_delete);
			item.setIcon(Skin.getDrawableId("opt_menu_multiple_delete"));
			// The label names the mode the tap switches to: loudspeaker when hear mode is on,
			// earphone when it is off.
			boolean hearMode = MiyinPreference.getHearMode();
			if (hearMode) {
				item = menu.add(0, MenuCode.OptionsMenuCode.MENU_ID_LISTENER_MODE, 0, R.string.menu_loudspeaker_mode);
				item.setIcon(Skin.getDrawableId("hearmode_ear_to_louder"));
			} else {
				item = menu.add(0, MenuCode.OptionsMenuCode.MENU_ID_LISTENER_MODE, 0, R.string.menu_earphone_mode);
				item.setIcon(Skin.getDrawableId("hearmode_louder_to_ear"));
			}
			item = menu.add(0, MenuCode.OptionsMenuCode.MENU_ID_DETAIL_BG, 0, R.string.menu_detail_bg);
			item.setIcon(Skin.getDrawableId("opt_menu_detail_bg"));

			if (this.mChatInfoBean.chatType != ChatInfoBean.CHAT_TYPE_ANGLE) {
				if (this.mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_FRIEND) {
					item = menu.add(0, MenuCode.OptionsMenuCode.MENU_ID_CALL, 0, R.string.menu_call);
					item.setIcon(Skin.getDrawableId("opt_menu_call"));
				} else if (this.mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
					//群聊中的三种情况选项：仅退群，管理群和退群，成员查看
					boolean isGroupMaster = false;
					// A creator gets group management while enabled and close group; other members
					// get member view while enabled and exit group.
					isGroupMaster = this.mSession
							.getSelfIsGroupCreater(this.mChatInfoBean.sessionId) > 0 ? true
							: false;
					boolean isEnable = false;
					isEnable = this.mSession
							.getSessionEnable(this.mChatInfoBean.sessionId) > 0 ? true
							: false;
					if (isGroupMaster) {
						if (isEnable) {
							item = menu.add(0, MenuCode.OptionsMenuCode.MENU_GROUP_MANAGER, 0, R.string.menu_group_member_manager);
							item.setIcon(Skin.getDrawableId("opt_menu_group_manager"));
						}
						item = menu.add(0, MenuCode.OptionsMenuCode.MENU_EXIT_GROUP, 0, R.string.menu_close_group);
						item.setIcon(Skin.getDrawableId("opt_menu_exit_group"));
					} else {
						if (isEnable) {
							item = menu.add(0, MenuCode.OptionsMenuCode.MENU_GROUP_MEMBER, 0, R.string.menu_group_member);
							item.setIcon(Skin.getDrawableId("opt_menu_group_manager"));
						}
						item = menu.add(0, MenuCode.OptionsMenuCode.MENU_EXIT_GROUP, 0, R.string.menu_exit_group);
						item.setIcon(Skin.getDrawableId("opt_menu_exit_group"));
					}
				}
			}
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first prevents items from piling up when onCreateOptionsMenu adds them again.
		menu.clear();
		onCreateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MenuCode.OptionsMenuCode.MENU_ID_DETAIL_BG:
			ImageSourceActivity.startMe(this);
			break;
		case MenuCode.OptionsMenuCode.MENU_ID_LISTENER_MODE:
			// newHearMode is the opposite of the stored mode and is applied to the player and then
			// saved.
			boolean newHearMode = false;
			if (!MiyinPreference.getHearMode())
				newHearMode = true;
			HCAudioPlayer hcAudioPlayer = HCAudioPlayer.getInstance(this);
			hcAudioPlayer.setHearModeVar(newHearMode);
			MiyinPreference.setHearMode(newHearMode);
			break;
		case MenuCode.OptionsMenuCode.MENU_ID_MULTIPLE_DELETE:
			// The title bar comes back through the back key handler or the CMD_MULTIPLE_DELETE
			// command.
			this.mBaseAdapter.setMultipleDeleteMode(true);
			this.titleLayout.setVisibility(View.GONE);
			break;
		case MenuCode.OptionsMenuCode.MENU_ID_CALL:
			// Calls the first contact of the session.
			String phonenum = Contaction.getPhoneNum(this.mChatInfoBean.contactIds[0]);
			SystemTools.callPhone(phonenum, this);
			break;
		case MenuCode.OptionsMenuCode.MENU_EXIT_GROUP:
			// Reports the session ID to the starting activity with RESULT_OK and closes; nothing
			// here leaves the group itself. Offline, only a toast is shown.
			if (MiyinApplication.isConnectService) {
				Intent intent = new Intent();
				intent.putExtra(KEY_SESSIONID, mSessionId);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				showToast(this.getString(R.string.disConnectServer_validCodeTip),
						Toast.LENGTH_SHORT);
			}
			break;
		case MenuCode.OptionsMenuCode.MENU_GROUP_MANAGER:
		case MenuCode.OptionsMenuCode.MENU_GROUP_MEMBER:
			GroupMemberActivity.startMe(this, mSessionId);
			break;
		default:
			result = false;
			break;
		}
		// Unhandled items go to the superclass.
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	protected void onViewClick(View v) {
		int viewId = v.getId();
		if (viewId == Skin.getViewId("avatar_imageView")) {
			if (mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
				GroupMemberActivity.startMe(DetailListAct.this, this.mSessionId);
			} else {
				ContactContentActivity.startMe(this.mChatInfoBean.contactIds[0],
						false, ContactContentActivity.MODEL_CONTACT_INFO, this);
			}
		}
	}

	/**
	 * Re-parses mChatInfoBean from the session first, so callers see fresh member and type data.
	 * Friends request the online contact IDs, and the answer arrives in excute as
	 * CMD_ONLINE_CONTACTIONIDS; the angel type is simply shown online.
	 */
	private void chatState() {
		mChatInfoBean = ChatInfoBean.parseChatInfoBean(mSession, mSessionId, this);
		if (mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_GROUP) {
			if (enable && !isInitChatState)
				mSession.openGroupSession(mChatInfoBean.sessionId);
		} else if (mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_FRIEND) {
			mSession.setRequestOnLineContactionIds(mSessionId);
		} else {
			mOnlineState_TextView.setText(R.string.online);
		}
		isInitChatState = true;
	}

	/**
	 * 发送文本信息
	 */
	private void sendText(String sendString) {
		if (enable){
			byte[] sendBytes;
			try {
				// A NUL terminator is appended before UTF-8 encoding, so "hi" becomes the three
				// bytes 0x68, 0x69, 0x00.
				sendBytes = (sendString + '\0').getBytes("UTF-8");
				mConversation.setNewSessionConversationItem(MessageBean.MSG_TYPE_TEXT, mSessionId, sendBytes);
				this.mBaseAdapter.notifyDataSetChanged();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "sendText,sendString.getBytes error", e);
			}
		}
	}

	/**
	 * 发送图片
	 */
	private void sendPhoto(String imagePath) {
		if (enable){
			// The photo is scaled to DEFAULT_SEND_IMAGE_MAX_LENGTH and encoded, and the bitmap is
			// recycled once its bytes are taken. A null bitmap sends nothing, but the list is
			// still refreshed.
			Bitmap bitmap = CommonUtil.extractThumbnailForPath(imagePath, Config.DEFAULT_SEND_IMAGE_MAX_LENGTH);
			if (bitmap != null) {
				byte[] data = CommonUtil.getImageBytes(bitmap);
				bitmap.recycle();
				mConversation.setNewSessionConversationItem(MessageBean.MSG_TYPE_IMAGE, mSessionId, data);
			}
			this.mBaseAdapter.notifyDataSetChanged();
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
       // InputPart sees each result first; the request codes below are handled only when it
       // returns false.
       if(!mInputPart.onActivityResult(requestCode, resultCode, data)) {
        if (requestCode == ActivityRequestCode.GROUP_MEMBER_REQUEST_CODE) {
				chatState();
				initTitleView();
			} else if (requestCode == ActivityRequestCode.REQUEST_CONTACT_CONTENT) {
				this.mBaseAdapter.notifyDataSetChanged();
				initTitleView();
			} else if (requestCode == ActivityRequestCode.REQUEST_CHANGE_CHAT_BG_CODE) {
				setBackground();
			}
      }
    }

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode){
		case CMD_ONLINE_CONTACTIONIDS:
		{
			// obj[0] is the reporting session ID and obj[1] holds its online contact IDs; a
			// non-empty array means online.
			Object[] obj = (Object[]) params;
			int tempSessionId = (Integer) obj[0];
			int[] contactIds = (int[]) obj[1];
			// Only this session's own report sets the online text and the avatar.
			if (mSessionId != tempSessionId) break;
			if (mSessionId == tempSessionId){
				if (mChatInfoBean != null && mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_FRIEND){
					if (contactIds.length > 0){//contactionID只含有当前联系人才可以设置为在线，否者都是不在线
						mOnlineState_TextView.setText(R.string.online);
					}else{
						mOnlineState_TextView.setText(R.string.offline);
					}
				}
			}
			// Example: the first report is empty, so isOnline becomes false and the avatar is
			// drawn; a report of one ID flips it to true and redraws; a repeated report of one ID
			// changes nothing.
			boolean changeAvatar = false;
			if (mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_FRIEND) {
				if (isFirstCheckOnlineState) {
					if (contactIds.length > 0) {
						isOnline = true;
					} else {
						isOnline = false;
					}
					changeAvatar = true;
					isFirstCheckOnlineState = false;
				} else {
					if (contactIds.length > 0 && !isOnline) {
						isOnline = true;
						changeAvatar = true;
					} else if (contactIds.length <= 0 && isOnline){
						isOnline = false;
						changeAvatar = true;
					}
				}
				
				if (changeAvatar) {
					// avatarPath comes from the last initTitleView; when it is empty, the default
					// face is drawn with the new state.
					if (TextUtils.isEmpty(avatarPath)) {
						Bitmap avatarBitmap = CommonUtil.roundCornerAvatarLoad(this, R.drawable.reg_defaultface_big,
								isOnline);
						avatar_imageView.setImageBitmap(avatarBitmap);
					} else {
						Bitmap avatarBitmap = CommonUtil.roundCornerAvatarLoad(this, avatarPath, isOnline);
						avatar_imageView.setImageBitmap(avatarBitmap);
					}
				}
			}
		}
		break;
		case CMD_GROUP_REFRESH_RSP:
		{
			// groupData[0] is the session ID, groupData[1] one of the GROUP_ event codes and
			// groupData[2] the contact ID.
			int[] groupData = (int[]) params;
			int groupSessionId = groupData[0];
			int contactId = groupData[2];
			boolean isFlush = false;
			if (groupSessionId == mSessionId){
				switch (groupData[1]){
				case GROUP_MEMBER_ADD:
					// A sequence of A, A gives one toast; A, B, A gives three, since only the last
					// ID is remembered.
					if (contactId != lastGroupAddMember) {
						lastGroupAddMember = contactId;
						// toast提示：XXX 加入了群
						String name = Contaction.getCaption(contactId);
						String message = getString(R.string.detail_group_have_add_member, name);
						showToast(message, Toast.LENGTH_SHORT);
						isFlush = true;
					}
					break;
				case GROUP_MEMBER_LEAVE:
					if (contactId != lastGroupLeaveMember) {
						lastGroupLeaveMember = contactId;
						// toast提示：XXX 被踢出了群  XXX 退出了群
						String name = Contaction.getCaption(contactId);
						String message = getString(R.string.detail_group_have_leave_member, name);
						showToast(message, Toast.LENGTH_SHORT);
						isFlush = true;
					}
					break;
				case GROUP_LOSE:
					// After group loss, the session stays disabled for this instance, and the
					// title shows the disabled group text.
					this.enable = false;
					this.mInputPart.setEnable(false);
					isFlush = true;
					break;
				}
				
				// Re-parses members, redraws the title and refreshes the list after any accepted
				// group event.
				if (isFlush){
					chatState();
					initTitleView();
					this.mBaseAdapter.notifyDataSetChanged();
				}
			}
		}
		break;
		case CMD_SEND_MSG_RSP:
			// The volume is the current ring volume divided by its maximum, for example 3 of 7
			// gives about 0.43, used for both channels. The sound plays for every send response,
			// before the session ID is compared.
			float sysVolume = (float) SystemTools.getSystemVolume(this, AudioManager.STREAM_RING)
					/ ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_RING);
			if (soundPool != null)
				soundPool.play(sendMsgSound, sysVolume, sysVolume, 0, 0, 1.0f);
			Object[] msgRSPData = (Object[]) params;
			// Element 0 is an int array whose first value is the session ID; element 4 is the
			// online list string, where non-empty means online.
			int[] sessionId = (int[]) msgRSPData[0];
			String onlineList = (String) msgRSPData[4];
			if (sessionId[0] == mSessionId){
				if (mChatInfoBean.chatType == ChatInfoBean.CHAT_TYPE_FRIEND){
					if (onlineList != null && onlineList.length() > 0){
						mOnlineState_TextView.setText(R.string.online);
					} else {
						mOnlineState_TextView.setText(R.string.offline);
					}
				}
				this.mBaseAdapter.notifyDataSetChanged();
			}
			break;
		case CMD_RECEIVE_CONVERSATION_ITEM:
		case CMD_CONVERSATION_ITEM_CONTENT_STATE:
		case CMD_SEND_CONVERSATION_ITEM:
			// The first value of params is the session ID, compared against mChatInfoBean rather
			// than mSessionId.
			int sID = ((int[]) params)[0];
			if (sID == mChatInfoBean.sessionId) {
				this.mBaseAdapter.notifyDataSetChanged();
				// Only received items alert the user, by vibration and ring, each according to its
				// Setting switch.
				if(cmdCode == CMD_RECEIVE_CONVERSATION_ITEM){
					if (Setting.getVibrationAlertState()) {
						SystemTools
								.startVibrator(getApplicationContext(), Config.VIBRATOR_TIME);
					}
					if (Setting.getVoiceAlertState()) {
						SystemTools.playAlarmRing(getApplicationContext());
					}
				}				
			}
			break;
		case CMD_SEND_TEXT:
			sendText((String)params);
			break;
		case CMD_SEND_PHOTO:
			sendPhoto((String)params);
			break;
		case CMD_SEND_RECORD_PRE:
			this.mBaseAdapter.notifyDataSetChanged();
			break;
		// Sent when multiple-delete mode ends, to bring back the title bar hidden on entry.
		case CMD_MULTIPLE_DELETE:
			this.titleLayout.setVisibility(View.VISIBLE);
			break;
		}
		return 1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item's group ID is used as the list position of the pressed message.
		int mListPos = item.getGroupId();
		switch (item.getItemId()) {
		case MenuCode.ContentMenuCode.MENU_COPY:
			MessageBean bean = this.mBaseAdapter.getItem(mListPos);
			String copyText = bean.content;
			SystemTools.copyText(getApplicationContext(), copyText);
			break;
		case MenuCode.ContentMenuCode.MENU_DELETE:
			this.mBaseAdapter.deleteConversation(mListPos);
			this.mBaseAdapter.notifyDataSetChanged();
			break;
		case MenuCode.ContentMenuCode.MENU_TRANSMIT:
			MessageBean turnBean = this.mBaseAdapter.getItem(mListPos);
			SendActivity.startMeForNewMessage(turnBean,
					this, true);
			break;
		case MenuCode.ContentMenuCode.MENU_CANCEL_FAVORITES:
			// The item ID is cast to int as the conversation ID; the list refreshes only when the
			// call returns more than zero.
			long conversationId = this.mBaseAdapter.getItemId(mListPos);
			int deleteFavorites = Conversation
					.setDeleteFavorite((int) conversationId);
			if (deleteFavorites > 0)
				this.mBaseAdapter.notifyDataSetChanged();
			break;
		case MenuCode.ContentMenuCode.MENU_FAVORITES:
			MessageBean tmpBean = this.mBaseAdapter.getItem(mListPos);
			// Voice records go through the favorites screen; other messages are added directly
			// with an empty string.
			if (tmpBean.msgType == MessageBean.MSG_TYPE_RECORD) {
				AddFavortieActivity.startMe(tmpBean.conversationId, this);
			} else {
				Conversation.setAddFavorite(tmpBean.conversationId, "");
				this.mBaseAdapter.notifyDataSetChanged();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void showToast(String message, int time) {
		if (toast != null){
			toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), message, time);
		toast.show();
	}
	
	/**
	 * onKeyDown tracks a fresh back press. onKeyUp consumes it only in multiple-delete mode,
	 * restoring the title and ending the mode; otherwise it returns false and leaves the key to
	 * other handling.
	 */
	private class OnCancelKeyEvent implements OnCancelKeyCallback {
		 /**
		    * The key was initially pressed.
		    */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = false;
			if ((keyCode == KeyEvent.KEYCODE_BACK) &&	(event.getRepeatCount() == 0)) {
				event.startTracking();
				result = true;
			}
			return result;
		}
		
		/**
	    * The key was released.
	    */
		public boolean onKeyUp(int keyCode, KeyEvent event) {
	        boolean result = false;
			if ((keyCode == KeyEvent.KEYCODE_BACK)
	        && event.isTracking()
	           && !event.isCanceled()) {
				if (mBaseAdapter.getMultipleDeleteMode()) {
					titleLayout.setVisibility(View.VISIBLE);
					mBaseAdapter.setMultipleDeleteMode(false);
					result = true;
				}
			}
			return result;
	   }
	}
	
	/*****
	 * 密码dialog
	 */
	
	private View.OnClickListener passwordYesBtnListener = new View.OnClickListener() {
		// Empty input shows a toast. A match dismisses the dialog, runs initData and clears
		// isLock. A mismatch clears the field and shows an error.
		public void onClick(View v) {
			EditText editText = (EditText) mPasswordDialog.findViewById(Skin.getViewId("password_edit"));
			String oldPassword = Setting.getLocalPassword();
			String inputPassword = editText.getText().toString();
			if (TextUtils.isEmpty(inputPassword)) {
				Toast.makeText(DetailListAct.this, R.string.preference_setting_safe_empty,
						Toast.LENGTH_SHORT).show();
			} else {
				if (inputPassword.equals(oldPassword)) {
					hideSoftKeyboard(editText);
					mPasswordDialog.dismiss();
					initData();
					isLock = false;
				} else {
					editText.setText("");
					Toast.makeText(DetailListAct.this, R.string.preference_setting_safe_err,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	private View.OnClickListener passwordCancelBtnListener = new View.OnClickListener() {
		// Cancelling the password dialog closes the whole chat screen.
		public void onClick(View v) {
			EditText editText = (EditText) mPasswordDialog.findViewById(Skin.getViewId("password_edit"));
			hideSoftKeyboard(editText);
			mPasswordDialog.cancel();
			finish();
		}
	};

}
