/*
 * Starts the application by reflectively calling the static startApp(String[]) method of StartApp,
 * first through a CustomClassLoader whose parent is this class's loader, then through the default
 * loader if that attempt throws; if both fail, it prints the class path and exits.
 */
package com.peldenia.keeperdesktop.platform;

public class Desktop {
	public static void main(String[] args) {
		try
		{
			CustomClassLoader c = new CustomClassLoader(Desktop.class.getClassLoader());
			Class clazz = c.loadClass("com.peldenia.keeperdesktop.platform.StartApp");
			// The null target suits a static method, and wrapping args in an Object[] passes the
			// whole array as the one String[] parameter instead of spreading it as varargs.
			clazz.getMethod("startApp", new Class[]{String[].class}).invoke(null, new Object[]{args});
		}
		catch(Exception e)
		{
			try
			{
				System.out.println("Error using custom class loader, reverting to default class loader.");
				e.printStackTrace();
				ClassLoader c = Desktop.class.getClassLoader();
				Class clazz = c.loadClass("com.peldenia.keeperdesktop.platform.StartApp");
				clazz.getMethod("startApp", new Class[]{String[].class}).invoke(null, new Object[]{args});
			}
			catch(Exception e2)
			{
				System.out.println("Error creating custom class loader.  Class Path is: ");
				System.out.println(System.getProperty("java.class.path"));
				e2.printStackTrace();
				// Exit status 1 marks that neither loader could start StartApp.
				System.exit(1);
			}
		}
	}
}
