/*
 * Checks SubmitGui.fileComplain, which returns an empty string when the chosen first file is
 * acceptable and a reason otherwise. The form knows one host, whose properties map .sh to an
 * interpreter. A plain executable and a .sh script are accepted, and so is a zip whose entry is
 * named like the zip itself with that extension. A README without an extension, or a zip whose
 * entry name doesn't match, gets a message.
 */
package org.pellebex.swingGUI;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubmitGuiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File zip(String name, String entry) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		zos.putNextEntry(new ZipEntry(entry));
		zos.write("echo hi\n".getBytes());
		zos.close();
		return f;
	}

	@Test
	public void file1MustBeSomethingAHostCanRun() throws Exception {
		Properties host = new Properties();
		host.setProperty(".sh", "bash /bin/bash");
		HashMap infos = new HashMap();
		infos.put("h.info", host);
		SubmitGui form = new SubmitGui(tmp.getRoot().getPath(), infos, "");
		try {
			File elf = new File(tmp.getRoot(), "prog");
			// A copy of /bin/true has no extension, yet it is accepted, unlike the empty README
			// below.
			Files.copy(Paths.get("/bin/true"), elf.toPath());
			assertEquals("", form.fileComplain(elf));
			assertEquals("File has no extension.", form.fileComplain(tmp.newFile("README")));
			assertEquals("", form.fileComplain(tmp.newFile("run.sh")));
			assertEquals("", form.fileComplain(zip("calc.zip", "calc.sh")));
			assertEquals("Could not find the program for extension .zip", form.fileComplain(zip("other.zip", "calc.sh")));
		} finally {
			form.dispose();
		}
	}
}
