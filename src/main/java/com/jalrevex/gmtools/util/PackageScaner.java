/*
 * Lists the classes of a package from every classpath location the context class loader reports.
 * It reads jar entries directly and walks directories otherwise, collects all names first, then
 * loads them with the same loader.
 */
package com.jalrevex.gmtools.util;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;

public class PackageScaner
{
	private static final String CLASS = ".class";

	/**
	 * 取出classpath上包pack中文件名以suffix结尾的类，目录和jar里的都算
	 *
	 * @param recursive 是否连同子包一起扫描
	 * */
	public static List<Class> getClasses(String pack, String suffix, boolean recursive) throws Exception
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The trailing slash limits prefix matching to this package, so "org/slf4j/" does not
		// match "org/slf4jx/...".
		String path = pack.replace('.', '/') + "/";
		List<String> names = new ArrayList<String>();

		for (URL url : Collections.list(loader.getResources(path)))
		{
			if ("jar".equals(url.getProtocol()))
			{
				for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries()))
				{
					String name = entry.getName();
					// Without recursion an entry counts only if no '/' follows the prefix, so
					// "org/slf4j/event/Level.class" is skipped.
					if (name.startsWith(path) && name.endsWith(suffix) && (recursive || name.indexOf('/', path.length()) < 0))
					{
						// Cuts off as many characters as CLASS holds and turns slashes into dots:
						// "org/slf4j/Logger.class" becomes "org.slf4j.Logger".
						names.add(name.substring(0, name.length() - CLASS.length()).replace('/', '.'));
					}
				}
			}
			else
			{
				scanDirectory(new File(url.toURI()), pack, suffix, recursive, names);
			}
		}

		List<Class> classes = new ArrayList<Class>();
		for (String name : names)
		{
			classes.add(loader.loadClass(name));
		}
		return classes;
	}

	private static void scanDirectory(File dir, String pack, String suffix, boolean recursive, List<String> names)
	{
		for (File file : dir.listFiles())
		{
			String name = file.getName();
			if (file.isDirectory())
			{
				if (recursive)
				{
					// Each subdirectory extends the package name, so a nested file is named with
					// its subpackage.
					scanDirectory(file, pack + "." + name, suffix, recursive, names);
				}
			}
			else if (name.endsWith(suffix))
			{
				names.add(pack + "." + name.substring(0, name.length() - CLASS.length()));
			}
		}
	}
}
