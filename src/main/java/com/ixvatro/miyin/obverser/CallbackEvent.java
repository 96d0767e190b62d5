/*
 * Pairs an untyped payload with a category code; ObserverManager.fireCallback uses the category to
 * pick which registered listeners get the event.
 */
package com.ixvatro.miyin.obverser;

public class CallbackEvent {
	private Object bean;
	/**
	 * Events built with the no-argument constructor default to SMS_RECEIVED.
	 */
	private int catagory = EventConsts.SMS_RECEIVED;

	public CallbackEvent() {
	}
	
	public CallbackEvent(Object bean, int catagory) {
		super();
		this.bean = bean;
		this.catagory = catagory;
	}

	public Object getBean() {
		return bean;
	}

	public void setBean(Object bean) {
		this.bean = bean;
	}

	public int getCatagory() {
		return catagory;
	}

	public void setCatagory(int catagory) {
		this.catagory = catagory;
	}
}
