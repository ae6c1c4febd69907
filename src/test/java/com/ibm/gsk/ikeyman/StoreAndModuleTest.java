/*
 * These tests reach two kinds of database that are not files picked by suffix. A -db of
 * MSCertificateStore selects the Windows store, whose content Cli places in windows-my.bks inside
 * the test folder. A -crypto module path selects a PKCS#11 token, whose SoftHSM configuration is
 * written into the same folder; Cli passes that configuration through SOFTHSM2_CONF to every
 * process it starts.
 */
package com.ibm.gsk.ikeyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The key databases that need a host: the Windows certificate store (on the stand-in provider in
 * stubs/) and a PKCS#11 cryptographic module (SoftHSM in place of the device).
 */
class StoreAndModuleTest extends CliTest {

	@Test
	void theWindowsStoreFindsLabelsByTheirTrimmedName() throws Exception {
		// The label is given with surrounding spaces and stored trimmed, so the list line below
		// must hold exactly "Web Key" between line ends.
		cli.run("-cert", "-create", "-db", "MSCertificateStore", "-pw", "any", "-label", "  Web Key ",
				"-dn", "CN=Web,O=Acme,C=US");
		assertEquals(0, cli.rc);
		String list = cli.run("-cert", "-list", "personal", "-db", "MSCertificateStore", "-pw", "any");
		assertTrue(list.contains("\n   Web Key\n"), list);
		String details = cli.run("-cert", "-details", "-db", "MSCertificateStore", "-pw", "any", "-label", "Web Key");
		assertTrue(details.contains("Label: Web Key\n") && details.contains("Subject: Web, Acme, US"), details);

		// The trimmed label counts as taken, so creating it again fails.
		String out = cli.run("-cert", "-create", "-db", "MSCertificateStore", "-pw", "any", "-label", "Web Key",
				"-dn", "CN=Other");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("A key with this label already exists"), out);
		cli.run("-cert", "-delete", "-db", "MSCertificateStore", "-pw", "any", "-label", "Web Key");
		assertEquals(0, cli.rc);
		out = cli.run("-cert", "-list", "-db", "MSCertificateStore", "-pw", "any");
		// After the delete, the store lists no entries.
		assertTrue(out.contains("No matching entry"), out);
	}

	@Test
	void aPkcs11ModuleHoldsASelfSignedCertificate() throws Exception {
		File tokens = cli.file("tokens");
		tokens.mkdir();
		// The configuration must exist before softhsm2-util runs, since exec points SOFTHSM2_CONF
		// at it for that process too.
		Files.write(cli.file("softhsm2.conf").toPath(),
				("directories.tokendir = " + tokens.getPath() + "\nobjectstore.backend = file\n").getBytes());
		// This step sets up a token labelled ikeyman in a free slot, with user PIN 1234.
		cli.exec(Arrays.asList("softhsm2-util", "--init-token", "--free", "--label", "ikeyman", "--pin", "1234",
				"--so-pin", "123456"));
		assertEquals(0, cli.rc);
		String module = "/usr/lib/softhsm/libsofthsm2.so";

		// -tokenlabel chooses the token, and -pw carries its user PIN.
		cli.run("-cert", "-create", "-crypto", module, "-tokenlabel", "ikeyman", "-pw", "1234", "-label", "tokenkey",
				"-dn", "CN=Token,C=US", "-size", "1024");
		assertEquals(0, cli.rc);
		String list = cli.run("-cert", "-list", "personal", "-crypto", module, "-pw", "1234");
		assertTrue(list.contains("   tokenkey\n"), list);
		String details = cli.run("-cert", "-details", "-crypto", module, "-pw", "1234", "-label", "tokenkey");
		assertTrue(details.contains("Key Size: 1024") && details.contains("Subject: Token, US"), details);
		// A wrong PIN fails with status 1.
		cli.run("-cert", "-list", "-crypto", module, "-pw", "9999");
		assertEquals(1, cli.rc);
	}
}
