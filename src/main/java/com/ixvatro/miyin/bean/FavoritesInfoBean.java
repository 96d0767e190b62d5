/*
 * Serializable summary of one contact's favourites: index, contaction id, avatar path, name,
 * number and favourite count; unset ints stay Integer.MIN_VALUE.
 */
package com.ixvatro.miyin.bean;

import java.io.Serializable;

public class FavoritesInfoBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public int index = Integer.MIN_VALUE;
	public int contactionId = Integer.MIN_VALUE;
	/** 头像图片路径 **/
	public String headImgPath = null;
	/** 名字 **/
	public String name = null;
	/** 电话号码 **/
	public String phonenum = null;
	public int favortiesCount = Integer.MIN_VALUE;
}
