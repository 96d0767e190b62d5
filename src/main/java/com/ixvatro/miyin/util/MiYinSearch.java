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
		// thread starts only when none exists. Both under the lock that the worker ends under.
		synchronized(searchContactLock){
			addContactFliter(fliter);
			if(searchContactThread == null){
				searchContactThread = new SearchContactThread();
				searchContactThread.start();
			}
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
		synchronized(searchMiyinContactLock){
			addMiyinContactFliter(fliter);
			if(searchMiyinContactThread == null){
				searchMiyinContactThread = new SearchMiyinContactThread();
				searchMiyinContactThread.start();
			}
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
		synchronized(searchConversationThreadLock){
			addConversationFliter(fliter);
			if(searchConversationThread == null){
				searchConversationThread = new SearchConversationThread();
				searchConversationThread.start();
			}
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
		// The lock covers adding, reading, removing and the worker's size check.
		synchronized(searchConversationThreadLock){
			fliterConversationList.add(fliter);
		}
	}
	
	private String getConversationFliter(int index){
		synchronized(searchConversationThreadLock){
			return fliterConversationList.get(index);
		}
	}
	
	private void removeConversationFliter(){
		synchronized(searchConversationThreadLock){
			fliterConversationList.remove(0);
		}
	}
	
	private boolean hasConversationFliter(){
		// An empty list ends the worker here, so a filter added after this starts a new one.
		synchronized(searchConversationThreadLock){
			if(fliterConversationList.size() > 0)
				return true;
			searchConversationThread = null;
			return false;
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
	
	private void removeContactFliter(){
		synchronized(searchContactLock){
			fliterContactList.remove(0);
		}
	}
	
	private boolean hasContactFliter(){
		// An empty list ends the worker here, so a filter added after this starts a new one.
		synchronized(searchContactLock){
			if(fliterContactList.size() > 0)
				return true;
			searchContactThread = null;
			return false;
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
	
	private void removeMiyinContactFliter(){
		synchronized(searchMiyinContactLock){
			fliterMiyinContactList.remove(0);
		}
	}
	
	private boolean hasMiyinContactFliter(){
		// An empty list ends the worker here, so a filter added after this starts a new one.
		synchronized(searchMiyinContactLock){
			if(fliterMiyinContactList.size() > 0)
				return true;
			searchMiyinContactThread = null;
			return false;
		}
	}
	
	private class SearchMiyinContactThread extends Thread{
		@Override
		public void run() {
			try{
				// Filters are handled oldest first, each one's result delivered before it is
				// removed, with a 50 ms pause between them.
				while(hasMiyinContactFliter()){
					String fliter = getMiyinContactFliter(0);
					int[] contactionIds = mContaction.getContactionGetUsedIdsByfilter(fliter);
					mCallback.excute(ICallBackListener.CMD_SEARCH_MIYIN_CONTACTION, contactionIds);
					removeMiyinContactFliter();
					sleep(50);
				}
			}catch (InterruptedException e) {}
			finally {
				// Ended by an interrupt or an error, the worker still holds the field: it clears it
				// so the next search starts a new thread, and any filters still queued are discarded.
				synchronized(searchMiyinContactLock){
					if(searchMiyinContactThread == this){
						searchMiyinContactThread = null;
						fliterMiyinContactList.clear();
					}
				}
			}
		}
	}
	
	private class SearchContactThread extends Thread{
		@Override
		public void run() {
			try{
				while(hasContactFliter()){
					String fliter = getContactFliter(0);
					int[] contactionIds = mContaction.getContactionIdsByFilter(fliter);
					mCallback.excute(ICallBackListener.CMD_SEARCH_CONTACTION, contactionIds);
					removeContactFliter();
					sleep(50);
				}
			}catch (InterruptedException e) {}
			finally {
				synchronized(searchContactLock){
					if(searchContactThread == this){
						searchContactThread = null;
						fliterContactList.clear();
					}
				}
			}
		}
	}
	
	private class SearchConversationThread extends Thread{
		@Override
		public void run() {
			try{
				while(hasConversationFliter()){
					String fliter = getConversationFliter(0);
					int[] conversationIds = mConversation.getConversationIdsByFilter(fliter);
					mCallback.excute(ICallBackListener.CMD_SEARCH_CONVERSATION, conversationIds);
					removeConversationFliter();
					sleep(50);
				}
			}catch (InterruptedException e) {}
			finally {
				synchronized(searchConversationThreadLock){
					if(searchConversationThread == this){
						searchConversationThread = null;
						fliterConversationList.clear();
					}
				}
			}
		}
	}
}
