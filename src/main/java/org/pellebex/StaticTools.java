package org.pellebex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Small helpers for commands, files and zips, shared by the whole program.
 */
public class StaticTools {

	/**
	 * Runs cmd, split on white space, and returns what it printed, lines joined by "\n".
	 * With withErr, its standard error is merged in. "" when the command cannot be started.
	 */
	public static String execGet(String cmd, boolean withErr) {
		String retMe="";
		try {
			// Split on white space with no shell, so an argument cannot contain spaces and quotes
			// or pipes are passed on literally.
			ProcessBuilder probuilder = new ProcessBuilder(cmd.trim().split("\\s+"));
			probuilder.redirectErrorStream(withErr);
			if (!withErr) {
				// Discarded rather than left as a pipe that nobody reads, which could fill up and
				// stall the child while its output is read.
				probuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			}
			Process process = probuilder.start();
			// Closing its input gives a command that reads from it end of file at once, so it does
			// not wait.
			process.getOutputStream().close();
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			ArrayList lines = new ArrayList();
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
			br.close();
			// Waits only after all output is read, so a full output pipe cannot hold both sides.
			// The exit code is not looked at.
			process.waitFor();
			retMe=String.join("\n", lines);
		} catch (Exception e) { }
		return(retMe);
	}

	public static boolean fileIsELF(String path) {
		return(fileIsELF(new File(path)));
	}

	/**
	 * True when the file starts with the ELF magic 0x7F 'E' 'L' 'F'.
	 */
	public static boolean fileIsELF(File f) {
		byte[] magic = new byte[4];
		try {
			FileInputStream fis = new FileInputStream(f);
			// A single read: a file shorter than four bytes gives got below 4 and counts as not
			// ELF.
			int got = fis.read(magic);
			fis.close();
			return(got==4 && magic[0]==0x7F && magic[1]=='E' && magic[2]=='L' && magic[3]=='F');
		} catch (Exception e) { }
		return(false);
	}

	// seconds since 1970, UTC

	public static long getEpoch() {
		// Whole seconds, truncated: 1999 ms gives 1.
		return(System.currentTimeMillis()/1000);
	}

	public static String getFileContent(String path) {
		return(getFileContent(path, Integer.MAX_VALUE));
	}

	/**
	 * The first lines of the file, joined by "\n"; "" when it cannot be read.
	 */
	public static String getFileContent(String path, int lines) {
		ArrayList readLines = new ArrayList();
		try {
			BufferedReader br = new BufferedReader(new FileReader(path));
			String line;
			while (readLines.size() < lines && (line = br.readLine()) != null) {
				readLines.add(line);
			}
			br.close();
		} catch (Exception e) { }
		return(String.join("\n", readLines));
	}

	/**
	 * The extension from the last dot, dot included (".py"); null when there is none.
	 */
	public static String getFileExt(String name) {
		// "a.tar.gz" gives ".gz", "Makefile" gives null, ".profile" gives ".profile".
		int dotPos = name.lastIndexOf(".");
		if (dotPos < 0) {
			return(null);
		}
		return(name.substring(dotPos));
	}

	public static Properties getPropertiesFromFile(String path) {
		// Empty when the file is missing; keys loaded before a failure stay.
		Properties myProp = new Properties();
		try {
			FileInputStream fis = new FileInputStream(path);
			myProp.load(fis);
			fis.close();
		} catch (Exception e) { }
		return(myProp);
	}

	// null for an empty list

	public static String join(List items, String sep) {
		// items must not be null.
		if (items.isEmpty()) {
			return(null);
		}
		return(String.join(sep, items));
	}

	public static String[] unZip(String zipPath) {
		return(unZip(zipPath, false));
	}

	/**
	 * Unpacks the zip into its own directory and returns the entry names;
	 * with listOnly, the names are only listed.
	 */
	public static String[] unZip(String zipPath, boolean listOnly) {
		ArrayList names = new ArrayList();
		// Absolute first, so a bare "calc.zip" still has a parent; entries land beside the zip,
		// not in the working directory.
		File zipDir = new File(zipPath).getAbsoluteFile().getParentFile();
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				names.add(entry.getName());
				if (!listOnly) {
					File outFile = new File(zipDir, entry.getName());
					if (entry.isDirectory()) {
						outFile.mkdirs();
					} else {
						// File entries can come without their directory entries, so the parents
						// are made here.
						outFile.getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(outFile);
						// Copies only up to the end of the current entry.
						zis.transferTo(fos);
						fos.close();
					}
				}
			}
			zis.close();
		} catch (Exception e) { e.printStackTrace(); }
		// Names listed before a failure are still returned.
		return((String[])names.toArray(new String[0]));
	}

	/**
	 * Copies src under its own name into destDir, unless it is that very file.
	 * @return true when the file is there afterwards
	 */
	public static boolean copyFileIfNeeded(File src, String destDir) {
		File dest = new File(destDir, src.getName());
		try {
			// Compares canonical paths, so the same file reached through "..", or a link is not
			// copied onto itself.
			if (!dest.getCanonicalFile().equals(src.getCanonicalFile())) {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return(false);
		}
		// Also true when src already was that file.
		return(dest.exists());
	}
}
