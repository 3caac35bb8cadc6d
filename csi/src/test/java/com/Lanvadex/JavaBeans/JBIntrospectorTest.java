/*
 * Checks the introspector that lists a bean's properties and events. It first inspects a nested
 * class from the test's own class path, then classes that are compiled at run time and packed into
 * a jar that only the introspector is told about. Each case initializes the introspector with a
 * class name, an optional stop class and a jar path. It then reads the results by index once
 * initProperties or initEvents has returned the count.
 */
package com.Lanvadex.JavaBeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JBIntrospectorTest {

	@TempDir
	File dir;

	/**
	 * Bean with one read-write String property and an add/remove pair for property change
	 * listeners, so introspection should find exactly one property and one event set.
	 */
	public static class Sample {
		public String getName() {
			return null;
		}

		public void setName(String name) {
		}

		public void addPropertyChangeListener(PropertyChangeListener listener) {
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
		}
	}

	@Test
	void listsTheBeansPropertiesAndEvents() throws Exception {
		JBIntrospector introspector = new JBIntrospector();
		// Stopping at Object leaves out the getClass property, so the count below is one rather
		// than two; the jar path is null because Sample is already on the test class path.
		introspector.InitializeWithStop(Sample.class.getName(), Object.class.getName(), null);
		assertEquals(1, introspector.initProperties());
		// Each property line has the form name;type;getter;setter; and ends with a newline.
		assertEquals("name;java.lang.String;getName;setName;\n", introspector.jbGetProperty(0));
		assertEquals(1, introspector.initEvents());
		assertEquals("propertyChange", introspector.jbGetEventName(0));
	}

	@Test
	void loadsAClassFromAJarThatIsNotOnTheClassPath() throws Exception {
		File source = new File(dir, "Outside.java");
		Files.writeString(source.toPath(), "public class Outside extends Base { public int getSize() { return 0; } }");
		File base = new File(dir, "Base.java");
		Files.writeString(base.toPath(), "public class Base { public int getDepth() { return 0; } }");
		// The system compiler returns zero on success; both sources are compiled in one run
		// because Outside extends Base.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath(),
				base.getPath()));
		File jar = new File(dir, "outside.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String name : List.of("Outside.class", "Base.class")) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(new File(dir, name).toPath()));
			}
		}
		JBIntrospector introspector = new JBIntrospector();
		// Proves Outside cannot be reached through the class path, so the success on the next line
		// must come from the jar.
		assertThrows(ClassNotFoundException.class, () -> Class.forName("Outside"));
		assertTrue(introspector.Initialize("Outside", jar.getPath()));
		// Without a stop class, Object's getClass shows up as "class" next to depth from Base and
		// size from Outside.
		assertEquals(List.of("class", "depth", "size"), propertyNames(introspector));
		// The stop class from the same jar leaves out its own properties and those above it.
		assertTrue(introspector.InitializeWithStop("Outside", "Base", jar.getPath()));
		assertEquals(List.of("size"), propertyNames(introspector));
	}

	/**
	 * Gathers the property names by index; initProperties runs again on every loop test, so the
	 * loop relies on it giving the same count each time.
	 */
	private static List<String> propertyNames(JBIntrospector introspector) {
		List<String> properties = new ArrayList<>();
		for (int i = 0; i < introspector.initProperties(); i++) {
			properties.add(introspector.jbGetPropertyName(i));
		}
		return properties;
	}
}
