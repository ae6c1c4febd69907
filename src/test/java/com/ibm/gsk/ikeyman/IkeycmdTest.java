/*
 * These tests drive the key manager's command line through Cli, so each command runs in its own
 * JVM inside the test's temporary folder and is judged only by its exit status in cli.rc and its
 * printed text. Every test first creates a database, and the later commands open the file that the
 * earlier ones wrote. The tests cover the three file types chosen by suffix, help and an unknown
 * action, how the type is settled when the suffix and -type disagree, refused passwords and
 * labels, and parsing of the distinguished name.
 */
package com.ibm.gsk.ikeyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The first jobs of the command line: create a key database and a self-signed certificate in
 * it, list it and print its details; and the rules they rest on.
 */
class IkeycmdTest extends CliTest {

	/**
	 * The details output lists only the values of these seven parts, in this order, and
	 * -moredetails names PC as Postal Code.
	 */
	static final String DN = "CN=Test User,OU=Sales,O=Acme,L=Town,ST=NY,PC=10001,C=US";

	/**
	 * Each suffix selects its own database type, so the same steps are checked once for each of
	 * the three file formats.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "keys.kdb", "keys.jks", "keys.p12" })
	void createsListsAndDetailsASelfSignedCertificate(String db) throws Exception {
		// The -cert commands below need this file to exist first, so the create step must come
		// before them.
		cli.run("-keydb", "-create", "-db", db, "-pw", "pass1");
		assertEquals(0, cli.rc);
		assertTrue(cli.file(db).exists());
		cli.run("-cert", "-create", "-db", db, "-pw", "pass1", "-label", "mine", "-dn", DN,
				"-size", "1024", "-expire", "30");
		assertEquals(0, cli.rc);

		// The list prints each label on its own line, indented by three spaces.
		String list = cli.run("-cert", "-list", "personal", "-db", db, "-pw", "pass1");
		assertTrue(list.contains("Certificates found in key database " + db), list);
		assertTrue(list.contains("   mine"), list);

		String details = cli.run("-cert", "-details", "-db", db, "-pw", "pass1", "-label", "mine");
		assertEquals(0, cli.rc);
		assertTrue(details.contains("Label: mine"), details);
		assertTrue(details.contains("Key Size: 1024"), details);
		assertTrue(details.contains("Version: X509 V3"), details);
		// The values are joined by a comma and a space, with the tags dropped.
		assertTrue(details.contains("Subject: Test User, Sales, Acme, Town, NY, 10001, US"), details);
		assertTrue(details.contains("Signature Algorithm: 1.2.840.113549.1.1.11"), details);
		assertTrue(details.contains("Trust Status: enabled"), details);

		String more = cli.run("-cert", "-moredetails", "-db", db, "-pw", "pass1", "-label", "mine");
		assertEquals(0, cli.rc);
		// Each name part is printed as its display name, followed by Type and Value lines indented
		// by eight spaces.
		assertTrue(more.contains("Postal Code\n        Type: 2.5.4.17\n        Value: 10001"), more);
		// The (?s) flag lets .* cross line ends; two lines must follow the extension's heading
		// before the value line, which starts with eight spaces and then two uppercase hex digits
		// and a space.
		assertTrue(more.matches("(?s).*Subject Key Identifier\n[^\n]*\n[^\n]*\n"
				+ " {8}Extension Value: KeyIdentifier: [0-9A-F]{2} .*"), more);
		// The trailing newline keeps the signature identifier ending in .1.1.11 from also matching
		// this one, which ends in .1.1.1.
		assertTrue(more.contains("Algorithm: 1.2.840.113549.1.1.1\n"), more);
	}

	@Test
	void helpPrintsTheUsage() throws Exception {
		String out = cli.run("-help");
		assertEquals(0, cli.rc);
		assertTrue(out.contains("ikeycmd -cert -create"), out);
		// An unknown action fails with status 1 even though a database and password are given;
		// a.kdb is never created.
		cli.run("-cert", "-unknown", "-db", "a.kdb", "-pw", "p");
		assertEquals(1, cli.rc);
	}

	@Test
	void typeComesFromTheSuffixAndAConflictIsWarned() throws Exception {
		// The .p12 suffix wins over -type jks, and the printed warning reports the conflict;
		// KeyStore.getInstance(File, char[]) then probes the file and finds PKCS12.
		String out = cli.run("-keydb", "-create", "-db", "typed.p12", "-pw", "pass1", "-type", "jks");
		assertTrue(out.contains("does not match the given database type"), out);
		assertEquals("PKCS12", KeyStore.getInstance(cli.file("typed.p12"), "pass1".toCharArray()).getType());

		// When the suffix and -type agree, no line containing Warning is printed at all.
		out = cli.run("-keydb", "-create", "-db", "same.jks", "-pw", "pass1", "-type", "jks");
		assertFalse(out.contains("Warning"), out);
		assertEquals("JKS", KeyStore.getInstance(cli.file("same.jks"), "pass1".toCharArray()).getType());

		// no suffix and no -type: the default type (CMS) is assumed, with a warning
		out = cli.run("-keydb", "-create", "-db", "plain", "-pw", "pass1");
		assertTrue(out.contains("no database type was given"), out);
		// This read only succeeds as CMS if the database was created with that type.
		cli.run("-cert", "-list", "CA", "-db", "plain", "-pw", "pass1", "-type", "cms");
		assertEquals(0, cli.rc);
	}

	@Test
	void aWrongPasswordAndATakenLabelAreRefused() throws Exception {
		cli.run("-keydb", "-create", "-db", "k.kdb", "-pw", "right");
		cli.run("-cert", "-create", "-db", "k.kdb", "-pw", "right", "-label", "One", "-dn", "CN=One");
		assertEquals(0, cli.rc);
		// a CMS database keeps the label's letter case
		assertTrue(cli.run("-cert", "-list", "-db", "k.kdb", "-pw", "right").contains("   One\n"));

		// A wrong password fails with status 1, and the message says why.
		String out = cli.run("-cert", "-list", "-db", "k.kdb", "-pw", "wrong");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("The password is not correct"), out);

		// The same label is refused even with a different DN, so labels must be unique within a
		// database.
		out = cli.run("-cert", "-create", "-db", "k.kdb", "-pw", "right", "-label", "One", "-dn", "CN=Two");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("A key with this label already exists"), out);

		// Leaving out the password fails, and the output mentions the -pw option.
		out = cli.run("-cert", "-list", "-db", "k.kdb");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("-pw"), out);
	}

	@Test
	void theDistinguishedNameIsParsedByItsTags() throws Exception {
		cli.run("-keydb", "-create", "-db", "d.jks", "-pw", "pass1");
		// The parts may come in any order, an escaped comma stays inside the value, and POSTALCODE
		// is accepted as a tag; the input C, CN, POSTALCODE is printed as CN, postal code, C,
		// matching the fixed order of the first test rather than the input order.
		cli.run("-cert", "-create", "-db", "d.jks", "-pw", "pass1", "-label", "esc",
				"-dn", "C=DE,CN=Smith\\, John,POSTALCODE=12345", "-x509version", "1");
		assertEquals(0, cli.rc);
		String details = cli.run("-cert", "-details", "-db", "d.jks", "-pw", "pass1", "-label", "esc");
		assertTrue(details.contains("Subject: Smith, John, 12345, DE"), details);
		assertTrue(details.contains("Version: X509 V1"), details);

		// An unknown tag is refused, and so is a tag given twice (CN=A,CN=B below).
		String out = cli.run("-cert", "-create", "-db", "d.jks", "-pw", "pass1", "-label", "bad",
				"-dn", "CN=A,XY=B");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("The distinguished name is not valid"), out);
		cli.run("-cert", "-create", "-db", "d.jks", "-pw", "pass1", "-label", "bad", "-dn", "CN=A,CN=B");
		assertEquals(1, cli.rc);
	}
}
