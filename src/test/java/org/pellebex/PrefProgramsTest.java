/*
 * Checks that getSupportedPrograms reads the user's preferences file, keeps the user's entries and
 * writes defaults for the missing extensions.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrefProgramsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void userEntriesWinAndEachAlternativeIsLookedFor() throws Exception {
		File prefs = new File(tmp.getRoot(), ".executor.preferences");
		// Each entry lists alternatives separated by commas. nosuchshell is not found, so .sh
		// falls back to bash -e, resolved to its absolute path; .py has no alternative that is
		// found, so it is left out.
		Files.write(prefs.toPath(), ".sh=nosuchshell, bash -e\n.py=nosuchpython\n".getBytes());
		HashMap prgs = PrefPrograms.getSupportedPrograms(prefs.getPath());
		String[] sh = (String[]) prgs.get(".sh");
		assertEquals("bash", sh[0]);
		assertTrue(sh[1], sh[1].matches("/\\S*/bash -e"));
		assertNull(prgs.get(".py"));
		Properties saved = StaticTools.getPropertiesFromFile(prefs.getPath());
		assertEquals("nosuchshell, bash -e", saved.getProperty(".sh"));
		assertEquals("perl", saved.getProperty(".pl"));
		assertEquals("pdflatex -halt-on-error", saved.getProperty(".tex"));
		// a file that cannot be read is not overwritten with the defaults
		String broken = ".sh=bash -e\n.x=\\uZZZZ\n";
		Files.write(prefs.toPath(), broken.getBytes());
		PrefPrograms.getSupportedPrograms(prefs.getPath());
		assertEquals(broken, new String(Files.readAllBytes(prefs.toPath())));
	}
}
