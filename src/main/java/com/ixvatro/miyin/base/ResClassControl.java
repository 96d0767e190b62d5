/*
 * A lazily created singleton that loads an R class by name through a Context's class loader. It
 * keeps the nested layout, drawable and color classes whose fully qualified names match the fixed
 * names set in the constructor.
 */
package com.ixvatro.miyin.base;

import android.content.Context;

import com.ixvatro.miyin.R;

public class ResClassControl {
	private final String layoutName;
	private final String drawableName;
	private final String colorName;
	
	private static ResClassControl resClassControl = null;
	
	private Class<?> rClass;
	private Class<R.layout> layoutClass;
	private Class<R.drawable> drawableClass;
	private Class<R.color> colorClass;
	
	private ResClassControl()
	{
		layoutName = "com.ixvatro.miyin.R$layout";
		drawableName = "com.ixvatro.miyin.R$drawable";
		colorName = "com.ixvatro.miyin.R$color";
		rClass = null;
		layoutClass = null;
		drawableClass = null;
		colorClass = null;
	}
	
	public static ResClassControl getInstance()
	{
		if(resClassControl == null)
		{
			resClassControl = new ResClassControl();
		}
		return resClassControl;
	}
	
	@SuppressWarnings("unchecked")
	public void setResClass(Context context, String rPacketName)
	{
		try {
			// Only nested classes named exactly com.ixvatro.miyin.R$layout, $drawable or $color
			// are kept. If the class is not found, rClass falls back to the app's own R, and the
			// three nested-class fields keep their earlier values.
			rClass = context.getClassLoader().loadClass(rPacketName);
			Class<?>[] classes = rClass.getClasses();
			for(Class tempClass : classes){
				String name = tempClass.getName();
				if(layoutName.equals(name))
					layoutClass = (Class<R.layout>) tempClass;
				else if(drawableName.equals(name))
					drawableClass = (Class<R.drawable>) tempClass;
				else if(colorName.equals(name))
					colorClass = (Class<R.color>) tempClass;
			}
		} catch (ClassNotFoundException e) {
			rClass = R.class;
			e.printStackTrace();
		}
	}
	
	
	
	//////////////////////////////////////////id 获取方法 //////////////////////////////////////////////////
	public int getLayoutId(int layoutName)
	{
		return 0;
	}
}
