package com.ixvatro;

/**
 * 会话类型
 */
enum SessionType {	
	/**
	 * Declaration order fixes ordinals: Single is 0, Group is 1.
	 */
	Single,//单聊会话
	Group//群组会话
}
