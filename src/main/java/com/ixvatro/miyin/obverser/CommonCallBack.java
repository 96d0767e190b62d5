/*
 * Single-method callback that hands an untyped data object to its implementer.
 */
package com.ixvatro.miyin.obverser;

public interface CommonCallBack {
	void excute(Object data);
}
