package com.ixvatro;

/**
 * Declaration order fixes ordinals: New is 0, Update is 1.
 */
enum UpdateType {	
	/**新建*/
	New,
	/**更新*/
	Update
}
