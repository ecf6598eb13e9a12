/*
 * Scans org.slf4j inside slf4j's jar: Logger, which sits directly in that package, is found
 * without recursion, while Level in org.slf4j.event appears only when recursive is true.
 */
package com.jalrevex.gmtools.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.event.Level;

class PackageScanerTest
{
	@Test
	void findsClassesInsideJarWithSubPackagesOnlyWhenAsked() throws Exception
	{
		List<Class> flat = PackageScaner.getClasses("org.slf4j", ".class", false);
		assertTrue(flat.contains(Logger.class));
		assertFalse(flat.contains(Level.class));
		assertTrue(PackageScaner.getClasses("org.slf4j", ".class", true).contains(Level.class));
	}
}
