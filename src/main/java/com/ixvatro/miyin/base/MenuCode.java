/*
 * Holds menu item ids: options-menu ids are in the 100s and context-menu ids in the 200s, so the
 * two sets never share a value. BaseActivity adds MENU_ID_CLOSE as its exit item and matches it in
 * onOptionsItemSelected.
 */
package com.ixvatro.miyin.base;

public final class MenuCode
{
	public static final class OptionsMenuCode
	{
		// Menu_ID_UPDATE
		public static final int MENU_ID_UPDATE = 100;
		// Menu_ID_CLOSE
		public static final int MENU_ID_CLOSE = 101;
		// Menu_ID_OPERATION_EXPLAIN
		public static final int MENU_ID_OPERATION_EXPLAIN = 102;
		// Menu_ID_DETAIL_BG
		public static final int MENU_ID_DETAIL_BG = 103;
		// Menu_ID_LISTENER_MODE
		public static final int MENU_ID_LISTENER_MODE = 104;
		// Menu_ID_MULTIPLE_DELETE
		public static final int MENU_ID_MULTIPLE_DELETE = 105;
		// Menu_ID_CALL
		public static final int MENU_ID_CALL = 106;
		// Menu_ID_EXIT_GROUP
		public static final int MENU_EXIT_GROUP = 107;
		// Menu_GROUP_MANAGER
		public static final int MENU_GROUP_MANAGER = 108;
		// Menu_GROUP_Member
		public static final int MENU_GROUP_MEMBER = 109;
	}

	public static final class ContentMenuCode
	{
		public static final int MENU_COPY = 200; // 复制上下文菜单中的复制选项菜单Id
		public static final int MENU_PASTE = 201; // 粘贴上下文菜单中的粘贴选项菜单Id
		public static final int MENU_DELETE = 202; // 删除上下文菜单中的删除选项菜单Id
		public static final int MENU_TRANSMIT = 203; // 转发上下文菜单中的转发选项菜单Id
		public static final int MENU_CANCEL_FAVORITES = 204; // 取消收藏
		public static final int MENU_FAVORITES = 205; // 收藏
		public static final int MENU_ENCRYPT = 206; //加密
        public static final int MENU_UNENCRYPT = 207;//解密 
        /**
         * Has the same name as OptionsMenuCode.MENU_EXIT_GROUP but the value 208, so the enclosing
         * class decides which id is meant.
         */
        public static final int MENU_EXIT_GROUP = 208;
        public static final int MENU_DELETE_GROUP_MEMBER = 209;
		public static final int MENU_CANCEL_SEND = 210; // 取消重发
		public static final int MENU_CAMERA_AVATAR = 211;// 相机抓取头像 
		public static final int MENU_PHOTO_AVATAR = 212;// 从相册抓取头像 
		public static final int MENU_SETTING_AVATAR = 213;// 编辑新头像 
		public static final int MENU_DELETE_AVATAR = 214;// 删除头像 

	}
}
