/*
 * Implements a Java KeyStoreSpi over one of two stores chosen at load time: a CMS key database
 * kept in a temporary file, or an MSCSP certificate store. The type field, set by engineLoad,
 * engineLoadCMS or engineLoad(String,String), routes most entry operations to cmsKeyDatabase or
 * msCertificateStore. Loading copies the caller's bytes into the temp files and opens or creates
 * the database there. Storing saves the database and copies the temp file bytes back out. Private
 * keys are encrypted and decrypted with keyDBPassword, so a load has to come before any key
 * operation, and several methods call cmsKeyDatabase directly whatever the type.
 */
package com.ibm.spi;

import com.ibm.gsk.ikeyman.basic.BERObject;
import com.ibm.gsk.ikeyman.basic.CMSKeyDatabase;
import com.ibm.gsk.ikeyman.basic.CMSKeyDatabaseException;
import com.ibm.gsk.ikeyman.basic.CertificateItem;
import com.ibm.gsk.ikeyman.basic.CertificateRequestItem;
import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.EncryptedPrivateKeyInfoItem;
import com.ibm.gsk.ikeyman.basic.KMException;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.gsk.ikeyman.basic.MSCertificateStore;
import com.ibm.gsk.ikeyman.basic.PrivateKeyInfoItem;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcsutil.PKCSDerObject;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

public class CMSKeyStoreSpi extends KeyStoreSpi implements IBMKeyStoreSpi
{
	/**
	 * Created by the first engineLoadCMS and reused by later loads, which close it and point it
	 * back at writeFile.
	 */
	private CMSKeyDatabase cmsKeyDatabase = null;
	/**
	 * Assigned only by engineLoad(String,String).
	 */
	private MSCertificateStore msCertificateStore = null;

	/**
	 * Temp file holding the CMS database bytes: loads copy into it, stores copy out of it, and
	 * engineGetCreationDate reports its modification time.
	 */
	private File writeFile;
	/**
	 * rdbFile and crlFile share writeFile's base name and carry the "rdb" and "crl" extensions.
	 */
	private File rdbFile;
	private File crlFile;
	/**
	 * Read only by toString.
	 */
	private boolean jniStatus = false;
	/**
	 * True only when all three temp File objects were built; it gates the deleteOnExit
	 * registration.
	 */
	private boolean fileStatus = false;
	/**
	 * Store password held as a String: caller passwords are compared against it, private keys are
	 * encrypted and decrypted with it, and a store call with a different password replaces it.
	 */
	private String keyDBPassword;
	boolean initialized;
	/**
	 * Values for the type field; while type keeps its default 0, every dispatch on type matches
	 * neither store.
	 */
	private static final int KEY_STORE_TYPE_CMS = 1;
	private static final int KEY_STORE_TYPE_MSCSP = 2;
	private int type;
	private String cspName;

	public CMSKeyStoreSpi()
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::CMSKeyStoreSpi() 0000");

		initialized = false;

		// KMSystem is initialised before its JNI state is queried.
		KMSystem.init();

		if((KMSystem.isJNIEnabled())==true)
		{
			jniStatus = true;
		}

		try
		{
			fileStatus = false;
			// With a null suffix and directory, createTempFile makes a ".tmp" file in the default
			// temp directory; a failure is only logged and leaves fileStatus false.
			writeFile = File.createTempFile("CMSdb", null, null);
			// Keeps the path up to and including the last dot and appends the new extension, e.g.
			// "CMSdb123.tmp" gives "CMSdb123.rdb" and then "CMSdb123.crl".
			rdbFile = new File(writeFile.getPath().substring(0, writeFile.getPath().lastIndexOf('.') + 1) + "rdb");
			crlFile = new File(writeFile.getPath().substring(0, writeFile.getPath().lastIndexOf('.') + 1) + "crl");
			fileStatus = true;
		}
		catch (Exception e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::CMSKeyStoreSpi() 0100, Exception=" + e);
		}

		if (fileStatus) 
		{
			writeFile.deleteOnExit();
			rdbFile.deleteOnExit();
			crlFile.deleteOnExit();
		}

		KMUtil.debugMsg("CMSKeyStoreSpi::CMSKeyStoreSpi() 9999");
	}

	public String toString()
	{
		return ("CMSKeyStoreSpi with CMS database\n" + cmsKeyDatabase + "\nJNI ready: " + jniStatus + "\nFile Status: " + fileStatus);
	}

	public java.security.Key engineGetKey(String alias, char[] password) throws java.security.NoSuchAlgorithmException, java.security.UnrecoverableKeyException
	{
		KeyItem keyItem = null;

		// The password must be null or equal to the store password; the key is then always
		// decrypted with keyDBPassword, never with the caller's chars.
		if( (password != null) && (!(keyDBPassword.equals(new String(password))) ) )
			throw new java.security.UnrecoverableKeyException("The password supplied is invalid, it must be either null or match the KeyStore password");

		try
		{
			// A lookup failure becomes UnrecoverableKeyException, while an alias with no entry
			// gives null below.
			if (type == KEY_STORE_TYPE_CMS)
				keyItem = cmsKeyDatabase.getKeyItemByLabel(alias);
			else if (type == KEY_STORE_TYPE_MSCSP)
				keyItem = msCertificateStore.getKeyItemByLabel(alias);
		}
		catch (Exception ex2)
		{
			throw new java.security.UnrecoverableKeyException("Error during KeyItem extraction");
		}

		if (keyItem == null)
			return null;

		// Let's get the PrivateKeyInfoItem from the keyItem
		try
		{
			// Entries without an encrypted private key, such as trusted certificates, return null
			// rather than throwing.
			BERObject encryptedObject = keyItem.getEncryptedPrivateKeyInfoItem();
			if (encryptedObject != null)
			{
				// The private key is decrypted with the key database password
				PrivateKeyInfoItem pItem = CMSKeyDatabase.c_DecryptPrivateKey(encryptedObject.getLength(), encryptedObject.getEncoded(), keyDBPassword);
				byte[] encodedPKCS8 = pItem.getEncoded();

				// The decrypted PKCS#8 bytes are always rebuilt as an RSA private key through a
				// fixed provider name.
				java.security.KeyFactory kf = java.security.KeyFactory.getInstance("RSA", "IBMJCE");
				java.security.spec.PKCS8EncodedKeySpec ks = new java.security.spec.PKCS8EncodedKeySpec(encodedPKCS8);
				return kf.generatePrivate(ks);
			}
			else
				return null; 
		}
		catch (Exception ex2)
		{
			// Any decryption or key-building failure is reported with the original message
			// appended.
			throw new java.security.UnrecoverableKeyException("Error recovering key:" +ex2.getMessage());
		}
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		// Returns the certificates of every KeyItem stored under the alias, taking the first
		// certificate of each item, or null when the alias is unknown, a lookup or decode fails,
		// or any item lacks a certificate.
		KMUtil.debugMsg("CMSKeyStoreSpi::engineGetCertificateChain 0000, alias=" + alias);

		int j;
		KeyItem keyItems[] = null;
		CertificateItem orderedCertItems[];
		CertificateItem certItems[];
		java.security.cert.X509Certificate returnedItems[];

		// Unknown aliases return null before any database lookup.
		if (engineContainsAlias(alias) == false)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineGetCertificateChain 9999-1");
			return null;
		}

		try
		{
			if (type == KEY_STORE_TYPE_CMS)
				keyItems = cmsKeyDatabase.getKeyItemListByLabel(alias);
			else if (type == KEY_STORE_TYPE_MSCSP)
				keyItems = msCertificateStore.getKeyItemListByLabel(alias);
		}
		catch (Exception e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineGetCertificateChain 9999-2, Exception=" + e);
			return null;
		}

		j = keyItems.length;
		certItems = new CertificateItem[j];

		for (int i = 0; i < j; i++)
		{
			if (keyItems[i].hasCertificate() == false)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineGetCertificateChain 9999-3");
				return null;
			}
			
			// Only element 0 of each item's own chain is used, so the result holds one certificate
			// per KeyItem.
			certItems[i] = (CertificateItem) ((keyItems[i].getCertificateChain()).elementAt(0));
		}

		// The first item stays in front and the rest are reversed, e.g. items [A, B, C, D] give
		// [A, D, C, B].
		orderedCertItems = new CertificateItem[j];

		orderedCertItems[0] = certItems[0];

		for (int i = 1; i < j; i++)
			orderedCertItems[i] = certItems[j - i];

		returnedItems = new java.security.cert.X509Certificate[j];

		try
		{
			// Each certificate is re-decoded from its encoding; one failure discards the whole
			// chain and null is returned instead of a partial array.
			for (int i = 0; i < j; i++)
				returnedItems[i] = new X509CertImpl(orderedCertItems[i].getEncoded());
		}
		catch (Exception e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineGetCertificateChain 9999-4, Exception=" + e);
			return null;
		}

		KMUtil.debugMsg("CMSKeyStoreSpi::engineGetCertificateChain 9999-5");
		return(returnedItems);
	}

	/**
	 * Gives the first certificate of the entry's chain, decoded as X509CertImpl; a missing alias,
	 * lookup failure, absent certificate or decode failure all give null.
	 */
	public java.security.cert.Certificate engineGetCertificate(String alias)
	{
		if (engineContainsAlias(alias) == false)
			return null;

		KeyItem keyItem = null;

		try
		{
			if (type == KEY_STORE_TYPE_CMS)
				keyItem = cmsKeyDatabase.getKeyItemByLabel(alias);
			else if (type == KEY_STORE_TYPE_MSCSP)
				keyItem = msCertificateStore.getKeyItemByLabel(alias);
		}
		catch (Exception ex)
		{
			return null;
		}

		if(keyItem.hasCertificate() == false)
			return null;

		Vector certItems = keyItem.getCertificateChain();

		CertificateItem certItem;

		try
		{
			certItem = (CertificateItem) ((certItems).elementAt(0));
			return new X509CertImpl(certItem.getEncoded());
		}
		catch (Exception ex4)
		{
			return null;
		}
	}

	/**
	 * Every alias gets the same date; File.lastModified returns 0 for a missing file, which yields
	 * the epoch.
	 */
	public java.util.Date engineGetCreationDate(String alias)
	{
		// best guess is that it's the same time as the file to which we will write
		return new java.util.Date(writeFile.lastModified());
	}

	/**
	 * Adds a private key entry under alias k, storing only c[0] with the key, and first adds
	 * trusted cert-only entries for chain certificates the store does not yet hold. The key must
	 * be RSA and PKCS#8-encodable, the password null or equal to the store password, and every
	 * chain element an X509Certificate.
	 */
	public void engineSetKeyEntry(String k, java.security.Key p, char[] password, java.security.cert.Certificate[] c) throws KeyStoreException
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0000");

		if (p.getAlgorithm().equals("RSA") == false)
			throw new KeyStoreException("Algorithm not RSA.");

		if (p.getFormat().equals("PKCS#8") == false)
			throw new KeyStoreException("This key does not support encoding to PKCS#8");

		// The password must either be null or match the database password
		if ( (password != null) && (keyDBPassword.equals(new String(password)) == false) )
			throw new KeyStoreException("Password must be the same as the DB password or null!");

		if (c != null)
		{
			for (int i = 0; i < c.length; i++)
			{
				if (!(c[i] instanceof java.security.cert.X509Certificate)) 
				{
					throw new KeyStoreException("One of the chain elements is not an X509Certificate");
				}
			}
		}

		KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0100");

		EncryptedPrivateKeyInfoItem encPKItem;

		try
		{
			// The key is encrypted with the store password through the static helper before any
			// database change, so an encryption failure leaves the store untouched.
			byte[] pkcs8 = p.getEncoded(); 
			
			PrivateKeyInfoItem privKeyInfoItem = new PrivateKeyInfoItem(pkcs8);
			
			encPKItem = CMSKeyDatabase.encryptPrivateKey(privKeyInfoItem, keyDBPassword);
		}
		catch (Exception ex3)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0200, Exception=" + ex3);
			throw new KeyStoreException("Error during encryption of PKCS#8 " + ex3.toString());
		}

		KeyItem thisKey;
		// One-slot array reused for every certificate in the walk below; after the loop it holds
		// c[0] for the final entry, or stays null when no chain is given.
		CertificateItem certChain[] = new CertificateItem[1];
		short keySize = 0;

		if (c != null)
		{
			/*	There is probably a trusted certificate somewhere in the chain,
			*	unless it's a self-signed certificate. Nevertheless, we will want
			*	to show all the others in the chain in the form of separate KeyItems,
			*	and make sure there's a KeyItem containing only a trusted certificate
			*	entry.
			*/

			String alTmp = null;
			String issCN = null;
			int iCN = -1, iComma = -1;

			// Walks the chain from the last element (the issuer end) down to index 0, so signers
			// are handled before the certificate they sign.
			for (int i = c.length - 1; i >= 0; i--)
			{
				// engineGetCertificateAlias runs on every element first, so the branch is taken
				// for index 0 always and for other indexes only when no entry holds that public
				// key.
				if ( (alTmp = engineGetCertificateAlias(c[i])) == null || i == 0)
				{
					// this means that we need a new KeyItem

					try
					{
						certChain[0] = new CertificateItem(((java.security.cert.X509Certificate)c[i]).getEncoded());
						if (certChain[0] == null)
							throw new Exception("null reference");
					}
					catch (Exception ex2)
					{
						KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0400, Exception=" + ex2);
						throw new KeyStoreException("Error during conversion of X509Certificate #" + i + ", " + ex2.toString());
					}

					// The key size stored with the final entry is the one taken from c[0], the
					// last element converted.
					keySize = certChain[0].getKeySize();

					if (i != 0)
					{
						// We will need an alias for the Key
						issCN = ((java.security.cert.X509Certificate)c[i]).getSubjectDN().getName();

						// We try to extract the subject's common name, falling back to the OU.

						if ( (iCN = issCN.indexOf("cn=")) != -1 ||
							 (iCN = issCN.indexOf("CN=")) != -1 ||
							 (iCN = issCN.indexOf("ou=")) != -1 ||
							 (iCN = issCN.indexOf("OU=")) != -1  )
						{
						}
						else
						{
							throw new KeyStoreException("Cannot find a suitable string for" + 
														" signer alias, " + issCN);
						}

						// Without a following ", " the rest of the DN after the "=" is used; with
						// one, the text up to it.
						if ((iComma = issCN.indexOf(", ", iCN)) == -1)
							alTmp = issCN.substring(iCN + 3);
						else
							alTmp = issCN.substring(iCN + 3, iComma);

						// A taken signer alias aborts the whole call, and signers inserted earlier
						// in this loop stay in the store.
						if (engineContainsAlias(alTmp) == true)
						{
							throw new KeyStoreException("Alias \"" +
														alTmp + 
														"\" for signer cert already exists");
						}

						// Creating a KeyItem containing only the trusted certificate
						thisKey = new KeyItem(alTmp, (short)1, keySize, null, certChain, null, true, false);

						try
						{
							if (type == KEY_STORE_TYPE_CMS)
								cmsKeyDatabase.insertKey(thisKey);
							else if (type == KEY_STORE_TYPE_MSCSP)
								msCertificateStore.importCertificate(thisKey);
						}
						catch (CMSKeyDatabaseException ex1)
						{
							KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0600, CMSKeyDatabaseException=" + ex1);
							
							// A duplicate-key error means the signer is already stored, so the
							// loop moves on to the next element.
							String cmsErr = CMSKeyDatabaseException.getErrKey(ex1.getErrCode());
							
							// A signer certificate that is already present is not an error
							if(cmsErr.equals("GSKKM_ERR_DATABASE_DUPLICATE_KEY") == false)
								throw new KeyStoreException("Insertion error " + ex1.toString());
						}
						catch (KMException kmEx)
						{
							KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0610, KMException=" + kmEx);

							// An IO error code is reported as a user cancel; other KMException
							// codes become insertion errors.
							if( (kmEx.getErrCodeName()).equals("GSKKM_ERR_IO") )
								throw new KeyStoreException("User canceled");

							throw new KeyStoreException("Insertion error " + kmEx.toString());
						}
						catch (Exception ex2)
						{
							KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0620, Exception=" + ex2);
							throw new KeyStoreException("Insertion error " + ex2.toString());
						}
					}
				}
			}
		}

		// Built after the signers so that they already exist when the key entry with c[0] is
		// inserted.
		thisKey = new KeyItem(k, (short)1, keySize, encPKItem, certChain, null, true, false);

		// Replace an existing entry with the same alias
		if (engineContainsAlias(k) == true)
			engineDeleteEntry(k);

		try
		{
			if (type == KEY_STORE_TYPE_CMS)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0720");
				cmsKeyDatabase.insertKey(thisKey);
				KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0730");
			}
			else if (type == KEY_STORE_TYPE_MSCSP)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0740");
				msCertificateStore.importCertificate(thisKey);
				KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 0750");
			}
		}
		catch (CMSKeyDatabaseException ex1)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 1000, CMSKeyDatabaseException=" + ex1);

			// extract error key or code and check it
			int ec = ex1.getErrCode();
			KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 1001, errCode=" + ec);

			String cmsErr = CMSKeyDatabaseException.getErrKey(ec);
			KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 1002, errKey=" + cmsErr);
			
			// Database error codes are mapped: a duplicate key gives
			// CertificateAlreadyExistsException, an invalid chain a fixed message, anything else a
			// generic insertion error.
			if( cmsErr.equals("GSKKM_ERR_DATABASE_DUPLICATE_KEY") == true )
				throw new CertificateAlreadyExistsException("User certificate already exists in the key database");
			else if( cmsErr.equals("GSKKM_ERR_INVALID_CERT_CHAIN") == true )
				throw new KeyStoreException("INVALID_CERT_CHAIN");
			else
				throw new KeyStoreException("Insertion error " + ex1.toString());
		}
		catch (Exception ex2)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 1010, Exception=" + ex2);
			throw new KeyStoreException("Insertion error " + ex2.toString());
		}

		KMUtil.debugMsg("CMSKeyStoreSpi::engineSetKeyEntry 9999");
	}

	public void engineSetKeyEntry(String k, byte[] p, java.security.cert.Certificate[] c) throws KeyStoreException
	{
		// Pre-encoded keys are always rejected; keys must come through the Key overload so they
		// can be encrypted here.
		throw new KeyStoreException("CMS cannot accept externally encoded PKCS#8 objects");
	}

	/**
	 * Builds a CertificateItem field by field from an X.509 certificate: key size, decimal serial
	 * number, issuer and subject DN parts, validity dates, encoded public key, DER-encoded
	 * extensions, signature, algorithm identifier and the raw encoding passed in as certx500. A
	 * null certificate gives null.
	 */
	public CertificateItem parseCertificate(java.security.cert.Certificate cert, byte[] certx500) throws KeyStoreException
	{
		// Need to build a new CertificateItem and set its components
		// using the information in the Certificate
		try
		{
			CertificateItem certItem;
			short keySize = 0;
			java.security.PublicKey pkey;
			java.security.KeyFactory kf;
			java.security.Key pkeyOrig;
			java.security.spec.X509EncodedKeySpec ks;

			// We get the cert as generic and immediately make an X509Cert.
			if (cert == null)
				return null;

			// The certificate is re-decoded into X509CertImpl so that its DNs and internal fields
			// can be read below.
			X509CertImpl X509c = new X509CertImpl(cert.getEncoded());

			pkeyOrig = cert.getPublicKey();

			// We export the key in its x.509 form below
			ks = new java.security.spec.X509EncodedKeySpec(pkeyOrig.getEncoded());

			// The public key is regenerated from its X.509 encoding with a KeyFactory for the
			// key's own algorithm; an unknown algorithm ends in the undefined-key-type error.
			kf = java.security.KeyFactory.getInstance(pkeyOrig.getAlgorithm());	

			pkey = kf.generatePublic(ks);

			// RSA keys use the modulus bit length; every other key is cast to DSAPublicKey and
			// sized by the bit length of Y.
			if(pkey instanceof java.security.interfaces.RSAPublicKey)
			{
				keySize = (short)(((java.security.interfaces.RSAPublicKey)pkey).getModulus()).bitLength();
			}
			else
			{
				keySize = (short)(((java.security.interfaces.DSAPublicKey)pkey).getY()).bitLength();
			}

			// To avoid problem of interpreting a bitstring's bit length as a byte length:
			if( (keySize % 2) != 0 ) 
			{
				keySize++;
			}

			// Each DN attribute is read separately, and a failure puts placeholder text in that
			// field alone instead of aborting the parse.
			String cn = new String(""), ou = new String(""), organ = new String(""), country = new String("");
			String subjCn = new String(""), subjOu = new String(""), subjOrgan = new String(""), subjCountry = new String("");

			X500Name issuer = (X500Name)X509c.getIssuerDN();
			try
			{
				cn = issuer.getCommonName();
			}
			catch (Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8000, Exception=" + ex1);
				cn = "<invalid issuer cn>";
			}

			try
			{
				ou = issuer.getOrganizationalUnit();
			}
			catch (Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8010, Exception=" + ex1);
				ou = "<invalid issuer ou>";
			}

			try
			{
				organ = issuer.getOrganization();
			}
			catch (Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8020, Exception=" + ex1);
				organ = "<invalid orgnanization name>";
			}

			try
			{
				country = issuer.getCountry();
			}
			catch (Exception ex1) 			
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8030, Exception=" + ex1);
				country = "<invalid country name>";
			}

			X500Name subject = (X500Name)X509c.getSubjectDN();
			try
			{
				subjCn = subject.getCommonName();
			}
			catch (Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8040, Exception=" + ex1);
				subjCn = "<invalid subject cn>";
			}

			try
			{
				subjOu = subject.getOrganizationalUnit();
			}
			catch (Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8050, Exception=" + ex1);
				subjOu = "<invalid subject ou>";
			}

			try
			{
				subjOrgan = subject.getOrganization();
			}
			catch (Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8060, Exception=" + ex1);
				subjOrgan = "<invalid subject origination name>";
			}

			try
			{
				subjCountry = subject.getCountry();
			}
			catch (Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 8070, Exception=" + ex1);
				subjCountry = "<invalid subject country name>";
			}

			DNItem issuerDNItem = new DNItem(cn, ou, organ, country);
			DNItem subjectDNItem = new DNItem(subjCn, subjOu, subjOrgan, subjCountry);

			// The signature algorithm and extensions are read through X509CertImpl's named
			// attributes, the extensions from inside the certificate info.
			AlgorithmId X509alg = (AlgorithmId)X509c.get("x509.algorithm");
			CertificateExtensions certExtensions = (CertificateExtensions)((X509CertInfo)X509c.get("x509.info")).get("extensions");

			// When extensions are present they are DER-encoded and wrapped as a BERObject;
			// otherwise null goes in that slot, and the two constructor calls differ only there.
			if(certExtensions != null)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 0200");
				// Get the X509 extensions in the form of an octet string
				ByteArrayOutputStream tempStream = new DerOutputStream();
				certExtensions.encode(tempStream);	

				certItem = new CertificateItem((short)((java.security.cert.X509Certificate)cert).getVersion(), 
												  keySize,
												  ((java.security.cert.X509Certificate)cert).getSerialNumber().toString(),
												  issuerDNItem,
												  subjectDNItem,
												  ((java.security.cert.X509Certificate)cert).getNotBefore(),
												  ((java.security.cert.X509Certificate)cert).getNotAfter(),
												  new BERObject(cert.getPublicKey().getEncoded()),
												  new BERObject(tempStream.toByteArray()),
												  ((java.security.cert.X509Certificate)cert).getSignature(),
												  new BERObject(X509alg.encode()),
												  X509c.getSigAlgOID(),
												  X509c.getSigAlgName(),
												  certx500);	
			}
			else
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 0300");

				certItem = new CertificateItem((short)((java.security.cert.X509Certificate)cert).getVersion(), 
												  keySize,
												  ((java.security.cert.X509Certificate)cert).getSerialNumber().toString(),
												  issuerDNItem,
												  subjectDNItem,
												  ((java.security.cert.X509Certificate)cert).getNotBefore(),
												  ((java.security.cert.X509Certificate)cert).getNotAfter(),
												  new BERObject(cert.getPublicKey().getEncoded()),
												  null,
												  ((java.security.cert.X509Certificate)cert).getSignature(),
												  new BERObject(X509alg.encode()),
												  X509c.getSigAlgOID(),
												  X509c.getSigAlgName(),
												  certx500);	
			}

			KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 9999");
			return certItem;
		}
		catch (IOException ex14)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 9999-1, IOException=" + ex14);
			throw new KeyStoreException("IOException");
		}
		catch (InvalidKeySpecException ex13)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 9999-2, InvalidKeySpecException=" + ex13);
			throw new KeyStoreException(ex13.getMessage());
		}
		catch (CertificateEncodingException ex12)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 9999-3, CertificateEncodingException=" + ex12);
			throw new KeyStoreException(ex12.getMessage());
		}
		catch (NoSuchAlgorithmException ex4)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 9999-4, NoSuchAlgorithmException=" + ex4);
			throw new KeyStoreException(KMSystem.getNLSErrString("GSKKM_ERR_UNDEFINED_KEY_TYPE"));
		}
		catch (CertificateException ex) 
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::parseCertificate() 9999-5, CertificateException=" + ex);
			throw new KeyStoreException(KMSystem.getNLSErrString("GSKKM_ERR_X509"));
		}
	}


	public void engineSetCertificateEntry(String k, java.security.cert.Certificate c) throws KeyStoreException
	{
		// If the alias exists and is a trusted cert,
		// we overwrite it, if not, we throw a KeyStoreException
		if (engineContainsAlias(k))
		{
			if (engineIsCertificateEntry(k)) 
			{
				// OK, alias exists and represents a trusted cert, so
				// we overwrite the entry
				engineDeleteEntry(k);
			}
			else			
			{
				// Alias exists, but is not a trusted cert.
				throw new KeyStoreException("Alias already exists and is not a trusted entry");
			}
		}

		// At this point, no entry should exist with the same label k,
		// so the used method has to be insertKey.

		KeyItem key = new KeyItem();
		CertificateItem certItem;

		key.setKeyLabel(k);

		try
		{
			if(c != null)
			{
				byte[] certx500 = c.getEncoded();
				certItem = new CertificateItem(certx500);
				// parseCertificate fills in the DN, validity and key data that the stored item
				// carries.
				certItem = parseCertificate(c, certx500);
				key.addCertificate(certItem);
				// With a null certificate the KeyItem is inserted with only its label, without the
				// trusted flag set here.
				key.setTrusted(true);
			}

			// Now we can add a Trusted Certificate KeyItem to the database
			if (type == KEY_STORE_TYPE_CMS)
				cmsKeyDatabase.insertKey(key);
			else if (type == KEY_STORE_TYPE_MSCSP)
				msCertificateStore.importCertificate(key);
		}
		catch (CMSKeyDatabaseException ex1) 
		{
			String cmsErr = CMSKeyDatabaseException.getErrKey(ex1.getErrCode());
			
			if(cmsErr.equals("GSKKM_ERR_DATABASE_DUPLICATE_KEY") == true)
			{
				// Thrown from a catch clause, so the sibling KeyStoreException clause below does
				// not rewrap it.
				throw new CertificateAlreadyExistsException("Certificate already exists in the key database");				
			}
			else if( cmsErr.equals("GSKKM_ERR_INVALID_CERT_CHAIN") == true )
			{
				throw new KeyStoreException("INVALID_CERT_CHAIN");
			}
			else
			{
				throw new KeyStoreException("Insertion error " + ex1.toString());
			}
		}
		catch (KMException kmex)
		{
			if( (kmex.getErrCodeName()).equals("GSKKM_ERR_IO") )				
			{
				throw new KeyStoreException("User canceled");
			}
			throw new KeyStoreException("Insertion error " + kmex.toString());
		}
		catch (KeyStoreException ex4)
		{
			// Catches the KeyStoreException from parseCertificate and prefixes its message.
			throw new KeyStoreException("An ASN1Exception occurred: " + ex4.getMessage());
		}
		catch (Exception ex2)
		{
			throw new KeyStoreException("Key Insertion Failed: " + ex2.toString());
		}
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		try
		{
			// Both branches delete by label; error codes are mapped as on insertion, an IO code
			// becoming a user cancel.
			if (type == KEY_STORE_TYPE_CMS)
				cmsKeyDatabase.deleteKeyByLabel(alias); 
			else if (type == KEY_STORE_TYPE_MSCSP)
				msCertificateStore.deleteKeyItemByLabel(alias);
		}
		catch (KMException e) 
		{
			if( (e.getErrCodeName()).equals("GSKKM_ERR_IO") )				
			{
				throw new KeyStoreException("User canceled");
			}
			throw new KeyStoreException("Insertion error " + e.toString());
		}
		catch (Exception ex3)
		{
			throw new KeyStoreException(ex3.getMessage());
		}
	}

	public java.util.Enumeration engineAliases()
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineAliases() 0000");

		Vector returnedAliases;
		java.util.Enumeration labels = null;

		try
		{
			if (type == KEY_STORE_TYPE_CMS)
				cmsKeyDatabase.buildKeyLabelList();
			else if (type == KEY_STORE_TYPE_MSCSP)
				msCertificateStore.buildKeyLabelList();
		}
		catch (Exception ex3)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineAliases() 8000, Exception=" + ex3);
		}

		// The list is sized from engineSize, which rebuilds the label list a second time and
		// returns -1 on failure; the list then starts empty.
		returnedAliases = new Vector(Math.max(engineSize(), 0));

		// With no store type set, labels stays null, and the exception it causes below is caught,
		// so an empty enumeration is returned.
		if (type == KEY_STORE_TYPE_CMS)
			labels = cmsKeyDatabase.getKeyLabelList().elements();
		else if (type == KEY_STORE_TYPE_MSCSP)
			labels = msCertificateStore.getKeyLabelList().elements();

		try
		{
			while (labels.hasMoreElements())
				returnedAliases.add((String)labels.nextElement());

			// CMS certificate request labels are appended after the key labels; engineSize counts
			// only the key label list.
			if (type == KEY_STORE_TYPE_CMS)
			{
				if (cmsKeyDatabase.getReqKeyLabelList() != null)
				{
					labels = cmsKeyDatabase.getReqKeyLabelList().elements();

					while (labels.hasMoreElements())
						returnedAliases.add((String)labels.nextElement());
				}
			}
		}
		catch (Exception ex3)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineAliases() 8050, Exception=" + ex3);
		}

		KMUtil.debugMsg("CMSKeyStoreSpi::engineAliases() 9999");
		return returnedAliases.elements();
	}

	public boolean engineContainsAlias(String alias)
	{
		try
		{
			// Checks only the key label list; a lookup failure or an unset type answers false.
			if (type == KEY_STORE_TYPE_CMS)
				return cmsKeyDatabase.getKeyLabelList().contains(alias);
			else if (type == KEY_STORE_TYPE_MSCSP)
				return msCertificateStore.getKeyLabelList().contains(alias);
		}
		catch (Exception e)
		{
		}

		return false;
	}

	public int engineSize()
	{
		try
		{
			if (type == KEY_STORE_TYPE_CMS)
			{
				// The label list is rebuilt before counting, so the size reflects the current
				// database contents.
				cmsKeyDatabase.buildKeyLabelList();
				return (cmsKeyDatabase.getKeyLabelList().size());
			}
			else if (type == KEY_STORE_TYPE_MSCSP)
			{
				msCertificateStore.buildKeyLabelList();
				return (msCertificateStore.getKeyLabelList().size());
			}
		}
		catch (Exception ex3)
		{
		}

		// -1 signals either a failure or an unset store type.
		return -1;
	}

	public boolean engineIsKeyEntry(String alias)
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineIsKeyEntry 0000, alias=" + alias);

		boolean isKeyEntry = false;

		// CMS asks the database whether a private key is stored under the alias; MSCSP checks the
		// personal label list instead.
		if (type == KEY_STORE_TYPE_CMS)
			isKeyEntry = cmsKeyDatabase.isPrivateKeyPresent(alias);
		else if (type == KEY_STORE_TYPE_MSCSP)
			isKeyEntry = msCertificateStore.getPersonalKeyLabelList().contains(alias);

		KMUtil.debugMsg("CMSKeyStoreSpi::engineIsKeyEntry 9999, isKeyEntry=" + isKeyEntry);
		return isKeyEntry;
	}
	
	/**
	 * An alias that is not listed is never a certificate entry.
	 */
	public boolean engineIsCertificateEntry(String alias)
	{
		if (engineContainsAlias(alias) == false)
			return false;

		if (type == KEY_STORE_TYPE_CMS)
		{
			KeyItem keyItem = null;

			try
			{
				keyItem = cmsKeyDatabase.getKeyItemByLabel(alias);
			}
			catch (Exception ex)
			{
				return false;
			}

			// For CMS the stored trusted flag decides; every other type, MSCSP included, counts
			// any alias outside the personal label list as a certificate entry.
			return keyItem.isTrusted();
		}
		else
			return !msCertificateStore.getPersonalKeyLabelList().contains(alias);
	}

	/**
	 * Finds an alias by public key rather than by whole certificate: the label of the first stored
	 * item whose encoded public key equals the certificate's. Non-X.509 certificates, no match
	 * (elementAt(0) on an empty Vector throws), and any other failure all give null.
	 */
	public String engineGetCertificateAlias(java.security.cert.Certificate cert)
	{
		KeyItem keyItem = null;

		if (cert instanceof X509Certificate)
		{
		}
		else
			return null;

		try
		{
			X509CertImpl x509c;
			// An X509CertImpl is used as is; other implementations are re-decoded from their
			// encoding.
			if(cert instanceof X509CertImpl)
			{
				x509c = (X509CertImpl) cert;
			}
			else
			{
				x509c = new X509CertImpl(cert.getEncoded());
			}

			byte[] publicKeyBER = x509c.getPublicKey().getEncoded();
			Vector keys = null;

			if(publicKeyBER == null)
				return null;
			else
			{
				if (type == KEY_STORE_TYPE_CMS)
					keys = cmsKeyDatabase.getKeyItemsByPublicKey(new BERObject(publicKeyBER));
				else if (type == KEY_STORE_TYPE_MSCSP)
					keys = msCertificateStore.getKeyItemsByPublicKey(new BERObject(publicKeyBER));

				keyItem = (KeyItem)(keys.elementAt(0));
			}
		}
		catch (Exception ex)
		{
			return null;
		}
		if(keyItem != null)
		{
			return keyItem.getKeyLabel();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Only the CMS type writes anything; with a null stream the method returns before saving or
	 * changing the password.
	 */
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		int byteRead;
		FileInputStream fileReadStream;

		if (type == KEY_STORE_TYPE_CMS)
		{
			if (stream == null)
				return;

			try
			{
				// A password that differs from the store password becomes the new database
				// password before saving, with an expire time of 0.
				if ( (password != null) && (keyDBPassword.equals(new String(password))) == false) 
				{
					keyDBPassword = new String(password);
					cmsKeyDatabase.changeKeyDbPwd(keyDBPassword, (long) 0);
				}
			}
			catch (Exception e)
			{
				throw new IOException("Error in password changing");
			}

			// The database is saved into writeFile, and those bytes are then copied one at a time
			// to the caller's stream, which is left open.
			cmsKeyDatabase.save();
	
			fileReadStream = new FileInputStream(writeFile);
			
			while ((byteRead = fileReadStream.read()) != -1)
				stream.write(byteRead);
			fileReadStream.close();
		}
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad() 0000");

		// Null stream and null password only mark the store initialized; type is left unset and no
		// database is opened.
		if ((stream == null) && (password == null)) 
		{
			initialized = true;

			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad() 9999-1");
			return;
		}
		
		// Any other call loads CMS without rdb or crl data; a null stream with a password creates
		// a new empty database.
		type = KEY_STORE_TYPE_CMS;

		try
		{
			engineLoadCMS(stream, null, null, password);
		}
		catch (IOException e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad() 9999-2, IOException=" + e);
			throw e;
		}
		catch (NoSuchAlgorithmException e1)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad() 9999-3, NoSuchAlgorithmException=" + e1);
			throw e1;
		}
		catch (CertificateException e2)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad() 9999-4, CertificateException=" + e2);
			throw e2;
		}
		
		initialized = true;
		KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad() 9999");
	}

	public void engineLoad(String aCspName, String cspPassword ) throws IOException
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad(aCspName) 0000");

		// Null arguments still mark the store initialized before the IOException is thrown.
		if(aCspName == null || cspPassword == null)
		{
			initialized = true;

			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad(aCspName) 9999-1");
			throw new IOException("Null MSCSP arguments");
		}

		type = KEY_STORE_TYPE_MSCSP;

		// An empty CSP name is passed to MSCertificateStore as null.
		if (aCspName != null && aCspName.length() == 0)
			aCspName = null;

		cspName = aCspName;
		// The CSP password becomes the store password, so the password checks in engineGetKey and
		// engineSetKeyEntry compare against it.
		keyDBPassword = cspPassword;		

		try
		{
			msCertificateStore = new MSCertificateStore(aCspName, cspPassword);
			msCertificateStore.open();
			initialized = true;
		}
		catch (Exception e)		
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad(aCspName) 9999-2, Exception=" + e);
			throw new IOException("Error opening MSCSP");
		}

		KMUtil.debugMsg("CMSKeyStoreSpi::engineLoad(aCspName) 9999");
	}

	/**
	 * Works on the CMS database only; a missing alias or any failure gives false.
	 */
	public boolean engineIsDefaultKeyEntry(String alias)
	{
		KeyItem defaultKeyItem;
		
		try
		{
			defaultKeyItem = cmsKeyDatabase.getKeyItemByLabel(alias);

			if(defaultKeyItem != null)
			{
				return defaultKeyItem.isDefault();
			}
			else
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public String engineGetDefaultKeyEntry() throws KeyStoreException
	{
		String label;
		KeyItem defaultKeyItem;
		
		try
		{
			defaultKeyItem = cmsKeyDatabase.getDefaultKeyItem();

			if(defaultKeyItem != null)
			{
				label = defaultKeyItem.getKeyLabel();
			}
			else
			{
				label = null;
			}
		}
		catch(Exception e)
		{
			// An exception carrying the localized "get default key" message means there is no
			// default and gives null; any other failure is rethrown with its message.
			if(e.getMessage().equals(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_GET_DEFAULT_KEY")))
				label = null;
			else
				throw new KeyStoreException("An error occured while extracting the default KeyItem: " + e.getMessage());
		}

		return label;
	}
	
	public void engineSetDefaultKeyEntry(String alias) throws KeyStoreException
	{
		try
		{
			// Any failure is reported with a generic message that drops the cause.
			cmsKeyDatabase.setDefaultKey(alias);
		}
		catch (Exception ex)
		{
			throw new KeyStoreException("Error setting default key");		
		}
	}

	public boolean engineIsSiteCertificateEntry(String aliasName) throws KeyStoreException
	{
		// Currently NYI
		return false;
	}

	public void engineSetSiteCertificateEntry(String alias, java.security.cert.Certificate siteCertificate ) throws KeyStoreException
	{
		// Currently NYI
	}

	public void engineLoadFromClass(InputStream stream, char[] password) throws IOException, CertificateException, NoSuchAlgorithmException
	{
		// Class-based loading and storing always fail with NoSuchAlgorithmException.
		throw new NoSuchAlgorithmException("CMS does not support loading from a class");
	}

	public void engineStoreAsClass(OutputStream stream, char[] password, String className) throws IOException, CertificateException, NoSuchAlgorithmException
	{
		throw new NoSuchAlgorithmException("CMS does not support storing to a class");
	}

	/**
	 * True after a completed load and also after the argument-less or null-argument load calls.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Loads or creates the CMS database in the temp files. Steps run in this order: the type is
	 * set, writeFile's writability is checked, the old temp files are deleted, and the password is
	 * required. The caller's streams are then copied and closed, the database object is built or
	 * reused, and the database is opened or freshly created.
	 */
	public void engineLoadCMS(InputStream kdbStream, InputStream rdbStream, InputStream crlStream, char[] password ) 
	        throws IOException, NoSuchAlgorithmException, CertificateException
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 0000");

		type = KEY_STORE_TYPE_CMS;

		// File.canWrite also answers false when the file does not exist.
		if (!writeFile.canWrite())
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 9999-1");
			throw new IOException("Cannot write to the temp file.");
		}

		// Prepare temp File(s), deleting the old ones

		writeFile.delete();
		rdbFile.delete();
		crlFile.delete();

		// By the time this check throws, the old temp files have already been deleted.
		if (password == null) 
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 9999-2");
			throw new IOException("Password invalid, CMS *requires* password to load.");
		}

		keyDBPassword = new String(password);

		try
		{
			java.io.FileOutputStream writeStream;

			int byteRead;
			java.io.FileDescriptor fdOfKdb = null;

			if (kdbStream != null)
			{
				// The file descriptor is obtained only for the debug message.
				if(kdbStream instanceof java.io.FileInputStream)
				{
					fdOfKdb = ((java.io.FileInputStream)kdbStream).getFD();
					KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 0010, fdOfKdb=" + fdOfKdb.toString());
				}
				else
				{
					KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 0015, kdbStream=" + kdbStream.toString());
				}	

				// Streams are copied byte by byte and closed here, so the caller must not reuse
				// them; rdb and crl data are read only when kdb data is given.
				writeStream = new java.io.FileOutputStream(writeFile);

				// Storing from InputStream to temp file
				while ((byteRead = kdbStream.read()) != -1)
					writeStream.write(byteRead);
				
				writeStream.close();
				kdbStream.close();

				if(rdbStream != null)
				{
					java.io.FileOutputStream fRdbWriteStream = new java.io.FileOutputStream(rdbFile);
					
					while ((byteRead = rdbStream.read()) != -1)
							fRdbWriteStream.write(byteRead);
					
					fRdbWriteStream.close();
					rdbStream.close();
				}
				
				if(crlStream != null)
				{
					java.io.FileOutputStream fCrlWriteStream = new java.io.FileOutputStream(crlFile);

					while ((byteRead = crlStream.read()) != -1)
					  fCrlWriteStream.write(byteRead);
					
					fCrlWriteStream.close();
					crlStream.close();
				}
			}

			// We start with closing the cmsKeyDatabase if present
			if (cmsKeyDatabase != null)
			{
				cmsKeyDatabase.close();
				cmsKeyDatabase.setKeyDbFileName(writeFile.getPath());
			}
			else
			{
				cmsKeyDatabase = new CMSKeyDatabase(writeFile.getPath(), keyDBPassword);
			}

			if (kdbStream == null)
			{
				// Need to create a new database
				cmsKeyDatabase.create();

				// Remove any entries the new database starts with.
				Vector labelList = cmsKeyDatabase.getKeyLabelList();
				String [] labels = new String[labelList.size()];

				for (int i = 0; i < labelList.size(); i++)
					labels[i] = (String)(labelList.elementAt(i));

				for (int i = 0; i < labels.length; i++)
					cmsKeyDatabase.deleteKeyByLabel(labels[i]);
			}
			else
			{
				// Database to be opened from temp file
				cmsKeyDatabase.open();
			}

			initialized = true;
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 9999");

		}
		catch (KMException e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 8000, KMException=" + e);
			// An expired password gets its localized message; every other failure becomes an
			// IOException naming the temp file path.
			if ( (e.getErrCodeName()).equals("GSKKM_ERR_PASSWORD_EXPIRATION_TIME") )
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 9999-3");
				throw new IOException(KMSystem.getNLSErrString("GSKKM_ERR_PASSWORD_EXPIRATION_TIME"));
			}
			else
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 9999-4");
				throw new IOException("Error opening database from file " + writeFile.getPath() + e.toString());			
			}
		}
		catch (Exception e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineLoadCMS() 9999-5, KMException=" + e);
			throw new IOException("Error opening database from file " + writeFile.getPath() + e.toString());			
		}

	}

	// Methods not defined on the KeyStoreSpi class

	public void engineStoreCMS(OutputStream kdbStream, OutputStream rdbStream, OutputStream crlStream, char[] password) 
	throws IOException, NoSuchAlgorithmException, CertificateException
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 0000");

		int byteRead;
		FileInputStream fileReadStream, rdbFileStream, crlFileStream;

		if (kdbStream == null)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 9999-1");
			return;
		}

		try
		{
			// A differing password replaces the database password before saving, as in
			// engineStore.
			if ( (password != null) && (keyDBPassword.equals(new String(password))) == false) 
			{
				keyDBPassword = new String(password);
				cmsKeyDatabase.changeKeyDbPwd(keyDBPassword, 0);
			}
		}
		catch (Exception e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 9999-2, Exception=" + e);
			throw new IOException("Error in password changing");
		}

		try
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 0100");
			cmsKeyDatabase.save();

			KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 0110, kdb filename=" + writeFile.getName()); 
			fileReadStream = new FileInputStream(writeFile);

			KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 0120"); 
			while ((byteRead = fileReadStream.read()) != -1)
			{
				kdbStream.write(byteRead);
			}
			fileReadStream.close();


			// A missing rdb or crl file is skipped silently even when a stream is supplied.
			if (rdbStream != null && rdbFile.exists() == true)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 0150, rdb filename=" + rdbFile.getName()); 

				rdbFileStream = new FileInputStream(rdbFile);
				while ((byteRead = rdbFileStream.read()) != -1)
				{
					rdbStream.write(byteRead);
				}					
				rdbFileStream.close();
			}

			if (crlStream != null && crlFile.exists() == true)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 0160, crl filename=" + crlFile.getName()); 

				crlFileStream = new FileInputStream(crlFile);
				while ((byteRead = crlFileStream.read()) != -1)
				{
					crlStream.write(byteRead);
				}
				crlFileStream.close();
			}

			KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 9999"); 

		}
		catch (Exception e)
		{
			KMUtil.debugMsg("CMSKeyStoreSpi::engineStoreCMS() 9999-3, Exception=" + e);
			throw new IOException(e.toString());			
		}
	}

	public void engineSetExpireTime(long expireTime)
		throws KeyStoreException,NoSuchAlgorithmException
	{
		// First change the pw to another, then change it back to the
		// original - resetting the expire time in the process.
		// temp pw should not be equal to original pw.
		try
		{
			// E.g. store password "secret" is changed to "secrettmp" and then back to "secret",
			// both with the new expire time, so the database ends with its original password.
			String temp_passwd = keyDBPassword + "tmp";
			cmsKeyDatabase.changeKeyDbPwd(temp_passwd, expireTime);
			cmsKeyDatabase.changeKeyDbPwd(keyDBPassword, expireTime);
		}
		catch(Exception ce)
		{
			throw new KeyStoreException(ce.toString());
		}
	}

	public boolean engineIsCertReqEntry(String alias)
	{
		// A null request label list means there are no request entries.
		Vector v = cmsKeyDatabase.getReqKeyLabelList();

		if (v == null)
			return false;

		return (v.contains(alias));
	}

	/**
	 * Stores a certificate request together with its RSA private key under one alias; the key must
	 * be RSA and PKCS#8-encodable.
	 */
	public void engineSetCertReqEntry(String alias, CertificationRequest certReq, java.security.Key privKey) throws KeyStoreException
	{
		KMUtil.debugMsg("CMSKeyStoreSpi::engineSetCertReqEntry 0000, alias=" + alias);

		if (privKey.getAlgorithm().equals("RSA") == false)
			throw new KeyStoreException("Algorithm not RSA.");

		if (privKey.getFormat().equals("PKCS#8") == false)
			throw new KeyStoreException("This key does not support encoding to PKCS#8");

		try
		{
			EncryptedPrivateKeyInfoItem encPKItem = null;
			KeyItem k = null;
			CertificateRequestItem certReqItemCMS = null;

			try
			{
				// The request is cast to PKCSDerObject to obtain its DER encoding.
				certReqItemCMS = new CertificateRequestItem(((PKCSDerObject) certReq).encode());
			}
			catch(Exception cmsExcept)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineSetCertReqEntry 8060, Exception=" + cmsExcept);
				throw new KeyStoreException(cmsExcept.toString());
			}

			try
			{
				byte[] pkcs8 = privKey.getEncoded();
				
				PrivateKeyInfoItem privKeyInfoItem = new PrivateKeyInfoItem(pkcs8);
				// Here the database's own encryptPrivateKey is used, not the static helper with
				// keyDBPassword that engineSetKeyEntry calls.
				encPKItem = cmsKeyDatabase.encryptPrivateKey(privKeyInfoItem);
			}
			catch(Exception ex3)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineSetCertReqEntry 8080, Exception=" + ex3);
				throw new KeyStoreException("Error during encryption of PKCS#8 " + ex3.toString());
			}

			try
			{
				// The key size comes from the request item; a failure here is only logged.
				k = new KeyItem(alias, (short)1, certReqItemCMS.getKeySize(), encPKItem, certReqItemCMS, null);
			}
			catch(Exception ex1)
			{
				KMUtil.debugMsg("CMSKeyStoreSpi::engineSetCertReqEntry 8090, Exception=" + ex1);
			}

			cmsKeyDatabase.insertKey(k);

		}
		catch(Exception e)
		{
			// Every failure in this block, including the KeyStoreExceptions thrown by the inner
			// catches, reaches callers as the duplicate-label message.
			KMUtil.debugMsg("CMSKeyStoreSpi::engineSetCertReqEntry 8100, Exception=" + e);
			throw new KeyStoreException(KMSystem.getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
		}

		KMUtil.debugMsg("CMSKeyStoreSpi::engineSetCertReqEntry 9999");
	}

	public CertificationRequest engineGetCertReqEntry(String alias)
														throws KeyStoreException
	{
		try
		{
			// Rebuilds the request from its stored encoding; a missing alias or an entry without a
			// request surfaces as a KeyStoreException.
			KeyItem k = cmsKeyDatabase.getKeyItemByLabel(alias);
			return new CertificationRequest((k.getCertificateRequestItem()).getEncoded());
		}
		catch(Exception e)
		{
			throw new KeyStoreException(e.toString());
		}
	}
	public boolean engineIsTrusted(String alias)
	{
		boolean retValue = false;

		try
		{
			// A missing alias or any lookup error answers false.
			retValue = cmsKeyDatabase.getKeyItemByLabel(alias).isTrusted();
		}
		catch(Exception e)
		{
		}

		return retValue;
	}

	public void engineSetTrusted(String alias, boolean newTrust)
	{
		try 
		{
			// Failures are ignored, so callers cannot tell whether the trust flag changed.
			cmsKeyDatabase.setKeyTrust(alias, newTrust);
		} 
		catch(Exception e) 
		{
		}
	}


	public void engineStashKeydbPwd(OutputStream stream) throws IOException, NoSuchAlgorithmException
	{
		// Nothing is written for a null stream, and every failure below is swallowed.
		if (stream == null)
			return;

		try
		{
			// The stash path is derived from writeFile's base name, e.g. "CMSdb123.tmp" gives
			// "CMSdb123.sth", beside the file the database was loaded from.
			File stashFile = new File(writeFile.getPath().substring(0, writeFile.getPath().lastIndexOf('.') + 1) + "sth");

			// The database file name and password are stashed first, and the resulting stash
			// file's bytes are then copied to the caller's stream.
			CMSKeyDatabase.stashKeyDbPwd(cmsKeyDatabase.getKeyDbFileName(), cmsKeyDatabase.getKeyDbPwd());
	
			FileInputStream fileReadStream = new FileInputStream(stashFile);

			int byteRead;
			while ((byteRead = fileReadStream.read()) != -1)
				stream.write(byteRead);
		}
		catch (Exception e)
		{
		}
	}

	public void engineCreateNewSelfSignedCertificate(int alg, String label, int size, DNItem dn, int days, int reserved, Vector extns ) throws KeyStoreException
	{
		try
		{
			// CMS certificates are created as non-default and trusted; the MSCSP call takes
			// neither flag, and an unset type creates nothing.
			boolean isDefault = false;
			boolean isTrusted = true;
			if (type == KEY_STORE_TYPE_CMS)
				cmsKeyDatabase.createNewSelfSignedCertificate(alg,label,isDefault,size,dn,days,reserved, null, isTrusted, extns);
			else if (type == KEY_STORE_TYPE_MSCSP)
				msCertificateStore.createNewSelfSignedCertificate(alg,label,size,dn,days,reserved,extns);
		}
		catch (Exception e)
		{
			throw new KeyStoreException(e.toString());
		}
	}

}
