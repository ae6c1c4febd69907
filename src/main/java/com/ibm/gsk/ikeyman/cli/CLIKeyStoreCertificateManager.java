/*
 * Command-line handlers for certificate operations on a key database: self-signed creation,
 * receiving and adding certificates, listing, showing details, deleting, trust changes, import,
 * export, extraction, signing and default-key selection. Every handler except getGNValue and
 * signatureAlg starts with info.init() and reads the database name, password, type and expiry from
 * info.cliDb. All but sign then get a KeyStoreManager from CLIKeyStoreManager.makeKeyDatabase,
 * open it, perform one operation and close it. Duplicate or missing labels usually print a
 * localized message and end the process with System.exit(1); other failures are thrown to the
 * caller. moreDetails decodes the certificate's DER form itself and formats bytes with the two
 * private hex-dump helpers.
 */
package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.CMSKeyDatabase;
import com.ibm.gsk.ikeyman.basic.CertificateItem;
import com.ibm.gsk.ikeyman.basic.DNItem;
import com.ibm.gsk.ikeyman.basic.KMException;
import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.basic.KMUtil;
import com.ibm.gsk.ikeyman.basic.KeyDatabaseException;
import com.ibm.gsk.ikeyman.basic.KeyDatabaseOperatorNullException;
import com.ibm.gsk.ikeyman.basic.KeyItem;
import com.ibm.gsk.ikeyman.basic.KeyStoreManager;
import com.ibm.gsk.ikeyman.basic.KeyStoreManagerException;
import com.ibm.gsk.ikeyman.ikeycmd;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AVA;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.AuthorityKeyIdentifierExtension;
import com.ibm.security.x509.BasicConstraintsExtension;
import com.ibm.security.x509.CRLDistributionPointsExtension;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.Extension;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IssuerAlternativeNameExtension;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.NameConstraintsExtension;
import com.ibm.security.x509.PolicyConstraintsExtension;
import com.ibm.security.x509.PolicyMappingsExtension;
import com.ibm.security.x509.PrivateKeyUsageExtension;
import com.ibm.security.x509.RDN;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds no fields, so each static handler builds its own database objects and no state carries
 * over between calls.
 */
public class CLIKeyStoreCertificateManager implements CLIConstants
{
  /**
   * Creates a self-signed certificate under info's label. Before anything is written, the label is
   * checked against the personal, request and CA label lists of the opened database. Any match
   * prints the duplicate-label message and exits the process.
   */
  public static void create(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.create.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.create.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.create.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    // The database-level expiry from info.cliDb is used only to build the manager; the
    // certificate's own validity comes from info.getExpire() further down.
    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    String cn = info.dn.getCommonName();
    String ou = info.dn.getOrgUnit();
    String o = info.dn.getOrg();
    String l = info.dn.getLocality();
    String st = info.dn.getState();
    String zipcode = info.dn.getZipCode();
    String co = info.dn.getCountry();
    info.dn.getEmail();
    info.dn.getOptions();
    // Only the common name, unit, organization, locality, state, zip code and country reach the
    // DNItem. The email and options values are fetched but not kept, and null fills the last two
    // constructor slots.
    DNItem dn = new DNItem(cn, ou, o, l, st, zipcode, co, null, null);

    int version = info.getVersion();
    String label = info.getLabel();
    boolean default_ = info.getDefault();
    int keySize = info.getKeySize();
    long expire1 = info.getExpire();
    String certFilename = info.getFileName();
    boolean format = info.getFormat();
    
    // The database has to be open before the label lists below can be queried.
    kdb.open();
    ikeycmd.debugMsg("calling createNewSelfSignedCertificate with parms: "
        + "\n \n" + "version: " + version + " \n" + "label: " + label + " \n"
        + "set as default: " + default_ + " \n" + "keySize: " + keySize + " \n"
        + "expire: " + expire1 + " \n" + "certFileName: " + certFilename + " \n"
        + "is base 64 armored: " + format);
    ikeycmd.debugMsg("\n");
    try {
      // dup key check
      Vector certLabel = kdb.getMyCertLabelList();
      if (certLabel != null) {
        // For database type 2 the personal labels are rebuilt through getMSTrimString (mode 1), so
        // the duplicate test compares trimmed labels. For other types the list is searched exactly
        // as returned, and the comparison is case-sensitive through Vector.contains.
        if (kdb.getType() == 2) {
          // remove leading and trailing space from MS certificate labels
          Enumeration e = certLabel.elements();
          Vector temp = new Vector();
          while (e.hasMoreElements()) {
            String cert = e.nextElement().toString();
            cert = CLIKeyStoreManager.getMSTrimString(cert, kdb
                .getType(), 1);
            temp.add(cert);
          }
          certLabel = temp;
          if (certLabel != null) {
            if (certLabel.contains(label)) {
              System.out.println(KMSystem
                  .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
              System.exit(1);
            }
          }
        }
        else {
          if (certLabel.contains(label)) {
            System.out.println(KMSystem
                .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
            System.exit(1);
          }
        }
      }
      // Request and CA lists are searched only when non-null and non-empty, and they are never
      // trimmed, whatever the database type.
      Vector requestLabel = kdb.getReqKeyLabelList();
      if (requestLabel != null && (requestLabel.size() > 0)) {
        if (requestLabel.contains(label)) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
      }
      Vector caCertLabel = kdb.getCaCertLabelList();
      if (caCertLabel != null && (caCertLabel.size() > 0)) {
        if (caCertLabel.contains(label)) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
      }
      // An empty options vector is passed, so no extra extension options are requested for the
      // certificate.
      Vector options = new Vector();
      // The validity is narrowed from long to int by a plain cast, so a value above
      // Integer.MAX_VALUE wraps. The signature algorithm is the system default returned by
      // signatureAlg().
      kdb.createNewSelfSignedCertificate(version, label, default_, keySize, dn,
          (int) expire1, signatureAlg(), certFilename, format, options);
      kdb.close();
      
      ikeycmd.debugMsg("returned from create self sign ok\n");
    }
    catch (KMException e) {
      System.out.println(KMSystem.getNLSErrString("GSKKM_ERR_CMN_KEYDB_NEW_SSCERT"));
      System.exit(1);
    }
  }
  
  /**
   * Stores a signed certificate from a file into the database. The certificate file name, the
   * Base64 flag and the set-as-default flag from info are handed straight to receiveCertificate.
   */
  public static void receive(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.receive.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.receive.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.receive.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    String certFilename = info.getFileName();
    boolean format = info.getFormat();
    boolean default_ = info.getDefault();
    
    kdb.open();
    ikeycmd.debugMsg("Calling receive with params: ");
    ikeycmd.debugMsg("filename: " + certFilename);
    ikeycmd.debugMsg("format: " + format);
    ikeycmd.debugMsg("default: " + default_);
    ikeycmd.debugMsg("\n");
    // No label is passed here, so the receiving database has to match the certificate to an entry
    // by itself.
    kdb.receiveCertificate(certFilename, format, default_);
    ikeycmd.debugMsg("returned from receive a cert ok\n");
    kdb.close();
  }
  
  /**
   * Adds a CA certificate read from info's file under info's label. Unlike create, no
   * duplicate-label check is made here.
   */
  public static void add(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.add.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.add.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.add.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    String label = info.getLabel();
    String certFilename = info.getFileName();
    boolean format = info.getFormat();
    
    kdb.open();
    ikeycmd.debugMsg("Calling addCACertificate(" + label + ", " + certFilename + "' "
        + format + ")\n");
    kdb.addCACertificate(label, certFilename, format);
    ikeycmd.debugMsg("returned from receive a CA cert ok\n");
    kdb.close();
  }
  
  /**
   * Prints the labels selected by info.getList(): "all", "CA", "site" or "personal", matched
   * case-insensitively. A null or empty result throws a KeyStoreManagerException. That includes
   * any other option value, which leaves allLabel null.
   */
  public static void list(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    Vector allCA    = null;
    Vector allSite  = null;
    Vector allMy    = null;

    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.list.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.list.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.list.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");
    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    kdb.open();
    String option = info.getList();
    Vector allLabel = null;
    if (option.equalsIgnoreCase("all")) {
        // "all" concatenates CA, then site, then personal labels into a fresh vector. Duplicates
        // are kept and null lists are skipped, so a label in two lists prints twice.
        allLabel = new Vector();
        allCA    = kdb.getCaCertLabelList();
        allSite  = kdb.getSiteCertLabelList();
        allMy    = kdb.getMyCertLabelList();
        if (allCA != null) {
          for (int i = 0; i < allCA.size(); i++) {
            allLabel.addElement((String)allCA.elementAt(i));
          }
        }
        if (allSite != null) {
          for (int i = 0; i < allSite.size(); i++) {
            allLabel.addElement((String)allSite.elementAt(i));
          }
        }
        if (allMy != null) {
          for (int i = 0; i < allMy.size(); i++) {
            allLabel.addElement((String)allMy.elementAt(i));
          }
        }
    }
    else if (option.equalsIgnoreCase("CA")) {
        allLabel = kdb.getCaCertLabelList();
    }
    else if (option.equalsIgnoreCase("site")) {
        // Site lists are refused for database type 1, which throws before any list is read.
        if (type == 1)
        {
          throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_CLI_ERR_CMS_NO_GOOD"));
        }
        allLabel = kdb.getSiteCertLabelList();
    }
    else if (option.equalsIgnoreCase("personal")) {
        allLabel = kdb.getMyCertLabelList();
    }
    
    // A null or empty list throws here, before the header line is printed.
    if (allLabel==null || allLabel.size()==0)
    {
      throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_KEYDB_NULL"));
    }
    else
    {
      
      System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_LIST_MSG") + " "
                    + fileName);
    }

    // eliminate any white space characters before and after this name.
    for (int i = 0; i < allLabel.size(); i++) {

      String label = (String) allLabel.elementAt(i);
      kdb.getKeyItemByLabel(label);

      // Labels are printed with mode-3 trimming and a three-space indent. The lookup just above
      // runs for each label, but its result is not used.
      label = CLIKeyStoreManager.getMSTrimString(label, kdb.getType(), 3);
      System.out.println("   " + label);
    }
    kdb.close();
    ikeycmd.debugMsg("returned from list cert ok\n");
  }
  
  /**
   * Turns a GeneralName into one display string. X500 names (type 4) are prefixed with "X500Name:
   * ", and unlisted types with " OtherName: ". Types 1 to 3 and 5 to 8 return the name's own
   * toString unchanged.
   */
  public static String getGNValue(GeneralName gn)
      throws Exception {
    int type = gn.getType();
    switch (type) {

    case 1:
      // RFC822
      return (gn.toString());
    case 2:
      // DNS
      return (gn.toString());
    case 3:
      // X400
      return (gn.toString());
    case 4:
      // X500
      return ("X500Name: " + gn.toString());
    case 5:
      return (gn.toString());
    case 6:
      // URI
      return (gn.toString());
    case 7:
      // IP
      return (gn.toString());
    case 8:
      // OID
      return (gn.toString());
    default:
      // other, use the full GN name string
      return (" OtherName: " + gn.toString());
    }
  }

  /**
   * Prints every field of the certificate stored under the given label,
   * including its extensions and signature.
   */
  public static void moreDetails(CLICertificateInfo info)
      throws KeyStoreManagerException, KMException, Exception
  {
    // Filled only for database type 2, where the label typed by the user is mapped to the stored
    // label.
    String labelTemp = null;
    
    // The section nesting uses 2, 4, 6 and 8 spaces for levels one to four, so every printed line
    // shows its depth by indentation alone.
    final String ONE_LEVEL_SPACE = "  ";
    final String TWO_LEVEL_SPACE = "    ";
    final String THREE_LEVEL_SPACE = "      ";
    final String FOUR_LEVEL_SPACE = "        ";

    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.moredetails.CLIKeyStoreCertificateManager: moreDetails()");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.moredetails.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.moredetails.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.moredetails.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);
    String label = info.getLabel();
    KeyItem keyItem = null;

    kdb.open();
    // For type 2 the personal list is searched first and the CA list only if that gives null or an
    // empty string. The result replaces label even if both searches fail.
    if (kdb.getType() == 2)
    {
      labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getMyCertLabelList(),
          label);
      if (labelTemp == null || labelTemp.equals(""))
        labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getCaCertLabelList(),
            label);
      label = labelTemp;
    }
    keyItem = kdb.getKeyItemByLabel(label);

    // A missing key, or a key with no certificate, prints the get-by-label error and exits with
    // status 1, skipping kdb.close().
    if (keyItem != null && keyItem.hasCertificate())
    {
      CertificateItem certItem = null;
      PrintStream ps = System.out;

      ps.println("\n\n");
	  // The label line is printed only when the stored key label equals the resolved label
	  // exactly. The printed form goes through mode-3 trimming.
	  if((keyItem.getKeyLabel()).compareTo(label)==0)
	  {
          ps.println(ikeycmd.getNLSResString("GUI_LABEL_KEY_LABEL_COLON") +" " + CLIKeyStoreManager.getMSTrimString(keyItem.getKeyLabel(), kdb.getType(),
                           3));
	  }
           // process TBS
	   ps.println(ONE_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_TBS_CERT"));
 	   // Only the first certificate of the chain (index 0) is described. An empty or null chain
 	   // prints nothing more than the label and TBS header.
 	   Vector certChain = keyItem.getCertificateChain();
      if (certChain != null && certChain.size() > 0)
      {
        certItem = (CertificateItem) certChain.elementAt(0);
	X509CertImpl certTemp=null;
	try{
	       // The encoded certificate is parsed again so that X509CertImpl can supply version,
	       // serial, names, key, extensions and signature. A parse failure is caught and ignored.
	       certTemp = new X509CertImpl(certItem.getEncoded());
	       }catch(Exception e){}

           //Version
            
           ps.println(TWO_LEVEL_SPACE+KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_VERSION") + " X509 V" + certTemp.getVersion());

           //Serial Number
	   java.math.BigInteger bigint = certTemp.getSerialNumber();
	   // BigInteger.toByteArray gives the minimal two's-complement form, so a serial with its high
	   // bit set gains a leading zero byte. Serial 255 becomes {0x00, 0xFF} and prints as "00 FF".
	   byte[] serialNum = bigint.toByteArray();

           String  serialNumStr = null;
           if(serialNum !=null && serialNum.length>0) 
	           serialNumStr = getHexDumpForMoreDetails(serialNum);
           ps.println(TWO_LEVEL_SPACE+KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_SERIAL") + " " 
			   + serialNumStr);

           // *** Issuer
           ps.println(TWO_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_ISSUER"));

          Principal issuer = certTemp.getIssuerDN();

         // The issuer is rebuilt as an X500Name from its string form. Each RDN's AVAs are then
         // printed in order as an attribute name with its type OID and value.
         X500Name x500Name = new X500Name(issuer.getName()); 
        // rdns
          int rdn_counter = x500Name.size();
          for (int i=0; i<rdn_counter; i++)
	  { 
            RDN rdn = x500Name.getRDN(i);
	    // ava
            int ava_counter = rdn.size();

            for (int j=0; j<ava_counter; j++)
	    {	
              // avas
               AVA ava = rdn.getAVA(j);
		  // issuer attribute name
                String attributeName =null;
	        ObjectIdentifier attriTemp = ava.getOID();

                // Known attribute OIDs get a localized name, unknown ones their dotted OID text. A
                // null OID yields null, which the next branch handles by using the AVA's own text
                // as the type.
                attributeName=getAttributeName(attriTemp) ;   

		ps.println(THREE_LEVEL_SPACE + attributeName);  
		if(null != attriTemp) {
	               String typeLabel = attriTemp.toString();
	               String valueLabel = ava.getValue();
		       ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_TYPE") + ": " + typeLabel);
		       ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_VALUE") + ": " + valueLabel);
		 }
                 else {
	               String typeLabel = ava.toString();
	               String valueLabel = ava.getValue();
		      ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_TYPE") + ": " + typeLabel);
		       ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_VALUE") + ": " + valueLabel);
                   } 

	   
            }// end  one avas
         } // end rdn

 	  
          // Validity
	  ps.println(TWO_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_VALIDITY"));

           // get not before date
	   Date notBefore_date =certTemp.getNotBefore();
           // Both validity dates use the FULL date and time style in the locale from
           // KMSystem.getLocale(), so the output wording depends on that locale.
           String notBeforeDateTime = DateFormat
            .getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                    KMSystem.getLocale())
            .format(notBefore_date);
	   // get not after date
	   Date notAfter_date =certTemp.getNotAfter();
           String notAfterDateTime = DateFormat
            .getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                    KMSystem.getLocale())
            .format(notAfter_date);

	   if ((notBefore_date!=null) && (notAfter_date!=null)) {
	     ps.println(THREE_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_NOT_BEFORE")+ ": " + notBeforeDateTime );
	     ps.println(THREE_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_NOT_AFTER")+ ": " + notAfterDateTime );
	   }

          // Subject
	  ps.println(TWO_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_SUBJECT"));

         // The subject is printed with the same RDN and AVA walk as the issuer above.
         Principal subject = certTemp.getSubjectDN();

	   X500Name x500Name_subject = new X500Name(subject.getName());

	   // rdns
          int rdn_counter_subject = x500Name_subject.size();
          for (int i=0; i<rdn_counter_subject; i++)
	  {   
               RDN rdn = x500Name_subject.getRDN(i);
		  
	       // ava
               int ava_counter_subject = rdn.size();

               for (int j=0; j<ava_counter_subject; j++)
	       {	
                 // avas
                  AVA ava = rdn.getAVA(j);

		   // subject attribute name
	           String attributeName_subject = null;
                   ObjectIdentifier attriTemp_subject = ava.getOID();

                   attributeName_subject=getAttributeName(attriTemp_subject) ;	 

		   ps.println(THREE_LEVEL_SPACE + attributeName_subject);
		   if(null != attriTemp_subject) {
	               String typeLabel = attriTemp_subject.toString();
	               String valueLabel = ava.getValue();
		       ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_TYPE") + ": " + typeLabel);
		       ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_VALUE") + ": " + valueLabel);
		   }
                   else {
	               String typeLabel = ava.toString();
	               String valueLabel = ava.getValue();
		       ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_TYPE") + ": " + typeLabel);
		       ps.println(FOUR_LEVEL_SPACE + ikeycmd.getNLSResString("GUI_LABEL_VALUE") + ": " + valueLabel);
                   }

            }// end  one avas
         } // end rdn subject

          // Subject Public Key Info
	 ps.println(TWO_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_SUBJECT_PUBLIC_KEYINFO"));
	 Key pubKey = certTemp.getPublicKey();

         // An encoded public key is a SubjectPublicKeyInfo SEQUENCE whose first element is the
         // AlgorithmIdentifier. Parsing that element gives the key algorithm OID and parameters.
         AlgorithmId algIdTemp = AlgorithmId.parse(new DerValue(pubKey.getEncoded()).getData().getDerValue());
	 String algTempStr = null;
	 byte[] keyBytes = null;
 
	 // The whole encoded key, algorithm header included, is what the Subject Public Key hex dump
	 // below shows.
	 keyBytes = pubKey.getEncoded(); 
        
         // Algorithm

         if(algIdTemp != null)
	 {
	    ObjectIdentifier  objectid_temp =   algIdTemp.getOID();
  	    if (objectid_temp!=null)
		   algTempStr = objectid_temp.toString();
            if(algTempStr !=null && algTempStr.length() > 0) 
                 ps.println(THREE_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_ALGORITHM") + ": " + algTempStr);

	     String algParameters = null;
		   
	    // Absent parameters print the localized NULL label. Otherwise they print as a
	    // hex-and-ASCII dump, and an IOException while reading them suppresses the parameters
	    // line.
	    if(null == algIdTemp.getAlgParameters()) {
		ps.println(THREE_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_PARAMETERS") + ": " + ikeycmd.getNLSResString("GUI_LABEL_NULL"));
	    }
	    else
            {
	       try {
	            algParameters = getHexDumpWithASCII(algIdTemp.getParameters());
		    if(algParameters != null && algParameters.length()> 0)
                          ps.println(THREE_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_PARAMETERS") + ": " + algParameters );
		}
		 catch (IOException ioException) {
  	      }
	    }
         }
	 String  pubKeyinSignedCertStr=null;

	 // Subject Public Key
 	 if((keyBytes !=null)&&(keyBytes.length > 0)) {
	         pubKeyinSignedCertStr = getHexDumpForMoreDetails(keyBytes);
	         ps.println(TWO_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_SUBJECT_PUBLIC_KEY") + ":" + "\n"+THREE_LEVEL_SPACE + pubKeyinSignedCertStr);
	}

          // Show Extensions
	  CertificateExtensions certExts = null;
          try {
	        // A Certificate is a SEQUENCE whose first element is the TBSCertificate. The
	        // extensions are read from that element. A parse failure leaves certExts null, and the
	        // Extensions section is skipped.
	        DerValue tbsCertDer = new DerValue(certTemp.getEncoded()).getData().getDerValue();

	        // X509CertInfo parses the TBSCertificate so that its "extensions" attribute can be
	        // read as a CertificateExtensions object.
	        X509CertInfo tbsCert = new X509CertInfo(tbsCertDer);
		certExts = (CertificateExtensions) tbsCert.get("extensions");

	  } catch (Exception e) {
	  }

	if(certExts !=null) {
	       String extTopLevel = ikeycmd.getNLSResString("GUI_LABEL_EXTENSIONS");
               ps.println(TWO_LEVEL_SPACE+extTopLevel);

		// The extensions are copied into an array first, and the loop below then walks it by index
		// in the collection's iteration order.
		Collection extCollection = certExts.getAllExtensions();
	           Iterator iter = extCollection.iterator();
	        Extension[] extArray = new Extension[extCollection.size()];
		int i=0;
	           while (iter.hasNext()) {
                  extArray[i]=(Extension)iter.next();
                  i++;
                }

	      for(int iExt = 0;iExt < extCollection.size();iExt++) {

	          Extension theExt = extArray[iExt];

		  // valueStr starts empty, so an extension whose case fills nothing still prints its value
		  // line with an empty value.
		  String valueStr = "";
		  String extLevel = "";
		  String extId = "";
		  int extIdConstant=0;
		  boolean errorValue = false;
		  String extnIdLabel=ikeycmd.getNLSResString("GUI_LABEL_EXTNID");
           	  String criticalLabel=ikeycmd.getNLSResString("GUI_LABEL_CRITICAL");
		  String extnValueLabel=ikeycmd.getNLSResString("GUI_LABEL_EXTNVALUE");

                  // The dotted OID string doubles as the display heading for any extension not
                  // matched below.
                  String myOid= theExt.getExtensionId().toString();
		  extId = myOid;
		  // unknown extensions are shown by their OID
		  extLevel = myOid;

		  if(extId.equals("2.5.29.9") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_SUBJECT_DIRECTORY_ATTRIBUTES");
			extIdConstant = 9;
		  }
		  else if(extId.equals("2.5.29.14") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_SUBJECT_KEY_IDENTIFIER");
			extIdConstant = 14;
		  }
		  else if(extId.equals("2.5.29.15") ==true) 
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_KEY_USAGE");
			extIdConstant = 15;
		  }
		  else if(extId.equals("2.5.29.16") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_PRIVATE_KEY_USAGE_PERIOD");	
			extIdConstant = 16;
		  }
		  else if(extId.equals("2.5.29.17") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_SUBJECT_ALTERNATIVE_NAME");	
			extIdConstant = 17;
		  }
		  else if(extId.equals("2.5.29.18") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_ISSUER_ALTERNATIVE_NAMES");	
			extIdConstant = 18;
		  }
		  else if(extId.equals("2.5.29.19") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_BASIC_CONSTRAINTS");	
			extIdConstant = 19;
		  }
		  else if(extId.equals("2.5.29.30") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_NAME_CONSTRAINTS");	
			extIdConstant = 30;
		  }
		  else if(extId.equals("2.5.29.31") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_CRL_DISTRIBUTION_POINTS");	
			extIdConstant = 31;
		  }	
		  else if(extId.equals("2.5.29.32") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_CERTIFICATE_POLICIES");	
			extIdConstant = 32;
		  }
		  else if(extId.equals("2.5.29.33") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_POLICY_MAPPINGS");	
			extIdConstant = 33;
		  }	
		  else if(extId.equals("2.5.29.35") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_AUTH_KEY_ID");	
			extIdConstant = 35;
		  }
		  else if(extId.equals("2.5.29.36") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_POLICY_CONSTRAINTS");	
			extIdConstant = 36;
		  }
		  else if(extId.equals("2.5.29.37") ==true)
		  {
			extLevel = ikeycmd.getNLSResString("GUI_LABEL_EXT_KEY_USAGE_FIELD");	
			extIdConstant = 37;
		  }

		  ps.println(THREE_LEVEL_SPACE+extLevel);

		   ps.println(FOUR_LEVEL_SPACE+extnIdLabel+": " + myOid);
		   String criticalValue=null;
		   // The criticality flag prints as the localized TRUE or FALSE label.
		   if(theExt.isCritical()) 
		       criticalValue = (ikeycmd.getNLSResString("GUI_LABEL_TRUE"));
		   else 
		       criticalValue= (ikeycmd.getNLSResString("GUI_LABEL_FALSE"));

		   ps.println(FOUR_LEVEL_SPACE+criticalLabel+": " + criticalValue);

                 if (false == errorValue) {
		      switch(extIdConstant) {
 
                   case 9: // Subject Directory Attributes
			   break;
		   // The key identifier is read through the "key_id" attribute. Any failure leaves it
		   // null, and the value line then prints empty.
		   case 14:  //  Subject Key Identifier  
			SubjectKeyIdentifierExtension skeTemp;
		        Object ge_value = null;

			 try{
			     skeTemp = (SubjectKeyIdentifierExtension) theExt;
			     ge_value = skeTemp.get("key_id");
			 }catch(IOException ioex){}
		           catch (Exception e) {}

			 if(ge_value !=null) 
			 {
                            valueStr=ge_value.toString();
			    
			 }

		         break;
		  // Key Usage, Private Key Usage Period, Basic Constraints, Name Constraints, CRL
		  // Distribution Points, Policy Mappings, Authority Key Identifier and Policy Constraints
		  // all print their extension's own toString.
		  case 15:   // key usage
		          KeyUsageExtension kue= (KeyUsageExtension) theExt;
                          valueStr=kue.toString();
                          break;
		  case 16: // private key usage period
		          PrivateKeyUsageExtension pkeyuse =(PrivateKeyUsageExtension) theExt;
                          valueStr=pkeyuse.toString();
			  
		          break;
		  // Subject Alternative Name prints one line per name here instead of using the generic
		  // value line at the end of the loop. Any exception stops the list silently.
		  case 17: // subject alt name

			SubjectAlternativeNameExtension exte;
		        GeneralNames gns_temp;
			GeneralName gn_temp;
			try
			{
			   exte = (SubjectAlternativeNameExtension) theExt;
                              gns_temp = (GeneralNames) exte.get("subject_name");	

			      String valueIndent = extnValueLabel;
                              if(gns_temp.size()>1) 
			      {
				 // With more than one name, later lines are indented by the label length plus 2,
				 // which lines them up under the first value after ": ". A 9-character label gives
				 // 11 spaces.
				 int valueIndentLength = extnValueLabel.length() + 2;
				 char[] tmpChar = new char[valueIndentLength];
		                 Arrays.fill(tmpChar, ' ');
                                 valueIndent= new String(tmpChar);
				  
			      }

			      for(int k = 0;k < gns_temp.size();k++) {
			          gn_temp = (GeneralName) gns_temp.elementAt(k);
				  // Only the first name carries the label; later ones use the blank indent worked
				  // out above.
				  if(k != 0)
			             ps.println(FOUR_LEVEL_SPACE+ valueIndent + getGNValue(gn_temp));
				 else
			             ps.println(FOUR_LEVEL_SPACE+ extnValueLabel + ": " + getGNValue(gn_temp));
			      
			      }	
			}
			catch(Exception ex)
			{
			}
		        break;
		  // The issuer names are fetched through the "issuer_name" attribute and shown through
		  // GeneralNames.toString in a single value line.
		  case 18: // issuer alt name

			IssuerAlternativeNameExtension issuerExt;
			gns_temp = null;
			try
			{
			    issuerExt = (IssuerAlternativeNameExtension) theExt;
                            gns_temp = (GeneralNames) issuerExt.get("issuer_name");	
			}

			catch(IOException ioex)
			{
			}
                        valueStr=gns_temp.toString();
		        break;
		case 19:	//Basic Constraints
			BasicConstraintsExtension bce = (BasicConstraintsExtension) theExt;
		        valueStr=bce.toString();
			break;
               case 30:

                      NameConstraintsExtension nameExt = (NameConstraintsExtension) theExt;

                      valueStr=nameExt.toString();
		      break;
               case 31:
                     CRLDistributionPointsExtension distributionExt =(CRLDistributionPointsExtension) theExt;
			      valueStr =distributionExt.toString();
		      break;
               case 33:
		      // Policy Mappings
		      PolicyMappingsExtension poliMap =(PolicyMappingsExtension) theExt ;
		   valueStr = poliMap.toString();
       		    break;
               case 35:
                      AuthorityKeyIdentifierExtension authoExt =(AuthorityKeyIdentifierExtension) theExt ;
 		   valueStr = authoExt.toString();
                   break;
               case 36:  // policy Constraint
			PolicyConstraintsExtension poliConst = (PolicyConstraintsExtension) theExt ;
			valueStr = poliConst.toString(); 
                   break;
		  default:
		          // others
		        break;
                   }//end switch
                }
		 else {
                        valueStr = ikeycmd.getNLSResString("GUI_LABEL_INFO_NOT_VALID_ERROR"); 
		  }
		// Subject Alternative Name has already printed its own lines, so the generic value line is
		// skipped for it.
		if(extIdConstant != 17)
		  ps.println(FOUR_LEVEL_SPACE+extnValueLabel + ": " + valueStr);

	     }//end for

	}
          // Signature Algorithm
	  String sigAlgName = certTemp.getSigAlgName();
	  // The signature algorithm's OID and parameters come from looking up the algorithm by its
	  // name, not from the encoded AlgorithmIdentifier.
	  AlgorithmId sigAlgId =AlgorithmId.get(sigAlgName);
	  byte[] signatureBytes = certTemp.getSignature();
	  ps.println(ONE_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_SIG_ALG"));
 	  
          if(sigAlgId != null)
	  {
		
	    ObjectIdentifier sigOid = sigAlgId.getOID();
	    String algSigStr = null;

	  if(sigOid!=null)
	    algSigStr = sigOid.toString();

            if(algSigStr !=null && algSigStr.length() > 0) 
                 ps.println(TWO_LEVEL_SPACE+ ikeycmd.getNLSResString("GUI_LABEL_ALGORITHM") + ": " + algSigStr);

              String sigParameters = null;
		   
	    // Parameters are handled as for the public key: NULL label when absent, hex-and-ASCII dump
	    // otherwise, and nothing printed on IOException.
	    if(null == sigAlgId.getAlgParameters()) {
		ps.println(TWO_LEVEL_SPACE+ ikeycmd.getNLSResString("GUI_LABEL_PARAMETERS")+ ": " 
			+ ikeycmd.getNLSResString("GUI_LABEL_NULL"));
	    }
	    else
            {
	       try {
	            sigParameters = getHexDumpWithASCII(sigAlgId.getParameters());
		    if(sigParameters != null && sigParameters.length()> 0)
                          ps.println(TWO_LEVEL_SPACE+ ikeycmd.getNLSResString("GUI_LABEL_PARAMETERS") + ": " + sigParameters);
		}
		 catch (IOException ioException) {
  	      }
	    }
		
          }

          // The signature bytes print as an uppercase hex dump, 16 bytes per line, with
          // continuation lines indented.
          if(signatureBytes!=null)
		  ps.println(TWO_LEVEL_SPACE+ikeycmd.getNLSResString("GUI_LABEL_SIG_VALUE")+":"+"\n"+
			THREE_LEVEL_SPACE+ getHexDumpForMoreDetails(signatureBytes));

          ps.println("\n");
      }//end if (certChain not empty)

    }//end if (keyItem != null)
    else
    {
      System.out.println(KMSystem
          .getNLSErrString("GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL"));
      System.exit(1);
    }
    kdb.close();
    ikeycmd.debugMsg("returned from show more details cert ok\n");
  }

/**
 * Maps an attribute OID to a localized name for the commonly used DN attributes, such as common
 * name, country or email address. Any other OID is returned as its dotted string, and a null OID
 * returns null.
 */
private static String getAttributeName(ObjectIdentifier attriTemp) {
	
	String attributeName = null;	
	
	if(null != attriTemp) {
	
		if(attriTemp.equals(X500Name.commonName_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_COMMON_NAME");
		else if(attriTemp.equals(X500Name.serialNumber_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_SERIALNO");
		else if(attriTemp.equals(X500Name.countryName_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_COUNTRY");
		else if(attriTemp.equals(X500Name.localityName_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_LOCALITY");
		else if(attriTemp.equals(X500Name.stateName_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_STATE");
		else if(attriTemp.equals(X500Name.streetAddress_oid))	
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_STREET");
		else if(attriTemp.equals(X500Name.orgName_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_ORG");
		else if(attriTemp.equals(X500Name.orgUnitName_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_ORG_UNIT");
		else if(attriTemp.equals(X500Name.title_oid))
	           attributeName = ikeycmd.getNLSResString("GUI_LABEL_TITLE2");
		else if(attriTemp.equals(X500Name.postalCode_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_ZIPCODE");
		else if(attriTemp.equals(X500Name.emailAddress_oid))
		   attributeName = ikeycmd.getNLSResString("GUI_LABEL_EMAIL_ADDRESS1");
		else 
		   attributeName = attriTemp.toString();
	}
		return attributeName;
}

/**
 * Formats bytes as rows of up to 16: the hex from getHexDumpForMoreDetails, padding, four spaces,
 * then the bytes as characters. Twenty bytes give a full row of 16 and a row of 4, with a newline
 * only between rows. Null or empty input returns "".
 */
private static String getHexDumpWithASCII(byte[] keyBytes) {
	
		String  algDetailsExt="";

		
		if((keyBytes !=null)&&(keyBytes.length > 0)) {

			algDetailsExt =new String("");
			String asciiValue = new String("");
			byte[] rowBytes = null;
			int startIndex = 0;

			for(int j=0;j < keyBytes.length;) {

			  // A row takes 16 bytes while 16 remain. Otherwise it takes length % 16, which equals
			  // what is left because startIndex always advances in steps of 16 until that last
			  // row.
			  if((startIndex+16) <= keyBytes.length) {
			      rowBytes = new byte[16];
			  }
			  else {
			      rowBytes = new byte[keyBytes.length%16];
			  }

			  asciiValue = "";
			  for(int k=0;k < rowBytes.length;k++) {
		
			      rowBytes[k] =  keyBytes[startIndex+k];

			      // Negative bytes (0x80 to 0xFF) and control characters print as '.', so the
			      // ASCII column holds one printable character per byte.
			      if((rowBytes[k] < 0)||
			              (Character.getType((char)rowBytes[k]) 
					== Character.CONTROL)) {
				   asciiValue = asciiValue+".";
			      }
			      else
				  asciiValue = asciiValue+(char)rowBytes[k];
			   }

		           String hex = getHexDumpForMoreDetails(rowBytes);

			   algDetailsExt = algDetailsExt+hex;
			
			   // A short row is padded with three spaces per missing byte. For the 4-byte row that
			   // is 12 × 3 = 36 spaces, so its ASCII column starts where a full row's does.
			   if((rowBytes.length%16)!=0)
			      for(int l=0;l < 16-(rowBytes.length%16);l++)
                                 algDetailsExt = algDetailsExt+"   ";

			   algDetailsExt = algDetailsExt+"    "  +asciiValue;

			   if((startIndex+rowBytes.length) < keyBytes.length)
			        algDetailsExt = algDetailsExt+"\n";
			
			   startIndex = startIndex+rowBytes.length;
			   j = j+rowBytes.length;
		}
	
		}
	return algDetailsExt;
}

/**
 * Builds uppercase two-digit hex separated by spaces, with a newline plus six spaces before every
 * 16th byte after the first. Bytes {0x0A, 0xFF} give "0A FF". Null or empty input returns "".
 */
private static String getHexDumpForMoreDetails(byte[] keyBytes) {

	String strTemp=new String("");
	String strNewLine_two = "      ";
	
	if((keyBytes !=null)&&(keyBytes.length > 0)) {
	       for(int i=0;i<keyBytes.length;i++) {
	          int bigger=0;
		  // start a new line every 16 bytes
		  if((i%16)==0) { 
			  // i is always below keyBytes.length inside the loop, so the break depends only on i
			  // > 0. No newline comes before the first byte or after the last.
			  if((i>0)&&(i<keyBytes.length))
			      strTemp = strTemp+"\n"+strNewLine_two;
		  } else
		      strTemp = strTemp+" ";
		 
		 
	          // Masking with 0xff turns signed bytes into 0 to 255, so -1 prints as "FF" and not
	          // as a sign-extended value.
	          bigger = keyBytes[i] & 0xff;
		  // Values below 16 give one hex digit, so a "0" is added first: 0x0A becomes "0A".
		  if(bigger < 16 ) {
		      // get extra "0" 
		      strTemp = strTemp+"0";
		  }
	          strTemp = strTemp+Integer.toHexString(bigger).toUpperCase();
		  
	       }
      
	}
	return strTemp;
}


  /**
   * Prints a short summary of the certificate under info's label: version, serial, issuer,
   * subject, validity, fingerprint, signature OID and trust status. Type-2 label resolution and
   * the missing-key exit work as in moreDetails, but most values come from CertificateItem
   * getters.
   */
  public static void details(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.details.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.details.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.details.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);
    String label = info.getLabel();
    KeyItem keyItem = null;

    kdb.open();
    if (kdb.getType() == 2)
    {
      String labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getMyCertLabelList(),
          label);
      if (labelTemp == null || labelTemp.equals(""))
        labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getCaCertLabelList(),
            label);
      label = labelTemp;
    }
    keyItem = kdb.getKeyItemByLabel(label);

    if (keyItem != null && keyItem.hasCertificate())
    {
      CertificateItem certItem = null;
      PrintStream ps = System.out;

      ps.println("\n\n");
      // The label and key size lines appear only when the stored key label matches the resolved
      // label exactly.
      if ((keyItem.getKeyLabel()).compareTo(label) == 0)
      {
        ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_LABEL") + " "
                      + CLIKeyStoreManager.getMSTrimString(keyItem.getKeyLabel(),
                          kdb.getType(), 3));
        ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_KEYSIZE")
            + " " + keyItem.getKeySize());
      }
      Vector certChain = keyItem.getCertificateChain();
      if (certChain != null && certChain.size() > 0)
      {
        certItem = (CertificateItem) certChain.elementAt(0);
        ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_VERSION")
	   + " X509 V" + certItem.getVersion());

	// support Serial Number
	try{
           byte[] snByte = null;
	   // The serial needs the parsed X509CertImpl. Any failure is swallowed, so the serial line is
	   // just left out.
	   X509CertImpl certTemp = new X509CertImpl(certItem.getEncoded());
	   java.math.BigInteger bigint = certTemp.getSerialNumber();
	   snByte = bigint.toByteArray();

	   if(snByte != null && snByte.length>0)
	   {
	      String snStr = getHexDumpForMoreDetails(snByte);
              ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_SERIAL") + " " + snStr);
	   }
        }catch(Exception ex){}

        // Issuer and subject print on one line each through toStringWithoutTag, and a null DN
        // skips its line.
        DNItem issuerDn = certItem.getIssuer();
        if (issuerDn != null)
        {
          ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_ISSUER")
              + " " + issuerDn.toStringWithoutTag());
        }
        DNItem subjectDn = certItem.getSubject();
        if (subjectDn != null)
        {
          ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_SUBJECT")
              + " " + subjectDn.toStringWithoutTag());
        }
        Date date = certItem.getValidNotBefore();
        // Both validity dates are formatted in the FULL style for KMSystem.getLocale() and joined
        // into one "valid ... to ..." line.
        String dateTime = DateFormat
            .getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                KMSystem.getLocale())
            .format(date);

        date = certItem.getValidNotAfter();
        String validToDateTime = DateFormat
            .getDateTimeInstance(DateFormat.FULL, DateFormat.FULL,
                KMSystem.getLocale())
            .format(date);
        if ((dateTime != null) && (validToDateTime != null))
        {
          ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_VALID")
              + " " + dateTime + " "
              + KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_TO") + " "
              + validToDateTime);
        }
        String finger = certItem.getFingerPrint();
        if (finger != null)
        {
          ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_FINGER")
              + " " + finger);
        }
        String sig = certItem.getSigAlgorithmIdOID();
        if (sig != null)
        {
          ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_SIG")
              + " " + sig);
        }
        // The enabled or disabled line reports keyItem.isTrusted().
        if (keyItem.isTrusted()) {
          ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_ENABLED"));
        }
        else {
          ps.println(KMSystem.getNLSErrString("GSKKM_CLI_CERT_DETAILS_DISABLED"));
        }
        ps.println("\n");
      }
    }
    else
    {
      System.out.println(KMSystem
          .getNLSErrString("GSKKM_ERR_CMN_KEYDB_GET_KEY_BY_LABEL"));
      System.exit(1);
    }
    kdb.close();
    
    ikeycmd.debugMsg("returned from show details cert ok\n");
  }
  
  /**
   * Deletes the key stored under info's label. For database type 2 the label is first resolved
   * against the personal list, then the CA list, as in moreDetails.
   */
  public static void delete(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.delete.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.delete.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.delete.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    String label = info.getLabel();
    
    kdb.open();
    if (kdb.getType() == 2)
    {
      String labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getMyCertLabelList(),
          label);
      if (labelTemp == null || labelTemp.equals(""))
        labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getCaCertLabelList(),
            label);
      label = labelTemp;
    }
    // A null or empty label, including a failed type-2 resolution, throws before any delete. The
    // manager stays open in that case.
    if ((label == null) || (label.equals("")))
    {
     
      throw new KeyStoreManagerException(KMSystem.getNLSErrString("GSKKM_ERR_KEYDB_NULL"));
    }
    else
    {
      ikeycmd.debugMsg("Deleteing Label: " + label + "\n");
      kdb.deleteKeyByLabel(label);
    }
    kdb.close();
  }
  
  /**
   * Sets the trust flag for a label, except for labels in the personal list. For those the
   * not-applicable message is printed and the trust value is left as it is.
   */
  public static void modify(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.modify.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.modify.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.modify.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    boolean trust = info.getTrust();
    String label = info.getLabel();

    kdb.open();
    ikeycmd.debugMsg("Calling setKeyTrust(" + label + ", " + trust + ")\n");
    Vector mKeys = kdb.getMyCertLabelList();
    // This test uses the label as typed, with no type-2 trimming or resolution, so only exact
    // matches are treated as personal.
    if (mKeys != null && (mKeys.contains(label))) {
      System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_TRUST_STATUS_NOT_APPLY"));
    }else {
      kdb.setKeyTrust(label, trust);
      }
    kdb.close();
    ikeycmd.debugMsg("returned from modify cert ok\n");
  }


/**
 * Imports the labelled key, or every key of a PKCS#12 source database,
 * into the target database.
 */
  public static void importCert(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
      // The source database comes from info.cliDb, and the target from the target name, password
      // and type in info.
      info.init();

    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.importCert.databaseName: "
                    + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.importCert.databasePassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.importCert.dbType:  " + type);
    ikeycmd.debugMsg("\n");
    

    String targetDb = info.getTargetDb();
    String targetPassword = info.getTargetPassword();
    int targetType = info.getTargetDbType();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.importCert.KeyDbFileName: "
                    + targetDb);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.importCert.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.importCert.keyDbType:  "
                    + targetType);
    ikeycmd.debugMsg("\n");
    
    String label = info.getLabel();
    info.getEncryption();
    info.getFormat();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.importCert.label:  " + label);
    ikeycmd.debugMsg("\n");
    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    // target database
    KeyStoreManager tkdb = CLIKeyStoreManager.makeKeyDatabase(targetType,
        targetDb, targetPassword, 0);

    // Both databases must be open before labels are listed or keys copied.
    kdb.open();
    tkdb.open();
    String[] labels = null;

    // a PKCS#12 source imports every key it holds
    if ((fileName.endsWith("p12")) || (fileName.endsWith("P12")))
    {
      // For a source file ending in "p12" or "P12", every label the source lists is imported. The
      // array is sized from one call to getKeyLabelList and filled from a second call.
      labels = new String[kdb.getKeyLabelList().size()];
      int i = 0;
      Enumeration theEnum = kdb.getKeyLabelList().elements();
      while (theEnum.hasMoreElements())
      {
        labels[i] = theEnum.nextElement().toString();
        i++;
      }
    }
    else
    {
      // Other sources import only info's label. The same array serves as both source and
      // destination labels, so keys keep their names.
      labels = new String[1];
      labels[0] = label.toString();
    }
    // verify if there is same label
    for (int i = 0; i < labels.length; i++) {
      // Every label is checked against the target's personal, request and CA lists. The first
      // duplicate prints the duplicate-label message and exits with status 1 before any key is
      // copied.
      if ((tkdb.getMyCertLabelList() != null)
          && tkdb.getMyCertLabelList().size() > 0)
        if (tkdb.getMyCertLabelList().contains(labels[i])) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
      if ((tkdb.getReqKeyLabelList() != null)
          && (tkdb.getReqKeyLabelList().size() > 0))
        if (tkdb.getReqKeyLabelList().contains(labels[i])) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
      if ((tkdb.getCaCertLabelList() != null)
          && (tkdb.getCaCertLabelList().size() > 0))
        if (tkdb.getCaCertLabelList().contains(labels[i])) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
    }
    // key import
    tkdb.importKeyFromKeyStore(kdb, labels, labels);
    // The target is closed before the source.
    tkdb.close();
    kdb.close();
  }
  
  
/**
 * Copies the labelled key from the source database into a target database. For target type 8 the
 * target file is created when missing, and no duplicate-label check is made.
 */
public static void export(CLICertificateInfo info)
      throws KeyStoreManagerException, KMException, Exception {
      info.init();

    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();

    String targetDb = info.getTargetDb();
    String targetPassword = info.getTargetPassword();
    int targetType = info.getTargetDbType();

    String label = info.getLabel();
    info.getEncryption();
    info.getFormat();
    info.getDefault();
    // A one-element label array is built from info's label. For a type-2 source it is replaced
    // below by the resolved stored label.
    String[] labels = new String[1];
    labels[0] = label.toString();
    
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.exportCert.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.exportCert.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.exportCert.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");
    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);


    kdb.open();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.exportCert.targetFileName: " + targetDb);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.exportCert.targetPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.exportCert.targetDbType:  " + targetType);
    ikeycmd.debugMsg("\n");

    
    // target database
    KeyStoreManager tkdb = CLIKeyStoreManager.makeKeyDatabase(targetType,
        targetDb, targetPassword, 0);
    // Targets other than type 8 are opened and checked for the label in their personal, request
    // and CA lists. A match exits with status 1.
    if (targetType != 8)
    {
      tkdb.open();
      // verify if there is same label
      if ((tkdb.getMyCertLabelList() != null)
          && (tkdb.getMyCertLabelList().size() > 0))
        if (tkdb.getMyCertLabelList().contains(label)) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
      if ((tkdb.getReqKeyLabelList() != null)
          && (tkdb.getReqKeyLabelList().size() > 0))
        if (tkdb.getReqKeyLabelList().contains(label)) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
      if ((tkdb.getCaCertLabelList() != null)
          && (tkdb.getCaCertLabelList().size() > 0))
        if (tkdb.getCaCertLabelList().contains(label)) {
          System.out.println(KMSystem
              .getNLSErrString("GSKKM_ERR_DATABASE_DUPLICATE_KEY_LABEL"));
          System.exit(1);
        }
    }
    else
    {
      // PKCS#12 target: needs the IBMJCE provider; created when missing
      File tkdbFile = new File(targetDb);
      try {
        // Asking for a DES cipher from the "IBMJCE" provider checks that the provider is
        // installed. Missing padding or provider support is reported as the export-to-PFX error.
        Cipher.getInstance("DES", "IBMJCE");
      }
      catch (NoSuchPaddingException npe) {
        KMUtil.debugMsg("KeyStoreManager::save() 0510-5-1, NoSuchPaddingException="
            + npe);
        throw new KeyStoreManagerException(KMSystem
            .getNLSErrString("GSKKM_ERR_CMN_EXPORT_KEY_TO_PFX"));
      }
      catch (NoSuchProviderException npe) {
        KMUtil.debugMsg("KeyStoreManager::save() 0510-5-2, NoSuchProviderException="
            + npe);
        throw new KeyStoreManagerException(KMSystem
            .getNLSErrString("GSKKM_ERR_CMN_EXPORT_KEY_TO_PFX"));
      }
      // A missing type-8 target file is created through createKeyStoreWithoutIkeymanCaCerts. An
      // existing one is opened.
      if (!tkdbFile.exists()) {
        tkdb.createKeyStoreWithoutIkeymanCaCerts();
      }
      else {
        tkdb.open();
      }
    }
    // Label resolution runs only after the target is ready, so a failed resolution still leaves
    // the target open or created.
    if (kdb.getType() == 2)
    {
      String labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getMyCertLabelList(),
          label);
      if (labelTemp == null || labelTemp.equals(""))
        labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getCaCertLabelList(),
            label);
      labels[0] = labelTemp;
    }
    // The third argument is null, so no separate target labels are given for the exported key.
    kdb.exportKeyToKeyStore(tkdb, labels, null);
    tkdb.close();
    kdb.close();
  }
  
  
  
  /**
   * Writes the certificate stored under info's label to the extract target file. For database type
   * 2 the label is first resolved against the personal list, then the CA list.
   */
  public static void extract(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.extract.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.extract.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.extract.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    String label = info.getLabel();
    String fileTarget = info.getExtractTarget();
    // The format flag from info goes to extractCertificate as its third argument, the same Base64
    // flag used by the other handlers.
    boolean default_ = info.getFormat();

    kdb.open();
    if (kdb.getType() == 2)
    {
      String labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getMyCertLabelList(),
          label);
      if (labelTemp == null || labelTemp.equals(""))
        labelTemp = CLIKeyStoreManager.getMSKeyLabel(kdb.getCaCertLabelList(),
            label);
      label = labelTemp;
    }
    ikeycmd.debugMsg("Calling extractCertificate(" + label + ", " + fileTarget + ", " + default_
        + ")\n");
    // extract the target file
    kdb.extractCertificate(label, fileTarget, default_);
    kdb.close();
    ikeycmd.debugMsg("returned from modify cert ok\n");
  }
  
 
  /**
   * Issues a certificate signed by the key under info's label, from the request in info's file,
   * into the target file. Only database type 1 is accepted; any other type throws before the
   * database is touched.
   */
  public static void sign(CLICertificateInfo info)
  throws KeyDatabaseException, KeyDatabaseOperatorNullException {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.sign.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.sign.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.sign.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    ikeycmd.debugMsg("Verifying that we have a CMS database\n");
    if (type != 1)
    {
      throw new KeyDatabaseException(KMSystem
          .getNLSErrString("GSKKM_CLI_ERR_SIGN_DB_TYPE"));
    }
    
    // A CMSKeyDatabase is built directly instead of through makeKeyDatabase, and it is opened and
    // closed through its operator.
    CMSKeyDatabase kdb = new CMSKeyDatabase(fileName, password, expire);
    
    String label = info.getLabel();
    int version = info.getVersion();
    String serial = null;
    // The validity in info is narrowed from long to int by a plain cast before being passed on.
    int validity = (int) info.getExpire();
    String certFileName = info.getFileName();
    String targetFileName = info.getTargetDb();
    boolean isBase64 = info.getFormat();

    kdb.getKeyDatabaseOperator().open();
    KeyItem keyItem = kdb.getKeyItemByLabel(label);
    // A missing key, or a key with no certificate, throws a KeyDatabaseException.
    if (keyItem == null || !keyItem.hasCertificate())
    {
      throw new KeyDatabaseException(KMSystem
          .getNLSErrString("GSKKM_ERR_KEY_GET_BY_LABEL"));
    }
    
    Vector certChain = keyItem.getCertificateChain();
    if ((certChain != null) && (certChain.size() > 0))
    {
      CertificateItem cert = (CertificateItem) certChain.elementAt(0);
      // The serial passed to issueCertificate is read from the first certificate in the signing
      // key's chain.
      serial = cert.getSerialNumber();
      ikeycmd.debugMsg("Calling issueCertificate with params: ");
      ikeycmd.debugMsg("label: " + label + " \n" + "version: " + version + " \n"
          + "serialNumber: " + serial + " \n" + "expire: " + validity + " \n"
          + "target: " + targetFileName + " \n" + "certFileName: "
          + certFileName + " \n" + "is base 64 armored: " + isBase64 + "\n");

      kdb.issueCertificate(label, version, serial, validity, certFileName,
          targetFileName, isBase64);
      kdb.getKeyDatabaseOperator().close();
    }
  }
  
  /**
   * Marks the key under info's label as the database default. The label is passed as typed, with
   * no type-2 resolution.
   */
  public static void setDefault(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.setDefault.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.setDefault.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.setDefault.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    String label = info.getLabel();
    
    kdb.open();
    ikeycmd.debugMsg("Calling setDefaultKey(" + label + ")\n");
    kdb.setDefaultKey(label);
    kdb.close();
    ikeycmd.debugMsg("returned from setDefault ok\n");
  }
  
  /**
   * Shows the details of the database's default key. The default key's label is copied into info,
   * and details(info) then runs.
   */
  public static void getDefault(CLICertificateInfo info)
  throws KeyStoreManagerException, KMException, Exception {
    info.init();
    String fileName = info.cliDb.getName();
    String password = info.cliDb.getPassword();
    int type = info.cliDb.getDbType();
    long expire = info.cliDb.getExpire();
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.getDefault.KeyDbFileName: " + fileName);
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.getDefault.keyDbPassword: ********");
    ikeycmd.debugMsg("CLIKeyStoreCertificateManager.getDefault.keyDbType:  " + type);
    ikeycmd.debugMsg("\n");

    KeyStoreManager kdb = CLIKeyStoreManager
        .makeKeyDatabase(type, fileName, password, expire);

    kdb.open();
    String label = kdb.getDefaultKeyItem().getKeyLabel();
    ikeycmd.debugMsg("Calling setLabel(" + label + ")\n");
    info.setLabel(label);
    // details opens its own manager for the same database from info.cliDb while kdb is still open.
    // kdb is closed only after details returns.
    details(info);
    kdb.close();
    ikeycmd.debugMsg("returned from getDefault ok\n");
  }
 

  /**
   * Returns KMSystem's default signature algorithm code and logs it. create passes it to
   * createNewSelfSignedCertificate.
   */
  public static int signatureAlg(){
     int alg = KMSystem.getDefaultSignatureAlg();
     ikeycmd.debugMsg("254 CLI message returned check for slected algorithm= "+alg);
     return alg;
  }


}
