/*
 * Resolves drawables, colors, layouts, styles, strings, view ids and classes by name from a skin
 * package chosen in MiyinPreference, falling back to the app's own context. A static initializer
 * builds the shared skinContext once, when the class loads. setSkin stores a new package name and
 * rebuilds skinContext. Every lookup reads resources through whatever skinContext holds at call
 * time. The get…Id methods turn a name into an id with getIdentifier in the skin's own package.
 * The getDrawable, getColor and inflation methods feed those ids back into the same skin
 * resources.
 */
package com.ixvatro.miyin.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.util.Log;

import java.io.File;

public class Skin {
	private static final String TAG = "Skin";

	private static Context skinContext;
	static {
		setContext();
	}
	/**
	 * Set true by setSkin and never reset within this class, so readers can tell a skin switch has
	 * happened since the class loaded.
	 */
	public static boolean isChanged = false;

	private static void setContext() {
		Context context = MiyinApplication.getBaseAppContext();
		String packageName = MiyinPreference.getSkin();
		if (TextUtils.isEmpty(packageName)) {
			skinContext = context;
		} else {
			try {
				int flags = 0;
				// Only a skin signed with the same certificate as this app gets
				// CONTEXT_INCLUDE_CODE, which lets getClass load its classes; any other skin gets
				// flags 0 and exposes resources only.
				if (context.getPackageManager().checkSignatures(
						context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
					flags = Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY;
				}
				skinContext = context.createPackageContext(packageName, flags);
			} catch (PackageManager.NameNotFoundException e) {
				skinContext = context;
				Log.e(TAG, "skin error", e);
			}
		}
	}

	public static Drawable getDrawable(String imageName) {
		// getIdentifier returns 0 for a name the skin lacks, and getDrawable(0) then throws
		// Resources.NotFoundException, so callers must pass names the skin defines.
		int id = getDrawableId(imageName);
		return skinContext.getResources().getDrawable(id);
	}

	public static int getColor(String colorName) {
		int id = getColorId(colorName);
		return skinContext.getResources().getColor(id);
	}

	public static View getLayout(String layoutName) {
		int id = getLayoutId(layoutName);
		LayoutInflater infalter = (LayoutInflater) skinContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = infalter.inflate(id, null);
		return layout;
	}

	public static View getView(String resourceName, ViewGroup root,
			boolean attachToRoot) {
		// With attachToRoot true the method returns root with the layout added to it; otherwise it
		// returns the inflated layout itself.
		int id = skinContext.getResources().getIdentifier(resourceName,
				"layout", skinContext.getPackageName());
		LayoutInflater infalter = (LayoutInflater) skinContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = infalter.inflate(id, root, attachToRoot);
		return layout;
	}
	
	/**
	 * Inflates the named skin layout with the activity's inflater while the skin is the app's own;
	 * a skin from another package is inflated with its own resources, as getLayout does.
	 * @param layoutName name of the layout resource
	 * @param act activity used for inflating
	 * @return view
	 */
	public static View getLayoutView(String layoutName, Activity act) {
		int id = getLayoutId(layoutName);
		LayoutInflater li = skinContext.getPackageName().equals(act.getPackageName())
				? LayoutInflater.from(act) : LayoutInflater.from(skinContext);
		View view = li.inflate(id, null);
		return view;
	}

	public static int getViewId(String viewName) {
		int id = skinContext.getResources().getIdentifier(viewName, "id",
				skinContext.getPackageName());
		return id;
	}

	public static int getDrawableId(String imageName) {
		int id = skinContext.getResources().getIdentifier(imageName,
				"drawable", skinContext.getPackageName());
		return id;
	}

	public static int getLayoutId(String layoutName) {
		int id = skinContext.getResources().getIdentifier(layoutName, "layout",
				skinContext.getPackageName());
		return id;
	}

	public static int getColorId(String colorName) {
		int id = skinContext.getResources().getIdentifier(colorName, "color",
				skinContext.getPackageName());
		return id;
	}

	public static int getStyleId(String styleName) {
		int id = skinContext.getResources().getIdentifier(styleName, "style",
				skinContext.getPackageName());
		return id;
	}
	
	public static int getStringId(String key) {
		int id = skinContext.getResources().getIdentifier(key, "string",
				skinContext.getPackageName());
		return id;
	}
	public static void setSkin(String packageName) {
		// The preference must be written first because setContext reads the skin name back from
		// MiyinPreference.
		MiyinPreference.setSkin(packageName);
		setContext();
		isChanged = true;
	}

	/**
	 * The file name is appended directly to Theme_PATH, where ThemeActivity downloads the skins.
	 */
	public static void installSkin(String pakageName) {
		String apkName = Config.Theme_PATH + pakageName;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The application context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkName)),
				"application/vnd.android.package-archive");
		MiyinApplication.getBaseAppContext().startActivity(intent);
	}

	public static Class<?> getClass(String className) {
		Class<?> c = null;
		try {
			c = skinContext.getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "getClass error className:" + className, e);
		}
		// Null when the skin's class loader cannot find the class, so callers must check the
		// result.
		return c;
	}

	public static Context getContext() {
		return skinContext;
	}
}
