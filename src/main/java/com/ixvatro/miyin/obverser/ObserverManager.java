/*
 * Dispatches CallbackEvents to listeners grouped by category in one static map behind a single
 * instance. addListener files a listener under its category. fireCallback calls every listener in
 * that category's list in registration order, and removeListener takes it out again.
 */
package com.ixvatro.miyin.obverser;

import java.util.ArrayList;
import java.util.HashMap;

public class ObserverManager {

	private static ObserverManager observer = new ObserverManager();
	private static HashMap<Integer, ArrayList<CallbackListener>> listenersMap = new HashMap<Integer, ArrayList<CallbackListener>>();
	
	private ObserverManager() {
	}

	public static ObserverManager getInstance() {
		return observer;
	}

	/**
	 * 增加一个监听器
	 * 
	 * @param listener
	 */
	public void addListener(CallbackListener listener) {
		if (listener != null) {
			// There is no duplicate check: adding the same listener twice makes it run twice per
			// event, and one removeListener call takes out only one copy.
			if (listenersMap.containsKey(listener.getCatagory())) {
				listenersMap.get(listener.getCatagory()).add(listener);
			} else {
				ArrayList<CallbackListener> listeners = new ArrayList<CallbackListener>();
				listeners.add(listener);
				listenersMap.put(listener.getCatagory(), listeners);
			}
		}
	}

	/**
	 * 删除一个监听器
	 * 
	 * @param listener
	 */
	public void removeListener(CallbackListener listener) {
		if (listener != null && listenersMap.containsKey(listener.getCatagory())){
			ArrayList<CallbackListener> listeners = listenersMap
					.get(listener.getCatagory());
			listeners.remove(listener);
			// Empty lists are dropped, so fireCallback sees null for a category with no listeners
			// and calls nothing.
			if (listeners.size() == 0){
				listenersMap.remove(listener.getCatagory());
			}
		}
	}

	/**
	 * 回调观察者
	 * 
	 * @param event
	 */
	public void fireCallback(CallbackEvent event) {
		if (event != null) {
			ArrayList<CallbackListener> listeners = listenersMap.get(event.getCatagory());
			if (listeners != null) {
				for (CallbackListener listener : listeners) {
					listener.excute(event);
				}
			}
		}
	}
}
