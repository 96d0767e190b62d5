package com.ixvatro.miyin.util;

import com.ixvatro.Contaction;
import com.ixvatro.Conversation;
import com.ixvatro.miyin.obverser.ICallBackListener;

import java.util.ArrayList;

/**
 * Runs phone-contact, app-contact and conversation filtering on one worker thread per kind;
 * results go to mCallback with codes 502, 503 and 504.
 */
public class MiYinSearch {
	private Conversation mConversation = null;
	private Contaction mContaction = null;
	private ICallBackListener mCallback = null;
	
	private ArrayList<String> fliterConversationList = new ArrayList<String>();
	private ArrayList<String> fliterContactList = new ArrayList<String>();
	private ArrayList<String> fliterMiyinContactList = new ArrayList<String>();
	
	private Thread searchContactThread = null;
	private Thread searchMiyinContactThread = null;
	private Thread searchConversationThread = null;
	
	private Object searchConversationThreadLock = new Object();
	private Object searchContactLock = new Object();
	private Object searchMiyinContactLock = new Object();
	
	public MiYinSearch(Contaction mContaction, Conversation mConversation,
			ICallBackListener mCallback) {
		this.mConversation = mConversation;
		this.mContaction = mContaction;
		this.mCallback = mCallback;
	}


	/**
	 * 搜索手机联系人启动/开始
	 * @param fliter 过滤条件
	 */
	public void searchContactForFliter(String fliter){
		// The filter is queued before the thread check so a running worker picks it up; a new
		// thread starts only when none exists.
		addContactFliter(fliter);
		if(searchContactThread == null){
			searchContactThread = new SearchContactThread();
			searchContactThread.start();
		}
	}
	
	/**
	 * 手机搜索联系人结束/停止
	 */
	public void stopContactSearch(){
		// Interrupting does not cut a query short: the current result is still delivered, and the
		// thread ends at its next sleep.
		if(searchContactThread != null)
			searchContactThread.interrupt();
	}
	
	/**
	 * 搜索弥音联系人开始/启动
	 * @param fliter 过滤条件
	 */
	public void searchMiyinContactForFliter(String fliter){
		addMiyinContactFliter(fliter);
		if(searchMiyinContactThread == null){
			searchMiyinContactThread = new SearchMiyinContactThread();
			searchMiyinContactThread.start();
		}
	}
	
	/**
	 * 弥音搜索联系人结束/停止
	 */
	public void stopMiyinContactSearch(){
		if(searchMiyinContactThread != null)
			searchMiyinContactThread.interrupt();
	}
	
	/**
	 * 搜索房间开始/启动
	 * @param fliter 过滤条件
	 */
	public void searchConversationForFliter(String fliter){
		addConversationFliter(fliter);
		if(searchConversationThread == null){
			searchConversationThread = new SearchConversationThread();
			searchConversationThread.start();
		}
	}
	
	/**
	 * 搜索房间结束/停止
	 */
	public void stopConversationSearch(){
		if(searchConversationThread != null)
			searchConversationThread.interrupt();
	}
	
	private void addConversationFliter(String fliter){
		// The lock covers adding and reading filters; the worker removes the head and reads the
		// size outside it.
		synchronized(searchConversationThreadLock){
			fliterConversationList.add(fliter);
		}
	}
	
	private String getConversationFliter(int index){
		synchronized(searchConversationThreadLock){
			return fliterConversationList.get(index);
		}
	}
	
	private void addContactFliter(String fliter){
		synchronized(searchContactLock){
			fliterContactList.add(fliter);
		}
	}
	
	private String getContactFliter(int index){
		synchronized(searchContactLock){
			return fliterContactList.get(index);
		}
	}
	
	private void addMiyinContactFliter(String fliter){
		synchronized(searchMiyinContactLock){
			fliterMiyinContactList.add(fliter);
		}
	}
	
	private String getMiyinContactFliter(int index){
		synchronized(searchMiyinContactLock){
			return fliterMiyinContactList.get(index);
		}
	}
	
	private class SearchMiyinContactThread extends Thread{
		@Override
		public void run() {
			try{
				// Filters are handled oldest first, each one's result delivered before it is
				// removed, with a 50 ms pause between them.
				while(fliterMiyinContactList.size() > 0){
					String fliter = getMiyinContactFliter(0);
					int[] contactionIds = mContaction.getContactionGetUsedIdsByfilter(fliter);
					mCallback.excute(503, contactionIds);
					fliterMiyinContactList.remove(0);
					sleep(50);
				}
			}catch (InterruptedException e) {}
			finally {
				// On exit, whether drained or interrupted, the field is cleared so the next search
				// starts a new thread, and any filters still queued are discarded.
				searchMiyinContactThread = null;
				fliterMiyinContactList.clear();
			}
		}
	}
	
	private class SearchContactThread extends Thread{
		@Override
		public void run() {
			try{
				while(fliterContactList.size() > 0){
					String fliter = getContactFliter(0);
					int[] contactionIds = mContaction.getContactionIdsByFilter(fliter);
					mCallback.excute(502, contactionIds);
					fliterContactList.remove(0);
					sleep(50);
				}
			}catch (InterruptedException e) {}
			finally {
				searchContactThread = null;
				fliterContactList.clear();
			}
		}
	}
	
	private class SearchConversationThread extends Thread{
		@Override
		public void run() {
			try{
				while(fliterConversationList.size() > 0){
					String fliter = getConversationFliter(0);
					int[] conversationIds = mConversation.getConversationIdsByFilter(fliter);
					mCallback.excute(504, conversationIds);
					fliterConversationList.remove(0);
					sleep(50);
				}
			}catch (InterruptedException e) {}
			finally {
				searchConversationThread = null;
				fliterConversationList.clear();
			}
		}
	}
}
