/*
 * Listener for CallbackEvents; getCatagory decides which ObserverManager list it is filed under.
 */
package com.ixvatro.miyin.obverser;

public interface CallbackListener {

	void excute(CallbackEvent event);

	int getCatagory();
}
