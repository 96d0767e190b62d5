/*
 * Plain holder for one address-book entry imported from outside.
 */
package com.ixvatro;

/**
 * 地址簿实体类
 * 用于初始化地址簿从外部引入
 */
class Address {
	public int type;
	public int pid;
	public int pidindex;
	public String phonenum;
	public String Name;
}
