package com.ixvatro.miyin.base;

import android.content.Context;
import android.content.Intent;

/**
 * Start helpers implemented by BaseActivity. The forms without a request code pass -1, which
 * startActivityForResult takes as "no result expected", so onActivityResult is not called for
 * them.
 */
public interface ActivityInterface {	
	/**
	 * 在 newActivity 中不需要传递参数时使用
	 * @param newActivity       指定要开启的 activity
	 */
    public void simpleStartActivity(Class<?> newActivity);
    /**
     * 在 newActivity 中需要传递参数时使用
     * @param newActivity       指定要开启的 activity
     * @param bundle        传递到 newActivity 中的参数
     */
    public void simpleStartActivity(Class<?> newActivity, Intent bundle);

    /**
     * 在 newActivity 中不需要传递参数时使用
     * @param newActivity       指定要开启的 activity
     * @param requestCode       返回时使用的 requestCode
     */
    public void simpleStartActivityForResult(Class<?> newActivity, int requestCode);
    /**
     * 在 newActivity 中需要传递参数时使用
     * @param newActivity       指定要开启的 activity
     * @param requestCode       返回时使用的 requestCode
     * @param bundle        传递到 newActivity 中的参数
     */
    public void simpleStartActivityForResult(Class<?> newActivity, int requestCode, Intent bundle);

    /**
     * Declared here so code holding only this interface can still reach the application context.
     */
    public Context getApplicationContext();
}
