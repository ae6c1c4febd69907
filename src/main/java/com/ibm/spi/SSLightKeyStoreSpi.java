package com.ibm.spi;

import com.ibm.asn1.ASN1Exception;
import com.ibm.asn1.BERDecoder;
import com.ibm.asn1.BEREncoder;
import com.ibm.asn1.DEREncoder;
import com.ibm.cfwk.KeyMaterial;
import com.ibm.cfwk.key.RSAKey;
import com.ibm.cfwk.pkcs.PKCS8;
import com.ibm.cfwk.pki.AlgId;
import com.ibm.cfwk.pki.X509Cert;
import com.ibm.cfwk.pki.X509Exception;
import com.ibm.cfwk.pki.X509Extension;
import com.ibm.cfwk.pki.X509Extensions;
import com.ibm.cfwk.tools.KeyCertGen;
import com.ibm.gsk.ikeyman.basic.BERObject;
import com.ibm.gsk.ikeyman.basic.CertificateItem;
import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.sslight.SSLightKeyRing;
import com.ibm.util.x500name.X500Name;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SSLightKeyStoreSpi - An implementation of the java.security.KeyStoreSpi class
 * that is backed by an SSLight key store.
 * 
 * The key store can be stored to, and loaded from, a stream in the
 * regular key store format, or as a keyring Java class.
 * 
 * @see java.security.KeyStoreSpi
 */

public class SSLightKeyStoreSpi extends KeyStoreSpi implements IBMKeyStoreSpi {

   protected com.ibm.gsk_sslight.KeyStore keystore;
   /**
    * Set only by a successful engineLoad or engineLoadFromClass, or by engineLoad with a null
    * stream. Nothing resets it.
    */
   boolean initialized;

   private String keyDBPassword;	// saved password for keyDB
   private String classname;		// classname of keyring class (null unless it was loaded)

   /**
    * Default constructor
    */
   public SSLightKeyStoreSpi() { 
      super();
      // Each instance owns its own empty SSLight store until a load fills it.
      keystore = new com.ibm.gsk_sslight.KeyStore();
   }

   /**
    * Extracts information from the certificate and returns it as a
    * com.ibm.gsk.ikeyman.basic.CertificateItem
    *
    * @param cert  The certificate to parse
    * @param encoded  The encoded form of the certificate
    */
	public CertificateItem parseCertificate(X509Cert cert, byte[] encoded) throws KeyStoreException
	{
		try {
	    	// A null certificate gives null rather than an exception.
	    	if(cert == null)
	    		return null;
	    
	    	final short keySize = (short)cert.subjectKeySize();
	    	String encIssueCommonName  = "";
	    	String encIssueOrgUnit     = "";
	    	String encIssueOrgName     = "";
	    	String encIssueCountry 	   = "";
	    	String encSubjectCommonName = "";
	    	String encSubjectOrgUnit    = "";
	    	String encSubjectOrgName    = "";
	    	String encSubjectCountry    = "";
	    	
	    	// Name attributes missing from the certificate become empty strings in the DNItem.
	    	if (cert.issuer().attribute(X500Name.COMMON_NAME) != null)
	    		encIssueCommonName = cert.issuer().attribute(X500Name.COMMON_NAME).valueToString();
	    	
	    	if (cert.issuer().attribute(X500Name.ORGANIZATIONAL_UNIT) != null)
	    		encIssueOrgUnit = cert.issuer().attribute(X500Name.ORGANIZATIONAL_UNIT).valueToString();
	    	
	    	if (cert.issuer().attribute(X500Name.ORGANIZATION) != null)
	    		encIssueOrgName = cert.issuer().attribute(X500Name.ORGANIZATION).valueToString();
	    	
	    	if (cert.issuer().attribute(X500Name.COUNTRY) != null)
	    		encIssueCountry = cert.issuer().attribute(X500Name.COUNTRY).valueToString();
	    	
	    	if (cert.subject().attribute(X500Name.COMMON_NAME) != null)
	    		encSubjectCommonName = cert.subject().attribute(X500Name.COMMON_NAME).valueToString();
	    	
	    	if (cert.subject().attribute(X500Name.ORGANIZATIONAL_UNIT) != null)
	    		encSubjectOrgUnit = cert.subject().attribute(X500Name.ORGANIZATIONAL_UNIT).valueToString();
	    	
	    	if (cert.subject().attribute(X500Name.ORGANIZATION) != null)
	    		encSubjectOrgName = cert.subject().attribute(X500Name.ORGANIZATION).valueToString();
	    	
	    	if (cert.subject().attribute(X500Name.COUNTRY) != null)
	    		encSubjectCountry = cert.subject().attribute(X500Name.COUNTRY).valueToString();
	    	
      		final DNItem subject = new DNItem(encSubjectCommonName, encSubjectOrgUnit, encSubjectOrgName, encSubjectCountry);
	    	final DNItem issuer = new DNItem(encIssueCommonName, encIssueOrgUnit, encIssueOrgName, encIssueCountry);
	    
	    	final Date notBefore		= new Date(cert.notBefore());
	    	final Date notAfter		= new Date(cert.notAfter());
      	// The extensions are DER encoded, and the bytes are read back through BEREncoder.
      	DEREncoder e            = new DEREncoder();
      	cert.extensions().encode(e);
	    	final byte[] ext	= ((BEREncoder)e).toByteArray();
	    	final AlgId sigAlg		= cert.signatureKeyAlgId();
	    		    	
      	// A fresh encoder keeps the algorithm identifier bytes separate from the extension bytes.
      	e = new DEREncoder();
      	sigAlg.encode(e);
      	final byte[] sigAlgEnc	= ((BEREncoder)e).toByteArray();
	    
	    	return new CertificateItem((short)cert.version(), 
	    			   (short)cert.subjectKeySize(), 
	    			   cert.serialNo().toString(), 
	                   issuer, 
	                   subject, 
	                   notBefore, 
	                   notAfter, 
	                   new BERObject(cert.subjectPublicKeyInfo()),
	                   new BERObject(ext),
	                   cert.signature(),
	                   new BERObject(sigAlgEnc),
	                   sigAlg.toString(),
	                   sigAlg.asn1oid().name(),
	                   encoded);
		} catch(ASN1Exception e) {
			// Only the message is carried over; the ASN1Exception itself is not attached.
			throw new KeyStoreException ("An ASN1Exception occurred: " + e.getMessage());
		}
   }

   /**
    * Lists all the alias names of this keystore.
    *
    * @return enumeration of the alias names
    * @see java.security.KeyStore
    */
   public Enumeration engineAliases() {
      // Use SSLight to generate the complete list first
      Enumeration enumx = keystore.engineAliases();
      Vector v = new Vector(engineSize());

      // Aliases come back grouped: key entries first, then self-signed certificate entries, then
      // other certificate entries, then site entries. Any exception in a pass ends the listing. It
      // is printed, and the caller gets only the aliases gathered before it.
      try {
         // add only the keyEntries.
         while( enumx.hasMoreElements() ) {
            String alias = (String)enumx.nextElement();
            if( engineIsKeyEntry(alias) ) {
               v.add(alias);
            }
         }

         // add only the self-signed (CA) certificate entries.
         enumx = keystore.engineAliases();
         // Each pass needs a fresh enumeration, because the previous one is already exhausted.
         while( enumx.hasMoreElements() ) {
            String alias = (String)enumx.nextElement();
            if( engineIsCertificateEntry(alias) ) {
		       X509Cert x509 = new X509Cert(engineGetCertificate(alias).getEncoded());
		       CertificateItem cert = parseCertificate(x509, x509.getEncoded());
		       DNItem subjectDN = null, issuerDN = null;
		       subjectDN = cert.getSubject();
		       issuerDN = cert.getIssuer();
		   	   // Self-signed here means the issuer and subject agree on common name,
		   	   // organizational unit, organization and country only. Other name attributes are not
		   	   // compared, and an attribute absent from both names counts as equal empty strings.
		   	   if (subjectDN.toString().equals(issuerDN.toString())) {
	    	             v.add(alias);
		       }
            }
         }

         // add only the certificate entries that are not self-signed.
         enumx = keystore.engineAliases();
         while( enumx.hasMoreElements() ) {
            String alias = (String)enumx.nextElement();
            if( engineIsCertificateEntry(alias) ) {
		       X509Cert x509 = new X509Cert(engineGetCertificate(alias).getEncoded());
		       CertificateItem cert = parseCertificate(x509, x509.getEncoded());
		       DNItem subjectDN = null, issuerDN = null;
		       subjectDN = cert.getSubject();
		       issuerDN = cert.getIssuer();
		   	   if (!subjectDN.toString().equals(issuerDN.toString())) {
	    	             v.add(alias);
		       }
            }
         }
         // add only the Site entries.
         enumx = keystore.engineAliases();
         while( enumx.hasMoreElements() ) {
            String alias = (String)enumx.nextElement();
            if( engineIsSiteCertificateEntry(alias) ) {
	               v.add(alias);
            }
         }
      } catch (CertificateEncodingException e) {
         System.out.println("A CertificateEncodingException occurred: " + e.getMessage());
      } catch(ASN1Exception e) {
	     System.out.println("An ASN1Exception occurred: " + e.getMessage());
      } catch(Exception e) {
	     System.out.println("An Exception occurred: " + e.getMessage());
      }
      // return the aliases ordered by entry type.
      return v.elements();
   }

   /**
    * Checks whether an alias exists in the keystore.
    * @param str  the alias name
    * @return true if the alias exists, false otherwise
    */
   public boolean engineContainsAlias(String str) {
      return keystore.engineContainsAlias(str);
   }

   /**
    * Deletes an entry of the keystore
    *
    * @param alias   the alias name
    */
   public void engineDeleteEntry(String alias) throws KeyStoreException {
      try {
         keystore.engineDeleteEntry(alias);
      } catch (com.ibm.gsk_sslight.KeyStoreException e) {
         throw new KeyStoreException(e.getMessage());
      }
   }

   /**
    * Returns the number of entries in the keystore
    * @return  The number of entries in the keystore
    */
   public int engineSize() {
      return keystore.engineSize();
   }

   /**
    * Checks whether the given alias corresponds to a key entry.
    * 
    * @param str the alias name
    * @return true if the entry is a key entry, false otherwise
    */
   public boolean engineIsKeyEntry(String str) {
      return keystore.engineIsKeyEntry(str);
   }

   /**
    * Checks whether the given alias corresponds to a certificate entry. 
    * 
    * @param str the alias name
    * @return true if the entry is a certificate entry, false otherwise
    */
   public boolean engineIsCertificateEntry(String str) {
      return keystore.engineIsCertificateEntry(str);
   }

   /**
    * Loads a keystore into memory from an input stream stream. 
    *
    * If stream is null, the keystore is simply initialized and not loaded 
    * with any entries. 
    *
    * @param stream the input stream
    * @param pass the password for the keystore
    */
   public void engineLoad(InputStream stream, char pass[]) throws IOException, CertificateException {
	   // A null stream marks the store initialized with no entries and keeps no password.
	   if (stream == null) {
		   initialized = true;
		   return;
	   } else try {
		   keystore.engineLoad(stream, pass);
		   initialized = true;
	   } catch (X509Exception e1) {
		   throw new CertificateException(e1.getMessage());
	   } catch (IOException e2) {
		   // the stream may hold a keyring class instead
		   System.out.println("Might try to use method \"loadFromClass\"");
		   // A keyring class cannot be read by this method; it has to be loaded through
		   // engineLoadFromClass.
		   throw e2;
	   }
      // The password is kept only after a successful load from a stream. A null password is stored
      // as null.
      keyDBPassword = (pass == null) ? null : new String(pass);
   }

   /**
    * Stores the keystore to the given output stream, and protects its integrity
    * with the given pass.
    *
    * @param stream the output stream
    * @param pass the keystore password
    */
   public void engineStore(OutputStream stream, char pass[]) throws java.io.IOException, CertificateException {
      try {
         keystore.engineStore(stream, pass);
      } catch (X509Exception e) {
          throw new CertificateException(e.getMessage());
      }
   }

   /**
    * Returns the java.security.cert.Certificate assigned to the given alias. 
    * Returns null if there is no certificate or the entry is a
    * certificate request.
    *
    * @param str the alias name
    */
   public java.security.cert.Certificate engineGetCertificate(String str) {
      // A certificate request is held as a placeholder certificate, so it is hidden here and
      // reported as no certificate.
      if (engineIsCertReqEntry(str))
          return null;
      X509Cert certificate = keystore.engineGetCertificate(str);
      X509CertImpl impl = null;
      try {
          if (certificate == null)
              return null;
          else {
              // The library certificate is converted through its encoding. Any failure is printed
              // and returns null rather than throwing.
              impl = new X509CertImpl(certificate.getEncoded());
              return impl;
          }
      } catch (Exception e) {
          System.out.println("Exception: " + e.getMessage());
          e.printStackTrace();
          return null;
      }
   }
   
   /**
    * Returns the certificate chain  of java.security.cert.Certificate  
    * objects assigned to the given alias, or null if there is none
    * or it cannot be converted.
    *
    * @param alias the alias name
    */
   public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
      java.security.cert.Certificate[] chain = null;
      X509Cert[] cchain = keystore.engineGetCertificateChain(alias);

      if ( cchain == null)
          return null;

      // Conversion is all-or-nothing: one element that fails to convert makes the whole chain
      // null.
      try {
          X509CertImpl[] imp = new X509CertImpl[cchain.length];
          for(int i = 0; i < cchain.length; i++) {
              imp[i] = new X509CertImpl(cchain[i].getEncoded());
          }
          chain = imp;
      } catch (Exception e) {
          chain = null;
      }
      
      return chain;
   }
   
   /**
    * Given a certificate, look up its alias. Return null if not found.
    * 
    * @param certificate the certificate
    */
   public String engineGetCertificateAlias(java.security.cert.Certificate certificate) {
      String alias = null;
      X509Cert cert = null;
      // Any failure, including a null certificate argument, yields null rather than an exception.
      try {
          cert = new X509Cert(certificate.getEncoded());
          alias = keystore.engineGetCertificateAlias(cert);
      } catch (Exception e) {
          alias = null;
      }
      
      return alias;
   }

   /**
    * Gets the key associated with the given alias.
    * 
    * Note: The key is returned through its PKCS#8 encoding.
    *
    * @param alias the alias name
    * @param password
    *			 the password to recover the key
    */
   public Key engineGetKey(String alias, char[] password)
   throws NoSuchAlgorithmException, UnrecoverableKeyException
   {
	   // Only RSA key material is supported. A ClassCastException from the cast below is not
	   // wrapped, because it happens before the try.
	   final KeyMaterial key = keystore.engineGetKey(alias, password);

      // Wrap the SSLight private key as PKCS#8 (could throw ClassCastEx)
      final PKCS8 pkcs8key = new PKCS8((RSAKey)key);

	   // now re-encode
	   try {
         DEREncoder enc = new DEREncoder();
         pkcs8key.encode(enc);
	    	final byte[] pkcs8keyData = ((BEREncoder)enc).toByteArray();
         // This requires the IBMJCE provider. A missing provider, like any other failure here,
         // surfaces as UnrecoverableKeyException carrying only the message.
         KeyFactory keyFactory = KeyFactory.getInstance("RSA","IBMJCE");
         PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(pkcs8keyData);
	    	return keyFactory.generatePrivate(pkcs8KeySpec);
	   } catch (Exception e) {
	   	throw new UnrecoverableKeyException(e.getMessage());
	   }
   }

   /**
    * Returns the creation date of the keystore entry identified by the given
    * alias.
    * Always returns the current time, since SSLight does not remember
    * entry creation dates.
    *
    * @param alias
    *			 the alias name
    */
   public Date engineGetCreationDate(String alias) {
      // Each call returns a new current time, so two calls for the same alias differ.
      return(new Date());
   }

   /**
    * Assigns the given java.security java.security.Key  object to the 
    * given alias, protecting it with the given password. 
    * 
    * If the given alias already exists, the keystore information 
    * associated with it is overridden by the given key (and possibly 
    * certificate chain). 
    *
    * Note - the key must support PKCS#8 encoding
    *
    * @param alias
    *			 the alias name
    * @param key
    *			 the key to be associated with the alias
    * @param password
    *			 This is the password to use to protect the private key 
    * @param cert
    *			 the certificate chain for the corresponding public key.
    */
   public void engineSetKeyEntry(String alias, Key key, char password[], 
      java.security.cert.Certificate cert[]) throws KeyStoreException {
         // The chain keeps its length and order, and null elements stay null. A non-X509 element
         // rejects the whole entry before the key is examined.
         X509Cert[] chain = null;
         if( cert != null ) {
         chain = new X509Cert[cert.length];
            for( int i = 0; i < cert.length; i++) {
               if(cert[i] == null)
                  chain[i] = null;
               else {
                  if( cert[i] instanceof X509Certificate) {
                     try {
                        chain[i] = new X509Cert(((X509Certificate)cert[i]).getEncoded());
                     } catch (CertificateEncodingException e) {
                     } catch (ASN1Exception e) {
                        throw new KeyStoreException ("An ASN1Exception occurred: " + e.getMessage());
                     }
                  } else throw new KeyStoreException("Cannot store a certificate of type "
                                                     + cert[i].getClass().getName());
               }
            }
         }

         // The key must report the format name "PKCS#8" exactly.
         if( !(key.getFormat().equals("PKCS#8")) )
            throw new KeyStoreException("Key does not support PKCS#8 encoding");

         try {
            // The PKCS#8 bytes are decoded back into the library's RSA key. A non-RSA key or a bad
            // encoding becomes a KeyStoreException with the original message.
            RSAKey skey = (RSAKey)PKCS8.make(new BERDecoder(key.getEncoded())).privateKey;
            keystore.engineSetKeyEntry(alias, skey, password, chain);
         } catch (Exception e) {
            throw new KeyStoreException(e.getMessage());
         }
   }

   /**
    * Assigns the given key (which has already been protected) to the given
    * alias. SSLight does not support this operation
    *
    * @param alias
    *			 the alias name
    * @param key
    *			 the key (in protected encoded format) to be associated with the alias
    * @param cert
    *			 the certificate chain for the corresponding public key.
    * @exception KeyStoreException Always
    */
   public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate cert[])
   throws KeyStoreException {
      // Key bytes that are already protected cannot be imported, so this always throws.
      throw new KeyStoreException("Unsupported KeyStore operation");
   }

   /**
    * Assigns the given certificate to the given alias. 
    *
    * @param alias
    *			 the alias name
    * @param cert
    *			 the certificate
    */
   public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert)
   throws KeyStoreException {
      X509Cert xCert = null;
      // Only an X509Certificate can be stored. Its encoding is re-parsed into the library's
      // certificate type.
      if( cert instanceof X509Certificate) {
   	  try {
         xCert = new X509Cert(((X509Certificate)cert).getEncoded());
   	  } catch (CertificateEncodingException e) {
            throw new KeyStoreException("A certificate encoding occurred: " + e.getMessage());
          } catch(ASN1Exception e) {
             throw new KeyStoreException ("An ASN1Exception occurred: " + e.getMessage());
      }
         try {
            keystore.engineSetCertificateEntry(alias, xCert);
         } catch (com.ibm.gsk_sslight.KeyStoreException e) {
            throw new KeyStoreException(e.getMessage());
         }
      } else throw new KeyStoreException("Cannot store a certificate of type "
                                         + cert.getClass().getName());

   }


   /**
    * Determine if the entry with this alias is the key entry with the default 
    * flag set.
    * 
    * @param  alias  The name of the entry to be checked
    */
   public boolean engineIsDefaultKeyEntry(String alias) {
      try {
          String defaultAlias = keystore.engineGetDefaultKeyEntry();
          // Returns false when there is no default entry, and also on any error.
          return (defaultAlias != null) ? defaultAlias.equals(alias) : false;
      } catch (Exception e) {
          return false;
      }
   }

   /**
    * Get the key alias for the default Key Entry
    */
   public String engineGetDefaultKeyEntry() throws KeyStoreException {
      
      try {
          return keystore.engineGetDefaultKeyEntry();
      } catch (Exception e) {
          throw new KeyStoreException("An error occured while extracting the default KeyItem");
      }
   }
   
   /**
    * Set a key entry to be the default key entry
    * 
    * @param keyEntry  The name of the key entry to set as default
    */
   public void engineSetDefaultKeyEntry(String keyEntry) throws KeyStoreException {
      
      try {
          keystore.engineSetDefaultKeyEntry(keyEntry);
      } catch (Exception e) {
          throw new KeyStoreException("An error occured while setting the default KeyItem");
      }
   }
   
   /**
    * Determine if the entry with this alias is a site certificate.  
    * 
    * @param entryName  The name of the entry to check
    */
   public boolean engineIsSiteCertificateEntry(String entryName) throws KeyStoreException {
       
       try {
           return keystore.engineIsSiteCertificateEntry(entryName);
       } catch (Exception e) {
           throw new KeyStoreException("An error occured while check Site entry");
       }
   }
   
   /**
    * Set/replace a site certificate.
    * 
    * @param entryName  The name of the entry for the certificate
    * @param cert       The certificate
    */
   public void engineSetSiteCertificateEntry(String entryName, Certificate cert) throws KeyStoreException {
       X509Cert xCert = null;
       // This uses the same conversion as engineSetCertificateEntry. The site entry under
       // entryName is set or replaced.
       if ( cert instanceof X509Certificate) {
           try {
               xCert = new X509Cert(((X509Certificate)cert).getEncoded());
           } catch (CertificateEncodingException cee) {
               throw new KeyStoreException("A certificate encoding occurred: " + 
                       cee.getMessage());
           } catch(ASN1Exception ae) {
               throw new KeyStoreException ("An ASN1Exception occurred: " + 
                       ae.getMessage());
           }
           
           try {
               keystore.engineSetSiteCertificateEntry(entryName, xCert);
           } catch (com.ibm.gsk_sslight.KeyStoreException e) {
               throw new KeyStoreException(e.getMessage());
           }
       } else 
           throw new KeyStoreException("Cannot store a certificate of type "
                   + cert.getClass().getName());
   }
   
   /***************************************************************************/
   /****************** Really IBMKeyStore specific stuff **********************/

   /**
    * Loads the keystore from a keyring class.
    *
    * @param str     stream to read the keyring class from
    * @param passwd  password associated with this keystore
    * @exception IOException 
    * @exception CertificateException 
    */
   public void engineLoadFromClass(InputStream str, char passwd[]) 
   throws IOException, CertificateException {
      try {
    	  // A new loader is created for every load, because one loader cannot define a second
    	  // class with the same name.
    	  KeyRingClassLoader loader = new KeyRingClassLoader(this);
	      String tmpData = loader.getKeyRingData(str);
	      keystore.engineLoad(tmpData, passwd);
	      // The password is not kept after a load from a class.
	      initialized = true;
      } catch (X509Exception e) {
	      throw new CertificateException(e.getMessage());
      }
   }

   /**
    * Writes the keystore as a keyring Java class.
    *
    * @param str        stream to write the class to
    * @param passwd     password associated with this keystore
    * @param classname  name of the class to write
    * @exception IOException 
    * @exception CertificateException 
    */
   public void engineStoreAsClass(OutputStream str, char[] passwd, String classname) 
   throws  IOException, CertificateException {
      // A null classname is rejected before anything is written.
      if( classname == null )
         throw new IOException("Classname must be specified");
      try {
            keystore.engineStore(str, passwd, classname);
      } catch (X509Exception xe) {
          throw new CertificateException(xe.getMessage());
      }
   }

   /**
    * private ClassLoader class to load a keyring class
    */
   private static class KeyRingClassLoader extends ClassLoader {
	   private final SSLightKeyStoreSpi outer;
   	
	   public KeyRingClassLoader(SSLightKeyStoreSpi parentKeyRingSpi) {
		   outer = parentKeyRingSpi;
	   }
   	
	   public String getKeyRingData(InputStream stream) 
	   throws IOException{
		   // first read in the data and turn it into a class
		   final byte[] buffer = new byte[4096];
		   int bytesRead = 0;
		   final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		   final BufferedInputStream in = new BufferedInputStream(stream);
		   // read returns -1 only at end of stream. Zero-byte reads write nothing and the loop
		   // continues.
		   do {
			   bytesRead = in.read(buffer, 0, buffer.length);
			   if( bytesRead > 0 )
				   bytesOut.write(buffer, 0, bytesRead);
		   } while (bytesRead >= 0);
		   // This closes the caller's stream once the class bytes are read.
		   in.close();
		   bytesOut.flush();

		   final byte[] rawClass = bytesOut.toByteArray();
		   Class keyRingClass = null;
		   SSLightKeyRing keyRing;
		   try {
			   // A null name lets defineClass take the class name from the bytes themselves. That
			   // name is recorded in classname below.
			   keyRingClass = defineClass(null,
						 rawClass, 0, rawClass.length);
			   // Instantiation runs the defined class's static initializer and constructor before
			   // its type is checked.
			   Object ring = keyRingClass.newInstance();
			   // A class that is not an SSLightKeyRing is rejected only after it has been
			   // instantiated.
			   if( !(ring instanceof SSLightKeyRing) )
				   throw new IOException("Invalid format, not a subclass of SSLightKeyRing");
			   keyRing = (SSLightKeyRing)ring;
		   } catch (ClassFormatError e) {
			   throw new IOException("Invalid format, unable to load keyring class");
		   } catch (IllegalAccessException e) {
			   throw new IOException("Invalid format, unable to access keyring class");
		   } catch (InstantiationException e) {
			   throw new IOException("Invalid format, unable to instantiate keyring class");
		   }
		   outer.classname = keyRingClass.getName();	// keep it.
		   return keyRing.getKeyRingData();
	   }
   }
   
   /**
    * Returns whether or not the SSLight key store has been initialized or not
    */
   public boolean isInitialized() {
       // Returns true after any successful load, including one with a null stream.
       return initialized;
   }
   
   // Shadow the existing methods so that we can physically distinguish those that
   // cannot be supported by SSLight.

   /**
    * Loads a keystore into memory from three CMS files.
    * Not supported by SSLight.
    *
    * @param cms1      first CMS input stream
    * @param cms2      second CMS input stream
    * @param cms3      third CMS input stream
    * @param passchars password associated with this keystore
    * @exception NoSuchAlgorithmException Always
    */
   public void engineLoadCMS(InputStream cms1, InputStream cms2, InputStream cms3, char[] passchars) 
   throws IOException, NoSuchAlgorithmException, CertificateException {
       // CMS stores cannot be read into an SSLight store, so this always throws.
       throw new NoSuchAlgorithmException("SSLight does not support");
   }

   
   /**
    * Loads a keystore from files on local disk drive.
    * Not supported by SSLight.
    *
    * @param cms1 first local path.
    * @param cms2 second local path.
    * @exception IOException Always
    */
   public void engineLoad( String cms1, String cms2) 
   throws IOException {
       throw new IOException("SSLight doesn't not support");
   }

      
   /**
    * Write out the key ring to three CMS key ring files. 
    * Not supported by SSLight.
    *
    * @param cms1      first CMS output stream
    * @param cms2      second CMS output stream
    * @param cms3      third CMS output stream
    * @param passchars password associated with this keystore
    * @exception NoSuchAlgorithmException Always
    */
   public void engineStoreCMS(OutputStream cms1, OutputStream cms2, OutputStream cms3, char[] passchars)
   throws IOException, NoSuchAlgorithmException, CertificateException {
       // CMS stores cannot be written from an SSLight store, so this always throws.
       throw new NoSuchAlgorithmException("SSLight does not support");
   }
   
   /**
    * Set expire date for password. 
    * Not supported by SSLight.
    *
    * @param time The time to expire
    * @exception NoSuchAlgorithmException 
    */
   public void engineSetExpireTime(long time) 
   throws NoSuchAlgorithmException {
       // Password expiry cannot be set, so this always throws.
       throw new NoSuchAlgorithmException("SSLight does not support");
   }

   
   /**
    * Identify if there's a certificate request associated with the given alias that is 
    * not yet signed.
    * @param   str  the alias name.
    */ 
   public boolean engineIsCertReqEntry(String str)
   {
       
       boolean answer = false;
       
       try {
           X509Cert cert = keystore.engineGetCertificate(str);
           X509Extensions extensions = cert.extensions();
           // An entry counts as a request only when its certificate carries the
           // certification-request marker extension. An unknown alias gives a null certificate,
           // and the resulting exception gives false.
           if (extensions != null && (extensions.findExtension(KeyCertGen.GSKCertificationRequestOID) != null)) {
               answer = true;
           }
       } catch (Exception e) {
           answer = false;
       }
       
       return answer;
   }
    
   /**
    * Assigns the certificate request to the given alias. 
    * The request is held as a placeholder certificate marked with the
    * certification request extension.
    * 
    * If the given alias already exists, the keystore information 
    * associated with it is overriden by the given request.
    *
    * @param alias  the alias name.
    * @param request   the sequence containing cert request informatin 
    * @param key    the key with which the cert request is generate.
    */
   public void engineSetCertReqEntry(String alias, CertificationRequest request, Key key) 
   throws KeyStoreException  {

       X509Cert[] certChain = null;
       X500Name subject = null;
       try {
           // The subject comes from the request's encoded subject name. A failure here is reported
           // before the key format is checked.
           subject = new X500Name (request.getCertRequestInfo().getSubjectName().getEncoded());
       } catch (Exception e1) {
           throw new KeyStoreException(e1.toString());
       }

       // add the extension to mark that it is a cert request
       // we set extCritical to false for the place holder
       X509Extension extension=  new X509Extension(KeyCertGen.GSKCertificationRequestOID, false);
       // The marker is the only extension on the placeholder certificate.
       X509Extension extensions[] = new X509Extension[1];
       extensions[0] = extension;

       (request.getSignatureAlgorithm()).getName();
       certChain = new X509Cert[1];
       
       // Only keys that report the format name "PKCS#8" can back a request.
       if( !(key.getFormat().equals("PKCS#8")) )
           throw new KeyStoreException("Key does not support PKCS#8 encoding");
       
       try {
           // The placeholder is self-signed with the request's key. It is stored as a key entry
           // with a null password, replacing any entry under the alias.
           RSAKey theKey = (RSAKey) PKCS8.make(new BERDecoder(key.getEncoded())).privateKey;
           // placeholder certificate: version 2, valid for 365 days
           certChain[0]= KeyCertGen.generateCertificate(theKey, subject,
                                                        2, 365, "MD5 with RSA", extensions);  
            // save it.
            keystore.engineSetKeyEntry(alias, theKey, null, certChain);
       } catch (Exception e2) {
           throw new KeyStoreException(e2.toString());
       } 
   }   
   

   /**
    * Returns the certificate request associated with the given alias.
    * @throws KeyStoreException 
    *
    * @param   alias  the alias name.
    * @returns the certificate request associated with the alias 
    * null will be returned if the certificate has no extensions.
    */    
   public CertificationRequest engineGetCertReqEntry(String alias) throws KeyStoreException {
       
       CertificationRequest certRequest = null;
       X509Extensions extensions = null;
       
       try {
           // An unknown alias gives a null certificate, and the resulting exception becomes a
           // KeyStoreException.
           X509Cert cert = keystore.engineGetCertificate(alias);
           extensions = cert.extensions();
           // no extensions at all, so it is not cert request.
           if (extensions == null)
               return null;
           X500Name subjectName = cert.subject();
   
           // get the private key out to sign the request.
           KeyMaterial theKey = keystore.engineGetKey(alias, null);
           // do it.
           final String signatureAlgorithm = "MD5 with RSA";
           // The request is rebuilt from the stored subject and every extension on the
           // placeholder, marker included. It is signed with the entry's private key, fetched with
           // a null password. The marker is not checked here, so any key entry whose certificate
           // has extensions also yields a request.
           certRequest = new CertificationRequest( KeyCertGen.generateCertificationRequest(
                           theKey, subjectName, signatureAlgorithm,extensions.extensions()).getEncoded()) ;   
           
       } catch (Exception e){
           throw new KeyStoreException(e.toString());
       }
          
       return certRequest;
   } 
     
   /**
    * Changes the ability of the certificate to be trusted.
    * Does nothing in this implementation.
    *
    * @param alias
    *			 the alias name of this certificate
    * @param trustedCA
    *			 the new state of the trust
    */
   public void engineSetTrusted(String alias, boolean trustedCA)
   {
   }
   
   /**
    * Returns whether or not this certificate is trusted
    *
    * @param alias
    *			 the alias name of this certificate
    */
   public boolean engineIsTrusted(String alias)
   {
       // Trust is not stored separately. Every certificate entry is trusted, and engineSetTrusted
       // cannot change that.
       return engineIsCertificateEntry(alias);
   }
   
   /**
    * Stashes the keystore password. SSLight does not support this operation
    * 
    * @param stream output stream to write the stash file to
    * @throws NoSuchAlgorithmException Operation not supported
    * @throws IOException Operation not supported
    */
   public void engineStashKeydbPwd(OutputStream stream) throws IOException,
         NoSuchAlgorithmException {
       
       // The password cannot be stashed, so this always throws.
       throw new NoSuchAlgorithmException("SSLight does not support");
   }
   
   /**
    * Create private key and an associated self signed certificate.
    * SSLight does not support this operation; the call does nothing.
    *
    * @param keyTypeNo key generation algorithm to use.
    * @param keyEntryName the identified name for this entry in the keystore.
    * @param keySize key size for the key pair, in bits.
    * @param subjectDNItem DNItem to be the subject of the new certificate.
    * @param daysValid number of days before the new certificate expires.
    * @param abstractKeyUsageBitFlags the bit flags to indicate the key usage of the certificate.
    * @param vExtensions additional X509Extension objects to add.
    * @throws KeyStoreException general error
    */
   public void engineCreateNewSelfSignedCertificate(int keyTypeNo, String keyEntryName,
         int keySize, DNItem subjectDNItem, int daysValid, int abstractKeyUsageBitFlags,
         Vector vExtensions) throws KeyStoreException
   {     
   }
}
