/*
 * Serializable carrier for picture paths, their conversation ids and the index of the selected
 * picture, which starts at 0.
 */
package com.ixvatro.miyin.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 传递图片信息
 * 
 */
public class ShowPictureBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public int selectedPicIndex = 0;
	public ArrayList<Integer> conversationIdList = new ArrayList<Integer>();
	public ArrayList<String> pathList = new ArrayList<String>();
}
