/*
 * Creates each app directory listed in tobeInitDirs, along with any missing parent folders;
 * directories that already exist are left alone.
 */
package com.ixvatro.miyin.base;

import java.io.File;

public class InitMiYinData {
	
	private static String[] tobeInitDirs = {
		Config.CAMERA_PATH,
		Config.USER_PATH,
		Config.DIR_EXTERNAL_CACHE,
		Config.APP_DOWNLOAD_PATH,
		Config.Theme_PATH,
	};
	
	public static void init() {
		initDir();
	}
	
	private static void initDir() {
		for(String dir : tobeInitDirs){
			File fileDir = new File(dir);
			
			if(!fileDir.exists()){
				fileDir.mkdirs();
			}
		}
	}
}
