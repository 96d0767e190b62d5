/*
 * Runs one group-member screen in three modes chosen from the session id in the intent. A positive
 * id with a non-creator user gives a read-only list. A positive id with the creator allows adding
 * and deleting members and editing the theme and icon. Id 0 builds a new group from the contact
 * ids passed in. The finish button starts a chain of Session calls: delete first, then add, then
 * modify group info. Each step's outcome arrives asynchronously through excute. The flags
 * executeDeleteMember and modifyGroupInfo and the shared mProgressDialog tell excute which step a
 * result belongs to.
 */
package com.ixvatro.miyin.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.Contaction;
import com.ixvatro.Session;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.GroupMemberAdapter;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MenuCode;
import com.ixvatro.miyin.base.MessageCode;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.customviews.SelectPic;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;

import java.util.HashMap;

/**
 * 群成员列表界面
 */
public class GroupMemberActivity extends BaseActivity implements ICallBackListener {

	/**
	 * Intent extra keys shared by the two startMe variants and initData.
	 */
	private static final String KEY_SESSION_ID = "key_sessionId";

	private static final String KEY_CONTACT_IDS = "key_contactIds";

	/**
	 * A new group needs at least this many members; with exactly one selected, the finish button
	 * opens a one-to-one session instead.
	 */
	private final int CREAT_MIN_MEMBER = 2;
	/**
	 * 群头像
	 */
	private ImageView groupIcon = null;

	/**
	 * 设置群头像按钮
	 */
	private TextView setGroupIconButton = null;

	/**
	 * 群主题
	 */
	private EditText groupThemeEditText = null;

	/**
	 * 完成按钮
	 */
	private Button finishButton = null;

	// 群成员适配器
	private GroupMemberAdapter mAdapter = null;

	// 会话模块对象
	private Session mSession = null;
	// 联系人模块对象
	private Contaction mContaction = null;

	private SelectPic mSelectPic = null;

	// 会话id
	private int mSessionId = 0;

	// 是否群主
	private boolean isManager = false;
	// 是否进行了添加/删除群成员的动作(true:删除动作，false:添加动作)
	private boolean executeDeleteMember = false;
	// 是否进行了修改群信息的动作
	private boolean modifyGroupInfo = false;

	private ProgressDialog mProgressDialog = null;

	// 群头像路径
	private String mGoupIconPath = null;

	// 群主题
	private String mGroupTheme = null;

	// 新群头像路径
	private String newGroupIconPath = null;

	/**
	 * Opens the screen for an existing group, so initData picks the read-only or creator mode.
	 */
	public static void startMe(BaseActivity baseActivity, int mSessionId) {
		Intent intent = new Intent();
		intent.putExtra(KEY_SESSION_ID, mSessionId);
		baseActivity.simpleStartActivityForResult(GroupMemberActivity.class, ActivityRequestCode.GROUP_MEMBER_REQUEST_CODE, intent);
	}

	public static void startMeForBuildGroup(BaseActivity baseActivity, int[] contactIds) {
		Intent intent = new Intent();
		// Session id 0 is what puts initData and the finish button into create mode, with the
		// supplied contact ids as the initial members.
		intent.putExtra(KEY_SESSION_ID, 0);
		intent.putExtra(KEY_CONTACT_IDS, contactIds);
		baseActivity.simpleStartActivityForResult(GroupMemberActivity.class, ActivityRequestCode.GROUP_MEMBER_REQUEST_CODE, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("group_member_layout"));
		initData();
	}

	@Override
	protected void initData() {
		mSession = Session.getInstance(this);
		mContaction = Contaction.getInstance(this, this);
		// An absent id defaults to 0, which selects create mode.
		mSessionId = getIntent().getExtras().getInt(KEY_SESSION_ID, 0);
		if (mSessionId > 0) {
			Session session = Session.getInstance(null);
			// The user counts as creator only when getSelfIsGroupCreater returns a positive value.
			isManager = (session.getSelfIsGroupCreater(mSessionId) > 0);
		} else {
			isManager = false;
		}
		finishButton = (Button) findViewById(Skin.getViewId("finish_button"));
		TextView titleText = (TextView) findViewById(Skin.getViewId("group_member_manager_title"));
		/** 非群主的群成员 */
		if (!isManager && mSessionId > 0) {
			finishButton.setVisibility(View.GONE);
			titleText.setText(R.string.group_member_title);
			// 这儿判断自己为非群主，那么隐藏群头像，主题的view
			findViewById(Skin.getViewId("group_info_setting_layout")).setVisibility(View.GONE);
			mAdapter = new GroupMemberAdapter(this, mSession, mContaction, mSessionId, isManager);
		} else {
			/** 群主管理群，或创建群 */
			mSelectPic = new SelectPic(this, this, Config.HEAD_IMG_HEIGHT, Config.HEAD_IMG_WIDTH);
			// mSelectPic and the icon and theme views are wired up only in creator or create mode,
			// so the camera and photo menu actions depend on this branch.
			finishButton.setOnClickListener(mOnClickListener);
			groupIcon = (ImageView) findViewById(Skin.getViewId("group_icon"));
			groupIcon.setOnClickListener(mOnClickListener);
			setGroupIconButton = (TextView) findViewById(Skin.getViewId("setting_group_icon"));
			setGroupIconButton.setOnClickListener(mOnClickListener);
			groupThemeEditText = (EditText) findViewById(Skin.getViewId("group_theme"));
			// 如果自己是群主，则显示群信息
			if (isManager) {
				// 设置群主题的值
				mGroupTheme = mSession.getSessionGrouptheme(mSessionId);
				groupThemeEditText.setText(mGroupTheme);
				// 群头像
				mGoupIconPath = mSession.getGroupIconPath(mSessionId);
				// An empty stored path falls back to the default group face.
				if (!TextUtils.isEmpty(mGoupIconPath)) {
					Bitmap groupBit = CommonUtil.roundCornerAvatarLoad(this, mGoupIconPath, true);
					groupIcon.setImageBitmap(groupBit);
				} else {
					// 没有群头像则显示默认头像
					groupIcon.setImageResource(R.drawable.ic_face_group);
				}
				groupIcon.setVisibility(View.VISIBLE);
				setGroupIconButton.setVisibility(View.GONE);
				titleText.setText(R.string.group_member_manager_title);
				// 群成员列表
				mAdapter = new GroupMemberAdapter(this, mSession, mContaction, mSessionId, isManager);
			} else {
				// 创建群
				titleText.setText(R.string.group_creat);
				// In create mode the members come from the int array passed by
				// startMeForBuildGroup, not from the session.
				int[] newGroupMember = getIntent().getExtras().getIntArray(KEY_CONTACT_IDS);
				// 群成员列表
				mAdapter = new GroupMemberAdapter(this, mSession, mContaction, mSessionId, newGroupMember, isManager);
			}
		}
		GridView gridView = (GridView) findViewById(Skin.getViewId("group_member_gridview"));
		gridView.setAdapter(mAdapter);
		gridView.requestFocus();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MenuCode.ContentMenuCode.MENU_DELETE:
			// 删除群成员
			int position = item.getGroupId();
			// The menu item's group id is read as the member's position in the adapter.
			mAdapter.removeMember(mAdapter.getItem(position));
			break;
		case MenuCode.ContentMenuCode.MENU_CAMERA_AVATAR:
			mSelectPic.getPicFromCameraPick();
			break;
		case MenuCode.ContentMenuCode.MENU_PHOTO_AVATAR:
			mSelectPic.getPicFromPhotoPick();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onViewClick(View v) {
		int viewId = v.getId();
		if (viewId == Skin.getViewId("finish_button")) {
			// Nothing is sent while the service is disconnected; a toast is shown and the screen
			// stays open.
			if (!MiyinApplication.isConnectService) {
				Toast.makeText(this, R.string.disConnectServer_validCodeTip, Toast.LENGTH_SHORT).show();
				return;
			}
			if (isManager) {
				// 有待删除的成员则先删除成员
				if (mAdapter.getDeleteMemberLength() > 0) {
					// Deletions go out first. Pending additions are sent from excute only after
					// the delete result arrives, so the two requests never overlap.
					mProgressDialog = SystemTools.openProgressDialog(this, getString(R.string.group_member_delete),
							getString(R.string.group_member_delete_tip), false);
					mProgressDialog.show();
					mSession.setDeleteSessionMember(mSessionId, mAdapter.getDeleteMemberIds());
					executeDeleteMember = true;
				} else if (mAdapter.getNewMemberLength() > 0) {
					mProgressDialog = SystemTools.openProgressDialog(this, getString(R.string.group_member_add),
							getString(R.string.group_member_join), false);
					mProgressDialog.show();
					mSession.setAddSessionMember(mSessionId, mAdapter.getNewMemberIds());
					// This flag also picks the failure toast in excute: false means the add step
					// failed.
					executeDeleteMember = false;
				} else {
					// 是否修改了群信息
					if (setModifyGroupInfo() <= 0) {
						// A return of 0 means there was nothing to change, so the screen closes at
						// once. Otherwise it waits for CMD_SESSION_UPDATE_DATA.
						finish();
					}
				}
			} else {
				// 自己不是群主（创建群时）
				// 如果群成员大于等于两个，则创建群
				if (mAdapter.getRealCount() >= CREAT_MIN_MEMBER) {
					// Create mode with at least two members: the group is built in one call
					// carrying members, theme and optional icon bytes.
					mProgressDialog = SystemTools.openProgressDialog(this, getString(R.string.group_creat),
							getString(R.string.building_group), false);
					mProgressDialog.show();
					// The array holds the first getRealCount adapter items; for example, 3 real
					// members give {getItem(0), getItem(1), getItem(2)}.
					int contactIds[] = new int[mAdapter.getRealCount()];
					for (int i = 0; i < mAdapter.getRealCount(); i++) {
						contactIds[i] = mAdapter.getItem(i);
					}
					String groupTheme = groupThemeEditText.getText().toString();
					byte[] groupIconBytes = null;
					if (!TextUtils.isEmpty(newGroupIconPath)) {
						Bitmap bit = BitmapFactory.decodeFile(newGroupIconPath);
						groupIconBytes = CommonUtil.getImageBytes(bit);
						// The bitmap is recycled only after its bytes have been extracted.
						bit.recycle();
					}
					mSession.setCreateGroup(contactIds, groupTheme, groupIconBytes);
				} else if (mAdapter.getRealCount() > 0) {
					// 如果群成员为一个，则打开新建个人会话
					String account = Contaction.getPhoneNum(mAdapter.getItem(0));
					// An existing session for that account is reused, and a new one is created
					// only when the lookup returns 0 or less.
					int sessionId = mSession.getSessionIdByAccount(account);
					if (sessionId <= 0) {
						sessionId = mSession.setCreateNewSession(mAdapter.getItem(0));
					}
					DetailListAct.startMe(this, sessionId);
					finish();
				} else {
					finish();
				}
			}
		} else if (viewId == Skin.getViewId("group_icon") || viewId == Skin.getViewId("setting_group_icon")) {
			// The tag becomes the context-menu header title in AddIconContextMenu.
			v.setTag(getString(R.string.group_setting_avatar));
			v.setOnCreateContextMenuListener(new AddIconContextMenu());
			v.showContextMenu();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and super is called only in that case.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ActivityRequestCode.MIYIN_USER_REQUEST_CODE:
				@SuppressWarnings("unchecked")
				HashMap<Integer, ContactBean> seletorReceiver = (HashMap<Integer, ContactBean>) data.getExtras().get(
						"selector");
				Log.d("GroupMemberActivity", "收到的人列表长度：" + seletorReceiver.size());
				if (!seletorReceiver.isEmpty()) {
					Integer[] array = new Integer[seletorReceiver.size()];
					// The selector map's keys are the contact ids that get added as pending new
					// members.
					Integer[] contactIds = seletorReceiver.keySet().toArray(array);
					mAdapter.addMember(contactIds);
				}
				break;
			default:
				// Other request codes belong to SelectPic, which reports the chosen image back
				// through excute.
				mSelectPic.onActivityResult(requestCode, resultCode, data);
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void handleServiceMessage(Message message) {
		switch (message.what) {
		case MessageCode.MSG_NET_CONNECT:
			mAdapter.checkMemberOnlineSatte();
			break;
		case MessageCode.MSG_NET_DISCONNECT:
			// Losing the connection dismisses any in-progress dialog, and existing groups also
			// mark their members offline.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (mSessionId > 0) {
				mAdapter.offlineState();
			}
			break;
		}
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		Log.d("GroupMemberActivity", "回调编码：" + cmdCode);
		switch (cmdCode) {
		case CMD_SESSION_MEMBER_CHANGE_RESULT:
			// 判断是否为修改群信息
			if (!modifyGroupInfo) {
				Object[] data = (Object[]) params;
				// data[0] holds the session id and data[2] the result code.
				boolean isSuccess = (int) data[2] == RESULT_SUCCESS;
				int sessionId = (int) data[0];
				// 如果是创建群
				if (mSessionId <= 0) {
					// In create mode a success adopts the new session id and opens its chat. A
					// failure only toasts and keeps the screen open for another try.
					if (isSuccess) {

						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						mSessionId = sessionId;
						DetailListAct.startMe(this, mSessionId);
						finish();
					} else {
						Toast.makeText(this, R.string.build_group_fail, Toast.LENGTH_SHORT).show();
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}
				} else {
					// 添加和删除群成员
					if (isManager && sessionId == mSessionId) {
						// Results for other sessions, or when not the creator, are ignored.
						Message msg;
						if (isSuccess) {
							if (executeDeleteMember) {
								executeDeleteMember = false;
								// After a successful delete, pending additions are sent next and
								// reuse the same dialog, now retitled.
								if (mAdapter.getNewMemberLength() > 0) {
									mProgressDialog.setTitle(R.string.group_member_add);
									mProgressDialog.setMessage(getString(R.string.group_member_join));
									mSession.setAddSessionMember(mSessionId, mAdapter.getNewMemberIds());
								} else {
									// dispatchMessage runs handleMessage immediately on this
									// thread, moving straight to the group-info step.
									mHandler.dispatchMessage(mHandler.obtainMessage());
								}
							} else {
								// 添加成员完成后，判断群信息是否修改，如果修改，则通知服务修改
								msg = mHandler.obtainMessage();
								mHandler.dispatchMessage(msg);
							}

						} else {
							// 如果添加/删除群成员失败
							if (!modifyGroupInfo) {
								// The toast names the step that failed, based on
								// executeDeleteMember, and the screen then closes.
								Toast.makeText(this,
										executeDeleteMember ? getString(R.string.delete_session_member_fail)
												: getString(R.string.add_session_member_fail), Toast.LENGTH_SHORT)
										.show();
								finish();
							}
						}
					}
				}
			}
			break;
		case CMD_SESSION_UPDATE_DATA:
			// Only updates started by setModifyGroupInfo are acted on; resultData[1] above 0 means
			// success, and the screen closes either way.
			if (modifyGroupInfo) {
				int[] resultData = (int[]) params;
				int result = resultData[1];
				if (result > 0) {
					// 修改群信息成功
					Toast.makeText(this, R.string.group_modify_success, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.group_modify_fail, Toast.LENGTH_SHORT).show();
				}
				finish();
			}
			break;
		case CMD_GET_SELECT_PHOTO: // 普通相机拍照
		case CMD_GET_TAKE_PHOTO:
		case CMD_CLIP_PHOTO:
			// The path is kept for upload at finish time and shown right away, with the set-icon
			// button hidden.
			newGroupIconPath = String.valueOf(params);
			Bitmap bit = CommonUtil.roundCornerAvatarLoad(this, newGroupIconPath, true);
			groupIcon.setImageBitmap(bit);
			groupIcon.setVisibility(View.VISIBLE);
			setGroupIconButton.setVisibility(View.GONE);
			break;
		default:
			// Codes not handled here, such as member data updates, are forwarded to the adapter.
			mAdapter.excute(cmdCode, params);
			break;
		}
		return null;
	}

	/**
	 * 修改群信息
	 */
	private int setModifyGroupInfo() {
		// Returns 0 when neither theme nor icon changed. Otherwise it returns what
		// Session.setModifyGroupInfo returns, and callers finish only when the value is 0 or less.
		int modifyResult = 0;
		byte[] newGroupIconData = null;
		// 是否需要修改群头像
		if (!TextUtils.isEmpty(newGroupIconPath) && !newGroupIconPath.equals(mGoupIconPath)) {
			Bitmap bit = BitmapFactory.decodeFile(newGroupIconPath);
			newGroupIconData = CommonUtil.getImageBytes(bit);
			bit.recycle();
		}
		String newGroupTheme = groupThemeEditText.getText().toString();
		// 修改了主题
		boolean freshTheme = false;
		// A null stored theme counts as changed, because equals(null) is false.
		if (newGroupTheme != null && !newGroupTheme.equals(mGroupTheme)) {
			freshTheme = true;
		}
		// 修改了群头像或修改了主题
		if (freshTheme || newGroupIconData != null) {
			mProgressDialog = SystemTools.openProgressDialog(this, getString(R.string.group_modify_info_tips),
					getString(R.string.group_modify_info), false);
			mProgressDialog.show();
			// The flag is set before the request so that excute routes the later results to the
			// update branch.
			modifyGroupInfo = true;
			// 修改群信息
			modifyResult = mSession.setModifyGroupInfo(mSessionId, newGroupTheme, newGroupIconData);
		}
		return modifyResult;
	}

	@Override
	public void finish() {
		// The dialog is dismissed on every exit path so it never outlives the activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.finish();
	}

	private Handler mHandler = new Handler() {

		/* 获取消息 */
		@Override
		public void handleMessage(Message msg) {

			// Final step of the finish chain: close now if nothing else is to be sent.
			if (setModifyGroupInfo() <= 0) {
				finish();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 添加群头像菜单
	 */
	public class AddIconContextMenu implements View.OnCreateContextMenuListener {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The header reads the tag set in onViewClick, and the two items map to the camera and
			// photo cases in onContextItemSelected.
			String title = String.valueOf(v.getTag());
			menu.setHeaderTitle(title);
			menu.add(0, MenuCode.ContentMenuCode.MENU_CAMERA_AVATAR, 0, getString(R.string.func_camera));
			menu.add(0, MenuCode.ContentMenuCode.MENU_PHOTO_AVATAR, 0, getString(R.string.func_photo));
		}

	}
}
