/*
 * Checks the remaining -cert commands end to end. Each test drives the tool through cli, sometimes
 * with keytool to make or read stores and requests, then asserts on the printed text and on the
 * files written. Every test starts from the CMS database ca.kdb, which createSigner fills with the
 * personal certificate "ca". That certificate serves as the signer and as the source of CA
 * certificates.
 */
package com.ibm.gsk.ikeyman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The command line's other certificate jobs, each on real key databases, and their error paths.
 */
class CertificateJobsTest extends CliTest {

	/**
	 * The issuer text that later tests look for, "Test CA, Acme, US", comes from this DN.
	 */
	@BeforeEach
	void createSigner() throws Exception {
		cli.run("-keydb", "-create", "-db", "ca.kdb", "-pw", "capass");
		cli.run("-cert", "-create", "-db", "ca.kdb", "-pw", "capass", "-label", "ca",
				"-dn", "CN=Test CA,O=Acme,C=US", "-size", "1024");
		assertEquals(0, cli.rc);
	}

	/**
	 * CertificateFactory reads both Base64 with its header lines and DER, so this helper serves
	 * the ascii and the binary files alike.
	 */
	static X509Certificate readCert(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	void signsARequestAndReceivesTheCertificateOnTheMatchingKey() throws Exception {
		// The key and its request come from keytool, so signing is tested on a request this tool
		// did not make.
		cli.keytool("-genkeypair", "-keystore", "req.jks", "-storepass", "reqpass", "-alias", "srv",
				"-dname", "CN=Server,O=Acme", "-keyalg", "RSA", "-keysize", "1024");
		cli.keytool("-certreq", "-keystore", "req.jks", "-storepass", "reqpass", "-alias", "srv", "-file", "srv.csr");
		assertEquals(0, cli.rc);

		// Here -expire reaches CLICertificateInfo.getExpire, since run applies it to the database
		// only for -keydb; with no -format the output is ascii, so srv.arm is Base64.
		cli.run("-cert", "-sign", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-file", "srv.csr",
				"-target", "srv.arm", "-expire", "10");
		assertEquals(0, cli.rc);
		X509Certificate signed = readCert(cli.file("srv.arm"));
		cli.run("-cert", "-extract", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "ca.der",
				"-format", "binary");
		X509Certificate ca = readCert(cli.file("ca.der"));
		// The issuer must be the CA's subject, and verify throws, failing the test, unless the
		// CA's public key checks the signature.
		assertEquals(ca.getSubjectX500Principal(), signed.getIssuerX500Principal());
		signed.verify(ca.getPublicKey());
		// Version 3 is what getVersion returns when -x509version is absent.
		assertEquals(3, signed.getVersion());

		// The signed certificate goes back onto the key srv whose request it answers.
		cli.run("-cert", "-receive", "-db", "req.jks", "-pw", "reqpass", "-file", "srv.arm");
		assertEquals(0, cli.rc);
		String details = cli.run("-cert", "-details", "-db", "req.jks", "-pw", "reqpass", "-label", "srv");
		assertTrue(details.contains("Issued By: Test CA, Acme, US"), details);

		// a certificate that matches no key is refused
		String out = cli.run("-cert", "-receive", "-db", "req.jks", "-pw", "reqpass", "-file", "ca.der",
				"-format", "binary");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("No key in the key database matches"), out);
	}

	@Test
	void receiveMakesTheEntryTheDefaultWhenAsked() throws Exception {
		// Exporting "web" into web.jks gives keytool an alias to make a request from; the key is
		// still in ca.kdb, where -receive later puts the signed certificate.
		cli.run("-cert", "-create", "-db", "ca.kdb", "-pw", "capass", "-label", "web", "-dn", "CN=Web");
		cli.run("-keydb", "-create", "-db", "web.jks", "-pw", "capass");
		cli.run("-cert", "-export", "-db", "ca.kdb", "-pw", "capass", "-label", "web", "-target", "web.jks",
				"-target_pw", "capass");
		cli.keytool("-certreq", "-keystore", "web.jks", "-storepass", "capass", "-alias", "web", "-file", "web.csr");
		cli.run("-cert", "-sign", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-file", "web.csr",
				"-target", "web.der", "-format", "binary", "-x509version", "1");
		assertEquals(1, readCert(cli.file("web.der")).getVersion());

		// getDefault reads -default_cert "yes", in any case, as true and any other value as false.
		cli.run("-cert", "-receive", "-db", "ca.kdb", "-pw", "capass", "-file", "web.der", "-format", "binary",
				"-default_cert", "yes");
		assertEquals(0, cli.rc);
		String out = cli.run("-cert", "-getdefault", "-db", "ca.kdb", "-pw", "capass");
		assertTrue(out.contains("Label: web"), out);
		assertTrue(out.contains("Issued By: Test CA, Acme, US"), out);
	}

	@Test
	void addsACACertificateFromPemOrDer() throws Exception {
		// Without -format the output is ascii, so ca.arm is Base64; ca.der needs -format binary.
		cli.run("-cert", "-extract", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "ca.arm");
		cli.run("-cert", "-extract", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "ca.der",
				"-format", "binary");
		cli.run("-keydb", "-create", "-db", "t.jks", "-pw", "tpw");
		// A label with a space is one argument and is listed as given.
		cli.run("-cert", "-add", "-db", "t.jks", "-pw", "tpw", "-label", "pem ca", "-file", "ca.arm");
		assertEquals(0, cli.rc);
		cli.run("-cert", "-add", "-db", "t.jks", "-pw", "tpw", "-label", "der ca", "-file", "ca.der",
				"-format", "binary");
		assertEquals(0, cli.rc);
		// The kind CA must come right after -list, since run takes a bare word as the list kind
		// only at that position.
		String list = cli.run("-cert", "-list", "CA", "-db", "t.jks", "-pw", "tpw");
		// Each label is listed on its own line, indented by three spaces.
		assertTrue(list.contains("   pem ca\n") && list.contains("   der ca\n"), list);

		String out = cli.run("-cert", "-add", "-db", "t.jks", "-pw", "tpw", "-label", "pem ca", "-file", "ca.arm");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("A key with this label already exists"), out);
	}

	@Test
	void modifiesTheTrustOfACACertificateOnly() throws Exception {
		cli.run("-cert", "-extract", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "ca.arm");
		// The extracted certificate, added under a new label, becomes a CA entry whose trust can
		// change; getTrust treats any value but enable as disabled.
		cli.run("-cert", "-add", "-db", "ca.kdb", "-pw", "capass", "-label", "signer", "-file", "ca.arm");
		cli.run("-cert", "-modify", "-db", "ca.kdb", "-pw", "capass", "-label", "signer", "-trust", "disable");
		assertEquals(0, cli.rc);
		String details = cli.run("-cert", "-details", "-db", "ca.kdb", "-pw", "capass", "-label", "signer");
		assertTrue(details.contains("Trust Status: disabled"), details);

		// On the personal certificate the command only prints a notice, and the check that follows
		// shows the trust left enabled.
		String out = cli.run("-cert", "-modify", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-trust", "disable");
		assertTrue(out.contains("does not apply to personal certificates"), out);
		details = cli.run("-cert", "-details", "-db", "ca.kdb", "-pw", "capass", "-label", "ca");
		assertTrue(details.contains("Trust Status: enabled"), details);
	}

	@Test
	void exportsAndImportsKeysBetweenCmsJksAndPkcs12() throws Exception {
		// a PKCS#12 file that does not exist is created, without the default CA certificates
		cli.run("-cert", "-export", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "out.p12",
				"-target_pw", "p12pw");
		assertEquals(0, cli.rc);
		String list = cli.run("-cert", "-list", "all", "-db", "out.p12", "-pw", "p12pw");
		assertEquals("Certificates found in key database out.p12\n   ca\n", list);

		cli.run("-keydb", "-create", "-db", "two.p12", "-pw", "p12pw");
		cli.run("-cert", "-create", "-db", "two.p12", "-pw", "p12pw", "-label", "second", "-dn", "CN=Second");
		// A second key goes into the now existing file, with -encryption weak in place of the
		// strong default.
		cli.run("-cert", "-export", "-db", "two.p12", "-pw", "p12pw", "-label", "second", "-target", "out.p12",
				"-target_pw", "p12pw", "-encryption", "weak");
		assertEquals(0, cli.rc);

		// a PKCS#12 source imports all its keys
		cli.run("-keydb", "-create", "-db", "in.kdb", "-pw", "inpw");
		// -import names no -label here, which REQUIRED allows, and both keys arrive, listed as ca
		// then second.
		cli.run("-cert", "-import", "-db", "out.p12", "-pw", "p12pw", "-target", "in.kdb", "-target_pw", "inpw");
		assertEquals(0, cli.rc);
		list = cli.run("-cert", "-list", "personal", "-db", "in.kdb", "-pw", "inpw");
		assertTrue(list.contains("   ca\n   second\n"), list);

		// a CMS key moves into a JKS database with its private key, named by -target_type
		cli.run("-keydb", "-create", "-db", "keys.store", "-pw", "jkspw", "-type", "jks");
		cli.run("-cert", "-import", "-db", "in.kdb", "-pw", "inpw", "-label", "second",
				"-target", "keys.store", "-target_pw", "jkspw", "-target_type", "jks");
		assertEquals(0, cli.rc);
		// keytool's PrivateKeyEntry shows that the private key moved along with the certificate.
		String keytool = cli.keytool("-list", "-keystore", "keys.store", "-storepass", "jkspw", "-alias", "second");
		assertTrue(keytool.contains("PrivateKeyEntry"), keytool);
	}

	@Test
	void aTakenLabelIsRefusedOnImportAndExport() throws Exception {
		// other.kdb already holds a key labeled ca, so both directions below clash with it.
		cli.run("-keydb", "-create", "-db", "other.kdb", "-pw", "opw");
		cli.run("-cert", "-create", "-db", "other.kdb", "-pw", "opw", "-label", "ca", "-dn", "CN=Other");
		String out = cli.run("-cert", "-export", "-db", "ca.kdb", "-pw", "capass", "-label", "ca",
				"-target", "other.kdb", "-target_pw", "opw");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("A key with this label already exists"), out);
		out = cli.run("-cert", "-import", "-db", "ca.kdb", "-pw", "capass", "-label", "ca",
				"-target", "other.kdb", "-target_pw", "opw");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("A key with this label already exists"), out);
	}

	@Test
	void aJksLabelIsFoundInTheCaseItWasCreatedWith() throws Exception {
		cli.run("-keydb", "-create", "-db", "case.jks", "-pw", "JksPass1");
		// A mixed-case label, to see how each database type keeps it.
		cli.run("-cert", "-create", "-db", "case.jks", "-pw", "JksPass1", "-label", "WebShop",
				"-dn", "CN=www.example.org,C=NL", "-size", "1024");
		cli.run("-cert", "-extract", "-db", "case.jks", "-pw", "JksPass1", "-label", "WebShop", "-target", "ws.arm");
		assertEquals(0, cli.rc);
		cli.run("-cert", "-export", "-db", "case.jks", "-pw", "JksPass1", "-label", "WebShop",
				"-target", "case.p12", "-target_pw", "P12pass");
		assertEquals(0, cli.rc);
		String list = cli.run("-cert", "-list", "personal", "-db", "case.p12", "-pw", "P12pass");
		// In the PKCS#12 file the label is listed in lower case.
		assertTrue(list.contains("   webshop\n"), list);

		// WEBSHOP clashes with WebShop, so the JKS label check ignores case.
		String out = cli.run("-cert", "-add", "-db", "case.jks", "-pw", "JksPass1", "-label", "WEBSHOP", "-file", "ws.arm");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("A key with this label already exists"), out);

		// Deleting by the label as created succeeds.
		cli.run("-cert", "-delete", "-db", "case.jks", "-pw", "JksPass1", "-label", "WebShop");
		assertEquals(0, cli.rc);
		list = cli.run("-cert", "-list", "personal", "-db", "case.jks", "-pw", "JksPass1");
		assertFalse(list.contains("webshop"), list);
	}

	@Test
	void extractsPemOrDerThatKeytoolReads() throws Exception {
		cli.run("-cert", "-extract", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "ca.arm",
				"-format", "ascii");
		// The ascii format writes the PEM header line first, and keytool reads the file.
		assertTrue(new String(Files.readAllBytes(cli.file("ca.arm").toPath())).startsWith("-----BEGIN CERTIFICATE-----\n"));
		String printed = cli.keytool("-printcert", "-file", "ca.arm");
		assertTrue(printed.contains("Owner: CN=Test CA, O=Acme, C=US"), printed);
		cli.run("-cert", "-extract", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "ca.der",
				"-format", "binary");
		// A DER certificate starts with the ASN.1 SEQUENCE tag 0x30.
		assertEquals(0x30, Files.readAllBytes(cli.file("ca.der").toPath())[0]);
		printed = cli.keytool("-printcert", "-file", "ca.der");
		assertTrue(printed.contains("Owner: CN=Test CA, O=Acme, C=US"), printed);
	}

	@Test
	void setsAndGetsTheDefaultKeyAndDeletesIt() throws Exception {
		// The new key is made the default, and getdefault prints its subject as the CN's value
		// alone.
		cli.run("-cert", "-create", "-db", "ca.kdb", "-pw", "capass", "-label", "other", "-dn", "CN=Other");
		cli.run("-cert", "-setdefault", "-db", "ca.kdb", "-pw", "capass", "-label", "other");
		assertEquals(0, cli.rc);
		String out = cli.run("-cert", "-getdefault", "-db", "ca.kdb", "-pw", "capass");
		assertTrue(out.contains("Label: other") && out.contains("Subject: Other"), out);

		// Deleting the default key leaves the database with none, which getdefault reports as an
		// error.
		cli.run("-cert", "-delete", "-db", "ca.kdb", "-pw", "capass", "-label", "other");
		assertEquals(0, cli.rc);
		String list = cli.run("-cert", "-list", "personal", "-db", "ca.kdb", "-pw", "capass");
		assertFalse(list.contains("other"), list);
		out = cli.run("-cert", "-getdefault", "-db", "ca.kdb", "-pw", "capass");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("has no default key"), out);
	}

	@Test
	void missingLabelsSiteOnCmsAndSignOnOtherTypesAreRefused() throws Exception {
		// An unknown label fails both for details and for delete.
		String out = cli.run("-cert", "-details", "-db", "ca.kdb", "-pw", "capass", "-label", "nobody");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("No certificate was found with the given label"), out);
		cli.run("-cert", "-delete", "-db", "ca.kdb", "-pw", "capass", "-label", "nobody");
		assertEquals(1, cli.rc);

		// site is a list kind this CMS database refuses.
		out = cli.run("-cert", "-list", "site", "-db", "ca.kdb", "-pw", "capass");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("Site certificates cannot be listed for a CMS key database"), out);

		cli.run("-keydb", "-create", "-db", "ca.jks", "-pw", "capass");
		// ca.jks holds the signer with its private key, so the sign below fails on the database
		// type, as its message says.
		cli.run("-cert", "-export", "-db", "ca.kdb", "-pw", "capass", "-label", "ca", "-target", "ca.jks",
				"-target_pw", "capass");
		cli.keytool("-genkeypair", "-keystore", "r.jks", "-storepass", "rpass1", "-alias", "r", "-dname", "CN=R",
				"-keyalg", "RSA", "-keysize", "1024");
		cli.keytool("-certreq", "-keystore", "r.jks", "-storepass", "rpass1", "-alias", "r", "-file", "r.csr");
		out = cli.run("-cert", "-sign", "-db", "ca.jks", "-pw", "capass", "-label", "ca", "-file", "r.csr",
				"-target", "r.arm");
		assertEquals(1, cli.rc);
		assertTrue(out.contains("Certificates can be signed only with a CMS key database"), out);
		// A refused sign writes no output file.
		assertFalse(cli.file("r.arm").exists());
	}
}
