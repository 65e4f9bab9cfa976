/*
 * Runs a GUI daemon and turns security on through its window, using a gpg key made in the
 * GNUPGHOME given by the environment. It checks that a job written by writeJobDescription is
 * signed and run, while unsigned and altered descriptions are not run. It also checks that other
 * hosts' info files are filtered by signer, and that security can be turned off again.
 */
package org.pellebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon with security turned on in its window, signing with a key of a throw-away GNUPGHOME.
 */
public class SecurityTest {

	@BeforeClass
	public static void signingKey() throws Exception {
		File gnupg = new File(System.getenv("GNUPGHOME"));
		gnupg.mkdirs();
		// Sets owner-only permissions, as gpg wants for its home directory.
		Files.setPosixFilePermissions(gnupg.toPath(), PosixFilePermissions.fromString("rwx------"));
		// A key is made only when none exists, with an empty passphrase and no expiry, so signing
		// needs no prompt.
		if (StaticTools.execGet("gpg --list-secret-keys", false).isEmpty()) {
			new ProcessBuilder("gpg", "--batch", "--passphrase", "", "--quick-gen-key", "Test Signer <signer@example.org>",
				"default", "default", "never").inheritIO().start().waitFor();
		}
	}

	@Test
	public void signedJobsRunPlainOnesDoNot() throws Exception {
		File dir = Files.createTempDirectory("shared").toFile();
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		final Executor exe = new Executor(true, dir.getPath());
		Thread daemon = new Thread(new Runnable() {
			public void run() { exe.start(true); }
		});
		daemon.setDaemon(true);
		daemon.start();
		Window main = Screen.waitFor("Turn security on");
		Screen.waitUntil("the buttons enabled", () -> Executor.getId().endsWith(".info"));
		Screen.click(main, "Turn security on");
		// The first dialog offers the key found, shown by its user id; the second asks for a
		// confirmation.
		Screen.click(Screen.waitFor("Test Signer <signer@example.org>"), "OK");
		Screen.click(Screen.waitFor("Please make sure you"), "OK");
		Screen.waitFor("Security is on");
		ExecSecurity security = ExecSecurity.getInstance();
		assertEquals("Test Signer <signer@example.org>", security.getMyIdentity());

		Files.write(new File(dir, "hello.sh").toPath(), "echo hello\n".getBytes());
		Files.write(new File(dir, "plain.jd").toPath(),
			("clientid=" + Executor.getId() + "\nbinaryinputfilename=hello.sh\nworkercommandline=bash hello.sh\n").getBytes());
		HashMap infos = Infofiles.checkInfoFiles(dir.getPath(), "", 300);
		// With security on, the description is written signed, as id.jd.asc, and no plain id.jd is
		// left.
		String id = new jobDescription(dir.getPath()).writeJobDescription(new File(dir, "hello.sh"), null, null, infos, "", "").split(" ")[1];
		File signed = new File(dir, id + ".jd.asc");
		assertFalse(new File(dir, id + ".jd").exists());
		// An empty result means the signature is good; the forged copy changes the signed text and
		// gets BAD signature.
		assertEquals("", security.verifySignature(signed.getPath()));
		File forged = new File(dir, "forged.jd.asc");
		Files.write(forged.toPath(), new String(Files.readAllBytes(signed.toPath())).replace("hello.sh", "evil.sh").getBytes());
		assertTrue(security.verifySignature(forged.getPath()).contains("BAD signature"));

		Screen.click(Screen.waitFor("Task finished, code: 0."), "Cancel");
		assertEquals("hello\n", new String(Files.readAllBytes(new File(dir, id + ".stdout").toPath())));
		// Neither the unsigned plain.jd nor the forged one produced a .run file.
		assertFalse(new File(dir, "plain.run").exists());
		assertFalse(new File(dir, "forged.run").exists());

		// hosts that do not take this signer are left out once the info files say so
		Files.write(new File(dir, "other.info").toPath(),
			("timestamp=" + StaticTools.getEpoch() + "\nsigners=Somebody Else <else@example.org>\n").getBytes());
		// Waits until the daemon's own info file names the signer with its trust level before the
		// signer filter is checked.
		Screen.waitUntil("the signers advertised", () -> StaticTools.getFileContent(dir + "/" + Executor.getId()).contains("signers=[ultimate] Test Signer <signer@example.org>"));
		assertEquals("[" + Executor.getId() + "]", Infofiles.checkInfoFiles(dir.getPath(), security.getMyIdentity(), 300).keySet().toString());

		Screen.click(main, "Turn security off");
		Screen.click(Screen.waitFor("Please make sure you"), "OK");
		Screen.waitFor("Security is off");
	}
}
