/*
 * Orders content ids by the send state the conversation reports for each, lowest first. Ids with
 * equal states compare as 0, so a stable sort such as Collections.sort keeps their existing order.
 */
package com.ixvatro.miyin.base;

import com.ixvatro.Conversation;
import com.ixvatro.miyin.bean.DelayedDeliverBean;

import java.util.Comparator;

public class DelayMainListComparator implements Comparator<Integer>{	
	private Conversation mConversation = null;
	public DelayMainListComparator(Conversation conversation) {
		this.mConversation = conversation;
	}
	public int compare(Integer id1, Integer id2) {
		// The beans only hold the two states; nothing else on them is read.
		DelayedDeliverBean bean1 = new DelayedDeliverBean(); 
		DelayedDeliverBean bean2 = new DelayedDeliverBean();	
		
		bean1.sendState = mConversation.getContentState(id1);
		bean2.sendState = mConversation.getContentState(id2);
		
		if(bean1.sendState < bean2.sendState) {
			return -1; // ascent
		}else if(bean1.sendState == bean2.sendState) {
			return 0;
		}else {
			return 1;
		}
	}
}
