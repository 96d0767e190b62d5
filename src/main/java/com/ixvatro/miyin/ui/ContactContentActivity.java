/*
 * Shows either the signed-in user's own card or one contact's details, chosen by the model extra
 * read in onCreate; initData then fills the views from Setting (card) or from Contaction and
 * ContactBean (contact). A RefreshSelfLocation runnable on a worker thread turns stored
 * coordinates into a place text and, for a contact, a distance, and posts the result to mHandler,
 * which updates the views on the main thread. Updates about avatars, photos and contacts arrive
 * through excute, and results from the nickname, signature and background screens through
 * onActivityResult; other request codes go to the avatar adapter. The switch listener starts a
 * refresh only while getLocationThread is null, and each run clears that field when done.
 */
package com.ixvatro.miyin.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amap.mapapi.core.GeoPoint;
import com.ixvatro.Contaction;
import com.ixvatro.Session;
import com.ixvatro.Setting;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ContactAvatarAdapter;
import com.ixvatro.miyin.base.ActivityRequestCode;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.ContactBean;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.CommonUtil;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.MapUtil;
import com.ixvatro.miyin.util.SystemTools;

import java.util.ArrayList;

public class ContactContentActivity extends BaseActivity implements
		ICallBackListener {

	public static final String TAG = "ContactContentActivity";
	public static final String KEY_CONTACT_ID = "contactId";
	public static final String KEY_OPEN_DETAIL = "open_detail";
	public static final String KEY_MODEL = "model";
	public static final int MODEL_CONTACT_INFO = 0;
	public static final int MODEL_CARD = 1;
	/**
	 * Message codes for mHandler: REFRESH_SELF_LOCATION carries a String, REFRESH_CONTACT_LOCATION
	 * a two-element String array of place text and distance text.
	 */
	private final int REFRESH_SELF_LOCATION = 2;
	private final int REFRESH_CONTACT_LOCATION = 3;
	private Contaction mContaction = null;
	private Setting mSetting = null;
	private MapUtil mMapUtil = MapUtil.getInstance();
	private ArrayList<Integer> avatarList = null;
	private ContactBean mContactBean = null;
	/**
	 * Stays -1 when the intent carries no contact id.
	 */
	private int mContactId = -1;
	private boolean canOpenDetail = false;
	/**
	 * Either MODEL_CONTACT_INFO or MODEL_CARD; it is set only in onCreate.
	 */
	private int modeNumber = 0;
	// 头像
	private ImageView avatarImageView = null;
	// 用户名
	private TextView userNameTextView = null;
	// 当前用户的说说
	private TextView signatureTextView = null;
	// 修改昵称
	private Button changeNickButton = null;
	// 修改说说
	private Button changeSignatureButton = null;
	// 修改名片签
	private ImageButton changeCardBgButton = null;
	private TextView nickTextView = null;
	private TextView accountTextView = null;
	// 当前位置
	private TextView placeTextView = null;
	// 相距
	private TextView distanceTextView = null;
	// 开关
	private ToggleButton placeSwitch = null;
	/**
	 * Assigned whenever a RefreshSelfLocation thread is started, and set back to null by the
	 * runnable as its last step.
	 */
	private Thread getLocationThread = null;
	// 头像控制部分
	private TextView notHaveAvatarTip = null;
	private GridView avatarGridView = null;
	private ContactAvatarAdapter mAdapter = null;
	/**
	 * Sent back to the caller in the result intent under the TAG key when the avatar changes in
	 * card mode.
	 */
	private boolean avatarIsChange = true;
	// 判断当前线程状态
	private boolean freshSelfLocation = true;

	/**
	 * 
	 * @param requestCode
	 *            返回码
	 * @param contactId
	 *            联系人Id
	 * @param canOpenDetail
	 *            是否可以打开聊天窗口
	 * @param model
	 *            打开是联系人详细信息 ，还是名片信息 ，0为联系人详细信息，1为名片
	 * @param baseActivity
	 */
	public static void startMeForResult(int requestCode, int contactId,
			boolean canOpenDetail, int model, BaseActivity baseActivity) {
		// onCreate reads these three extras back under the same keys.
		Intent intent = new Intent();
		intent.putExtra(KEY_CONTACT_ID, contactId);
		intent.putExtra(KEY_OPEN_DETAIL, canOpenDetail);
		intent.putExtra(KEY_MODEL, model);
		baseActivity.simpleStartActivityForResult(ContactContentActivity.class,
				requestCode, intent);
	}

	public static void startMe(int contactId, boolean canOpenDetail, int model,
			BaseActivity baseActivity) {
		// Same as startMeForResult, with REQUEST_CONTACT_CONTENT as the request code.
		startMeForResult(ActivityRequestCode.REQUEST_CONTACT_CONTENT, contactId, canOpenDetail, model, baseActivity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up by name through Skin, so the skin's layout must define every id used
		// in this class.
		setContentView(Skin.getLayout("contact_content_layout"));
		Intent intent = getIntent();
		modeNumber = intent.getIntExtra(KEY_MODEL, MODEL_CONTACT_INFO);
		// Missing extras fall back to contact-info mode, no chat button and contact id -1.
		canOpenDetail = intent.getExtras().getBoolean(KEY_OPEN_DETAIL, false);
		mContactId = intent.getIntExtra(KEY_CONTACT_ID, -1);
		avatarImageView = (ImageView) findViewById(Skin
				.getViewId("avatar_imageView"));
		userNameTextView = (TextView) findViewById(Skin.getViewId("user_name"));
		signatureTextView = (TextView) findViewById(Skin.getViewId("signature"));
		changeNickButton = (Button) findViewById(Skin
				.getViewId("change_nick_button"));
		changeSignatureButton = (Button) findViewById(Skin
				.getViewId("change_signature_button"));
		changeCardBgButton = (ImageButton) findViewById(Skin
				.getViewId("change_card_bg_button"));
		nickTextView = (TextView) findViewById(Skin.getViewId("nick_textview"));
		accountTextView = (TextView) findViewById(Skin
				.getViewId("account_textview"));
		placeTextView = (TextView) findViewById(Skin
				.getViewId("place_textview"));
		distanceTextView = (TextView) findViewById(Skin
				.getViewId("distance_textview"));
		placeSwitch = (ToggleButton) findViewById(Skin
				.getViewId("place_switch_button"));

		notHaveAvatarTip = (TextView) findViewById(Skin
				.getViewId("not_have_avatar_textview"));
		avatarGridView = (GridView) findViewById(Skin
				.getViewId("avatar_show_gridview"));
		// Must exist before initData, which fills it with photo ids and hands it to the adapter.
		avatarList = new ArrayList<Integer>();
		initData();
	}

	@Override
	protected void initData() {

		mContaction = Contaction.getInstance(ContactContentActivity.this, this);
		// Card mode shows the current user's own data from Setting and enables the editing
		// controls and the location switch.
		if (modeNumber == MODEL_CARD) {
			nickTextView.setVisibility(View.GONE);
			mSetting = Setting.getInstance(null);

			// 地理位置开关
			boolean placeSwitchOpen = MiyinPreference.getLocationSwitch();
			placeSwitch.setChecked(placeSwitchOpen);
			placeSwitch.setOnCheckedChangeListener(checkListener);

			loadCardBg();
			// The refresh starts whatever the switch says; with the switch off the runnable just
			// posts the switch tip.
			getLocationThread = new Thread(new RefreshSelfLocation(true));
			getLocationThread.start();

			Bitmap bit = CommonUtil.roundCornerAvatarLoad(
					ContactContentActivity.this,
					mSetting.nativeGetSelfHeadiconPath(), true);
			avatarImageView.setImageBitmap(bit);
			// mAdapter is assigned further down in this method, before any click can be delivered.
			avatarImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mAdapter.selectpicContentMenu(v, false,
							getString(R.string.contact_setting_avatar));
				}
			});
			userNameTextView.setText(mSetting.getSelfNickname());
			Log.d(TAG, "phone:" + getString(R.string.preference_user_id1, ContactBean
					.formatPhoneNumber(mSetting.getPhoneNum())));
			accountTextView
					.setText(Html
							.fromHtml(getString(
									R.string.preference_user_id1,
									ContactBean.formatPhoneNumber(mSetting
											.getPhoneNum()))));
			signatureTextView.setText(mSetting.getSelfSignature());
			changeNickButton.setOnClickListener(mOnClickListener);
			changeSignatureButton.setOnClickListener(mOnClickListener);
			changeCardBgButton.setOnClickListener(mOnClickListener);
			int[] photoArray = Setting.getSelfPhotoList(8);
			// With no photos, the tip is shown with the contact_opt_tip text; otherwise each id is
			// copied into avatarList for the adapter.
			if (photoArray.length <= 0) {
				notHaveAvatarTip.setVisibility(View.VISIBLE);
				notHaveAvatarTip.setText(R.string.contact_opt_tip);
			} else {
				for (int i = 0; i < photoArray.length; i++) {
					avatarList.add(photoArray[i]);
				}
			}
			// The grid is 55 dp wide per avatar: 3 avatars give 165 dp, converted to pixels; no
			// avatars give width 0.
			int width = SystemTools.dip2px(ContactContentActivity.this,
					avatarList.size() * 55);
			avatarGridView.setLayoutParams(new LinearLayout.LayoutParams(width,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mAdapter = new ContactAvatarAdapter(ContactContentActivity.this,
					this, avatarList, MODEL_CARD);
		} else {
			// Contact mode hides every editing control and the location switch.
			placeSwitch.setVisibility(View.GONE);
			changeNickButton.setVisibility(View.GONE);
			changeSignatureButton.setVisibility(View.GONE);
			changeCardBgButton.setVisibility(View.GONE);

			// mContactBean is needed by initBaseInfo and later by the chat button.
			mContactBean = ContactBean.parseContactBean(mContaction, mContactId);
			initBaseInfo();
			int[] photoArray = mContaction.getContactionPhotoList(mContactId);
			if (photoArray.length <= 0) {
				notHaveAvatarTip.setVisibility(View.VISIBLE);
			} else {
				for (int i = 0; i < photoArray.length; i++) {
					avatarList.add(photoArray[i]);
				}
			}

			int width = SystemTools.dip2px(ContactContentActivity.this,
					avatarList.size() * 55);
			avatarGridView.setLayoutParams(new LinearLayout.LayoutParams(width,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			mAdapter = new ContactAvatarAdapter(ContactContentActivity.this,
					this, avatarList, MODEL_CONTACT_INFO);
			// No location refresh starts here in contact mode; it starts from excute when
			// CMD_CONTACT_FRESH arrives for this contact.
			mContaction.refreshContactionidEx(mContactId);
		}

		// The chat button is wired only in contact mode when the caller allowed it; otherwise the
		// whole bottom bar is hidden.
		if (canOpenDetail && modeNumber != MODEL_CARD) {
			findViewById(Skin.getViewId("gotoChat_button"))
					.setOnClickListener(mOnClickListener);
		} else {
			findViewById(Skin.getViewId("contact_bottom_layout"))
					.setVisibility(View.GONE);
		}
		// Set after both branches, each of which creates mAdapter.
		avatarGridView.setAdapter(mAdapter);

	}

	/**
	 * Fills avatar, name, nickname, phone and signature from Contaction; called from initData and
	 * again on CMD_CONTACT_FRESH.
	 */
	private void initBaseInfo() {
		String avatarPath = mContaction.nativeGetHeadiconPath(mContactId);
		avatarImageView.setImageBitmap(CommonUtil.roundCornerAvatarLoad(
				ContactContentActivity.this, avatarPath, true));
		userNameTextView.setText(mContactBean.name);
		signatureTextView.setText("");
		String nick = mContaction.getNickName(mContactId);
		if (TextUtils.isEmpty(nick)) {
			nickTextView.setVisibility(View.GONE);
		} else {
			nickTextView.setText(Html.fromHtml(getString(R.string.preference_nick1, nick)));
		}

		String phoneNum = ContactBean.formatPhoneNumber(mContactBean.phone);
		accountTextView.setText(Html.fromHtml(getString(R.string.preference_user_id1, phoneNum)));
		signatureTextView.setText(mContaction.getContactionSignature(mContactId));
	}

	@Override
	protected void onDestroy() {
		// Lets a RefreshSelfLocation still polling for the stored self location leave its wait
		// loop instead of sleeping on.
		freshSelfLocation = false;
		super.onDestroy();
	}

	/**
	 * Saves the switch state; turning it on while connected asks MapUtil to update the own
	 * location and starts a refresh unless one is already running. Turning it off changes no text
	 * until the next refresh.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			MiyinPreference.setLocationSwitch(isChecked);
			if (isChecked) {
				if (MiyinApplication.isConnectService) {
					MapUtil mapUtil = MapUtil.getInstance();
					mapUtil.updateSelfLocation();
					if (getLocationThread == null) {
						boolean isOptSelfLocation = true;
						if (modeNumber == MODEL_CARD) {
							isOptSelfLocation = true;
						} else {
							isOptSelfLocation = false;
						}
						getLocationThread = new Thread(new RefreshSelfLocation(
								isOptSelfLocation));
						getLocationThread.start();
					}

				}
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so handleMessage updates views there for the
	 * worker thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_SELF_LOCATION:
				String myLocation = String.valueOf(msg.obj);
				placeTextView.setText(myLocation);
				break;
			case REFRESH_CONTACT_LOCATION:
				if (msg.obj != null) {
					// Either entry may be null; its view is then left unchanged.
					String[] locationInfo = (String[]) msg.obj;
					String location = locationInfo[0];
					String distance = locationInfo[1];
					if (distance != null) {
						distanceTextView.setText(distance);
						distanceTextView.setVisibility(View.VISIBLE);
					}
					if (location != null) {
						placeTextView.setText(location);
						placeTextView.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on a worker thread. With isOptSelfLocation true it reports the user's stored location
	 * as a String; with false it reports the contact's location plus the distance from the user as
	 * a String array.
	 */
	private class RefreshSelfLocation implements Runnable {

		private boolean isOptSelfLocation = true;

		public RefreshSelfLocation(boolean isOptSelfLocation) {
			this.isOptSelfLocation = isOptSelfLocation;
		}

		@Override
		public void run() {
			String locationText = null;
			Object o = null;
			int msgCode = 0;

			double geoLong = 0;
			double geoLat = 0;
			// 标记，获取定位信息是否成功或有效
			boolean getLocationSuccess = false;

			// 更新本人定位信息
			if (isOptSelfLocation) {
				// 更新本人定位信息
				if (!MiyinPreference.getLocationSwitch()) {
					// With the switch off no coordinates are read, so the tip is the text that
					// gets posted.
					locationText = getString(R.string.location_switch_tips);
				} else {
					// 获取当前位置的经纬度

					try {
						String locationStr = MiyinPreference
								.getSelfLocation();
						// Polls every 100 ms until a location has been stored or onDestroy clears
						// freshSelfLocation.
						while (TextUtils.isEmpty(locationStr)
								&& freshSelfLocation == true) {
							Thread.sleep(100);
							locationStr = MiyinPreference
									.getSelfLocation();
						}
						if (!TextUtils.isEmpty(locationStr)) {
							// Stored as "latitude,longitude": "30.5,114.3" gives geoLat 30.5 and
							// geoLong 114.3.
							String geo[] = locationStr.split(",");
							geoLong = Double.parseDouble(geo[1]);
							geoLat = Double.parseDouble(geo[0]);
							getLocationSuccess = true;
						} 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// o holds the switch tip here, or null; the code below may replace it.
				msgCode = REFRESH_SELF_LOCATION;
				o = locationText;
			} else if (MiyinApplication.isConnectService) {
				// 更新好友位置信息
				locationText = mContaction
						.getContactLocation(mContactId);

				// The contact's location uses the same "latitude,longitude" format.
				if (!TextUtils.isEmpty(locationText)) {
					String[] locationStrs = locationText.split(",");
					geoLong = Double.parseDouble(locationStrs[1]);
					geoLat = Double.parseDouble(locationStrs[0]);
					getLocationSuccess = true;
				}
				msgCode = REFRESH_CONTACT_LOCATION;
			}

			// A place text needs both a service connection and parsed coordinates.
			if (MiyinApplication.isConnectService && getLocationSuccess) {
				// 通过经纬度获取位置文本信息

				String[] myLocation = mMapUtil
						.getLocationText(geoLong, geoLat, 3);
				if (myLocation != null) {
					// The last element of the returned array becomes the place text; a null result
					// gives the failure text.
					locationText = myLocation[myLocation.length - 1];
				} else {
					locationText = getString(R.string.location_fresh_fail);
				}
				String[] locationInfoObj = new String[2];
				locationInfoObj[0] = locationText;
				// 获取自己的位置信息
				// 判断是否是定位自己的信息
				if (!isOptSelfLocation) {
					// The distance is computed only for a contact, from the user's own stored
					// location to the contact's. With no own location, entry 1 stays null and the
					// distance view is left alone.
					String locationStr = MiyinPreference
							.getSelfLocation();
					if (!TextUtils.isEmpty(locationStr)) {
						GeoPoint startPoint = mMapUtil
								.getGeoPoint(locationStr);
						GeoPoint endPoint = mMapUtil.getGeoPoint(geoLong,
								geoLat);
						float distance = mMapUtil.getDistance(startPoint,
								endPoint);
						locationInfoObj[1] = mMapUtil
								.getDistanceText(distance);

					}

				}

				// 当前为更新自己的位置信息
				if (isOptSelfLocation) {
					o = locationText;
				} else {
					o = locationInfoObj;
				}
			} else {
				// A failure text is produced for contact mode, and for self mode when a stored
				// location could not be turned into text. Otherwise, in self mode, o keeps the
				// value assigned at the end of the self branch (the switch tip).
				if (isOptSelfLocation == false || locationText == null) {
					Log.d(TAG, "获取位置失败");
					locationText = getString(R.string.location_fresh_fail);
					if (isOptSelfLocation) {
						o = locationText;
					} else {
						String[] locationInfoObj = new String[2];
						locationInfoObj[0] = locationText;
						locationInfoObj[1] = null;
						o = locationInfoObj;
					}
				}
			}
			// 发送消息，更新UI
			Message msg = mHandler.obtainMessage();
			// In contact mode without a service connection msgCode stays 0, which mHandler's
			// default case ignores.
			msg.what = msgCode;
			msg.obj = o;
			mHandler.sendMessage(msg);
			// Clearing the field allows the switch listener to start another refresh.
			getLocationThread = null;
		}
	}

	@Override
	protected void onViewClick(View v) {
		int viewId = v.getId();
		if (viewId == Skin.getViewId("gotoChat_button")) {
			int sessionId = Session.getInstance(null).getSessionIdByAccount(
					mContactBean.phone);
			if (sessionId <= 0) {
				Toast.makeText(this, R.string.sendMyself, Toast.LENGTH_SHORT)
						.show();
			} else {
				DetailListAct.startMe(this, sessionId);
			}
		} else if (viewId == Skin.getViewId("change_card_bg_button")) {
			// 更换名片背景
			simpleStartActivityForResult(CardBgActivity.class, ActivityRequestCode.REQUEST_CHANGE_CARD_BG_CODE);
		} else if (viewId == Skin.getViewId("change_nick_button")) {
			// 更换昵称
			SettingInfoActivity.startMe(this,
					SettingInfoActivity.SETTING_TYPE_NICK, userNameTextView
							.getText().toString(), ActivityRequestCode.SETTING_NICK_REQUEST_CODE);
		} else if (viewId == Skin.getViewId("change_signature_button")) {
			SettingInfoActivity.startMe(
					this,
					SettingInfoActivity.SETTING_TYPE_SIGNATURE,
					signatureTextView.getText().toString(), ActivityRequestCode.SETTING_SIGNATURE_REQUEST_CODE);
		}
	}

	@Override
	public Object excute(int cmdCode, Object params) {
		switch (cmdCode) {
		// 修改头像成功
		case CMD_MODIFY_USER_INFO:
			// params is turned into the new avatar file path with String.valueOf.
			String avatarPath = String.valueOf(params);
			Bitmap bit = CommonUtil.roundCornerAvatarLoad(
					ContactContentActivity.this, avatarPath, true);
			avatarImageView.setImageBitmap(bit);
			// In card mode the caller learns of the new avatar from the result extra keyed by TAG.
			if (modeNumber == MODEL_CARD) {
				avatarIsChange = true;
				Intent intent = new Intent();
				intent.putExtra(TAG, avatarIsChange);
				setResult(RESULT_OK, intent);
			}
			break;
		// 修改/删除头像属性
		case CMD_SELF_PHOTO_CHANGE:
			// params must be a Boolean: true shows the no-avatar tip, false hides it.
			boolean isShowTip = (Boolean) params;
			if (isShowTip) {
				// The tip text is replaced only for an empty card-mode grid; otherwise the tip
				// keeps its current text.
				if (modeNumber == MODEL_CARD && mAdapter.getCount() <= 0) {
					notHaveAvatarTip.setText(R.string.contact_opt_tip);
				}
				notHaveAvatarTip.setVisibility(View.VISIBLE);
			} else {
				notHaveAvatarTip.setVisibility(View.GONE);
			}
			break;
		case CMD_CONTACT_PHOTO_FRESH:
			// Refreshes for other contacts are ignored; for this one the adapter gets the fresh
			// photo list.
			int contactId = (Integer) params;
			if (contactId == mContactId) {
				notHaveAvatarTip.setVisibility(View.GONE);
				int[] photoArray = mContaction
						.getContactionPhotoList(mContactId);
				mAdapter.replaceData(photoArray);
			}
			break;
		case CMD_CONTACT_FRESH:
			int id = (Integer) params;
			// Only an update of the contact shown in contact mode concerns this screen; the own
			// card keeps its own location row.
			if (modeNumber == MODEL_CARD || id != mContactId) {
				break;
			}
			initBaseInfo();
			// An empty location hides the location row and its divider; otherwise a contact-mode
			// refresh starts.
			String locationStr = mContaction
					.getContactLocation(mContactId);
			if (TextUtils.isEmpty(locationStr)) {
				findViewById(Skin.getViewId("location_layout")).setVisibility(
						View.GONE);
				findViewById(Skin.getViewId("spit_line")).setVisibility(
						View.GONE);
			} else {
				getLocationThread = new Thread(new RefreshSelfLocation(false));
				getLocationThread.start();
			}
			break;
		default:
			break;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 修改卡片背景,加载背景
		case ActivityRequestCode.REQUEST_CHANGE_CARD_BG_CODE:
			loadCardBg();
			break;
		case ActivityRequestCode.SETTING_NICK_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				userNameTextView.setText(mSetting.getSelfNickname());
			}
			break;
		case ActivityRequestCode.SETTING_SIGNATURE_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				signatureTextView.setText(mSetting.getSelfSignature());
			}
			break;
		default:
			mAdapter.onActivityResult(requestCode, resultCode, data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 加载背景
	 */
	private void loadCardBg() {
		ImageView cardImageView = (ImageView) findViewById(Skin
				.getViewId("business_card_bg"));
		int cardBgId = MiyinPreference.getCardBgId();
		if (cardBgId >= 0) {
			String cardImagePath = null;
			if (cardBgId == 0) {
				cardImagePath = (new StringBuilder(String.valueOf(Config.CAMERA_PATH)).append(
						"cardLocalBg").append(".jpg").toString());
			} else {
				cardImagePath = (new StringBuilder(String.valueOf(Config.CAMERA_PATH)).append(
						mContaction.getPhotoLargeFilename(cardBgId)).toString());
			}

			if (cardImagePath != null && (FileUtil.fileExists(cardImagePath))) {
				cardImageView.setBackgroundDrawable(Drawable
						.createFromPath(cardImagePath));
			} else {
				cardImageView.setBackgroundDrawable(Skin
						.getDrawable("contact_content_title_default_bg"));
			}
		} else {
			cardImageView.setBackgroundDrawable(Skin
					.getDrawable("contact_content_title_default_bg"));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		mAdapter.onContextItemSelected(item);
		return super.onContextItemSelected(item);
	}

}
