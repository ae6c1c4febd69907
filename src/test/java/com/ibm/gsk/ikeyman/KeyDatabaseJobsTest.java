/*
 * These tests run key database jobs through Cli and then check their effects both through further
 * commands and by reading the files in the temporary folder directly. A stash file takes the
 * database's base name with a .sth suffix, and -stashed reads the password from it in place of
 * -pw. The CMS file header is read and rewritten here by position, so the tests depend on its
 * layout: a writeUTF-style magic string followed by an eight-byte expiry time.
 */
package com.ibm.gsk.ikeyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The command line's key database jobs: delete, change and stash the password, and -stashed.
 */
class KeyDatabaseJobsTest extends CliTest {

	@Test
	void deletesTheDatabaseAndItsStashFileOnlyWithThePassword() throws Exception {
		// With -stash, creation also writes gone.sth next to the database.
		cli.run("-keydb", "-create", "-db", "gone.kdb", "-pw", "pass1", "-stash");
		assertTrue(cli.file("gone.sth").exists());
		// With the wrong password the delete fails and both files stay.
		cli.run("-keydb", "-delete", "-db", "gone.kdb", "-pw", "wrong");
		assertEquals(1, cli.rc);
		assertTrue(cli.file("gone.kdb").exists());
		cli.run("-keydb", "-delete", "-db", "gone.kdb", "-pw", "pass1");
		assertEquals(0, cli.rc);
		assertFalse(cli.file("gone.kdb").exists());
		assertFalse(cli.file("gone.sth").exists());
	}

	@Test
	void changesTheCmsPasswordAndItsExpiry() throws Exception {
		cli.run("-keydb", "-create", "-db", "c.kdb", "-pw", "oldpw");
		cli.run("-cert", "-create", "-db", "c.kdb", "-pw", "oldpw", "-label", "k", "-dn", "CN=K", "-size", "1024");
		// The -expire 2 value counts days, as the two-day check below shows.
		cli.run("-keydb", "-changepw", "-db", "c.kdb", "-pw", "oldpw", "-new_pw", "newpw", "-expire", "2");
		assertEquals(0, cli.rc);
		cli.run("-cert", "-list", "-db", "c.kdb", "-pw", "oldpw");
		assertEquals(1, cli.rc);
		String out = cli.run("-cert", "-details", "-db", "c.kdb", "-pw", "newpw", "-label", "k");
		assertTrue(out.contains("Label: k"), out);

		// the file's header holds the new password's expiry time, after the magic string
		long expireTime;
		try (DataInputStream in = new DataInputStream(new FileInputStream(cli.file("c.kdb")))) {
			// readUTF consumes the two-byte length and the magic string, which leaves the stream
			// at the expiry, in milliseconds since the epoch.
			in.readUTF();
			expireTime = in.readLong();
		}
		long twoDays = 2L * 24 * 3600 * 1000;
		// A tolerance of 600000 ms, or ten minutes, allows for the time taken between the change
		// and this check.
		assertTrue(Math.abs(expireTime - System.currentTimeMillis() - twoDays) < 600000, "" + expireTime);

		// once that time has passed the password is refused
		try (RandomAccessFile file = new RandomAccessFile(cli.file("c.kdb"), "rw")) {
			// The offset is 2 + 13 = 15: the length prefix plus the magic string's bytes, which
			// puts the write exactly over the expiry field.
			file.seek(2 + "IKEYMAN-KDB-1".length());
			file.writeLong(System.currentTimeMillis() - 1000);
		}
		out = cli.run("-cert", "-list", "-db", "c.kdb", "-pw", "newpw");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("The password of the key database has expired"), out);
	}

	@Test
	void changesTheJksPasswordWithItsKeys() throws Exception {
		cli.run("-keydb", "-create", "-db", "j.jks", "-pw", "oldpw");
		cli.run("-cert", "-create", "-db", "j.jks", "-pw", "oldpw", "-label", "k", "-dn", "CN=K", "-size", "1024");
		// JKS is changed here without -expire.
		cli.run("-keydb", "-changepw", "-db", "j.jks", "-pw", "oldpw", "-new_pw", "newpass");
		assertEquals(0, cli.rc);
		cli.run("-cert", "-list", "-db", "j.jks", "-pw", "oldpw");
		assertEquals(1, cli.rc);
		// the key itself is protected by the new password too
		String out = cli.keytool("-list", "-keystore", "j.jks", "-storepass", "newpass", "-alias", "k");
		assertTrue(out.contains("PrivateKeyEntry"), out);
		// The export can only succeed if the private key is recoverable with the new password.
		cli.run("-cert", "-export", "-db", "j.jks", "-pw", "newpass", "-label", "k", "-target", "k.p12",
				"-target_pw", "p12pw");
		assertEquals(0, cli.rc);
	}

	@Test
	void stashesThePasswordForStashed() throws Exception {
		cli.run("-keydb", "-create", "-db", "s.p12", "-pw", "secret-pw");
		String out = cli.run("-keydb", "-stashpw", "-db", "s.p12", "-pw", "secret-pw");
		assertTrue(out.contains("The password has been stashed in file s.sth"), out);
		byte[] stash = Files.readAllBytes(cli.file("s.sth").toPath());
		// The password's text does not appear in the stash file's bytes.
		assertFalse(new String(stash, "ISO-8859-1").contains("secret"));
		cli.run("-cert", "-list", "CA", "-db", "s.p12", "-stashed");
		assertEquals(0, cli.rc);

		// -stash on -changepw stashes the new password
		out = cli.run("-keydb", "-changepw", "-db", "s.p12", "-stashed", "-new_pw", "other-pw", "-stash");
		assertTrue(out.contains("stashed in file s.sth"), out);
		cli.run("-cert", "-list", "CA", "-db", "s.p12", "-pw", "other-pw");
		assertEquals(0, cli.rc);
		cli.run("-cert", "-list", "CA", "-db", "s.p12", "-stashed");
		assertEquals(0, cli.rc);
	}

	@Test
	void aMissingStashFileIsReported() throws Exception {
		cli.run("-keydb", "-create", "-db", "n.jks", "-pw", "pass1");
		// With no s.sth file, -stashed fails, and the message names the file it looked for.
		String out = cli.run("-cert", "-list", "-db", "n.jks", "-stashed");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("The stash file could not be read: n.sth"), out);
	}
}
