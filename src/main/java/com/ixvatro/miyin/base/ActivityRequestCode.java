package com.ixvatro.miyin.base;

/*
 * Activity RequestCode
 */
public class ActivityRequestCode {
	// BuildNewMsgActivityRequestCode
	public static final int BUILD_NEW_MSG_REQUEST_CODE = 0;
	// 聊天详情返回能选到通讯录的requestCode
	public static final int DETAIL_REQUEST_CODE = 1;
	// 安全保护返回能选到通讯录的requestCode
	public static final int SETTING_SAFE_REQUEST_CODE = 2;
	// 143花名册返回能选到通讯录的requestCode
	public static final int MIYIN_USER_REQUEST_CODE = 3;
	// 群组成员管理返回能选到通讯录的requestCode
	public static final int GROUP_MEMBER_REQUEST_CODE = 4;
	// 新建信息时复制延迟信息，打开延迟时间设置的requestCode
	public static final int REQUEST_BUILE_DELAY_CODE = 5;
	// 聊天详情会话时，延迟时间设置的requestCode
	public static final int REQUEST_CONTENT_DELAY_CODE = 6;
	// ActionBar更换个人名片背景的requestCode
	public static final int REQUEST_CHANGE_CARD_BG_CODE = 7;
	// ActionBar更换会话背景的requestCode
	public static final int REQUEST_CHANGE_CHAT_BG_CODE = 8;
	// 个人名片设置昵称requestCode
	public static final int SETTING_NICK_REQUEST_CODE = 9;
	// 个人名片设置签名requestCode
	public static final int SETTING_SIGNATURE_REQUEST_CODE = 10;
	// 我的收藏设置requestCode
	public static final int REQUEST_FAVORITE_CODE = 11;
	// 设置分享联系人给谁
	public static final int REQUEST_CONTACT_CONTENT = 12;
}
