package com.ibm.gsk.ikeyman.cli;

import com.ibm.gsk.ikeyman.basic.KMSystem;
import com.ibm.gsk.ikeyman.ikeycmd;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Stores required attributes of a keystore.<p>
 <p>
 This class is the collection class for information used to create, destroy, or change 
 the password of a keystore.

 */
public class CLIDatabaseInfo implements CLIConstants {

	//holds name of the keystore
	private String name;
	// holds password of the database
	private String password;

	//Used for creating pkcs11 tokens
	private String tokenLabel;

	//holds new password of the database (for change password)
	private String newPassword;
	// holds extension of the keystore
	private String extension;
	// holds new extension of the keystore
	private String newExtension;
	// holds name of the file that the keystore password is stashed in
	private String passwordFileLocation;
	// holds expiration time of password
	private long expire;
	// states whether password is stashed or not
	private boolean stashed;
	// name of passwordFile when it gets generated
	private String file;
	//holds dbType
	private int dbType;
	//holds new dbType when modifying
	private int newDbType;
	//indicates whether the password should be stashed on creation
	private boolean stashOnCreate;
	// flag indicating that dbType was not set explicitly
	private boolean useDefaultDbType;
	//object to hold all the cli option defaults
	private CLIDefaults defaults;

	public int action;
	public String message;
	public int rc;
	//used for SmartCard Keystores
	private int slotID;


	/**
	 * Default constructor for CLIDatabaseInfo.
	 */
	public CLIDatabaseInfo() {
		// This constructor reads no defaults. name and password stay null until they are set, and
		// init then needs a name, or type 5.
		action = -3;
		message = null;
		name = null;
		password = null;
		tokenLabel = null;
		newPassword = null;
		extension = new String("kdb");
		newExtension = new String("kdb");
		passwordFileLocation = null;
		stashed = false;
		expire = 60L;
		dbType = 1;
		newDbType = 1;
		useDefaultDbType = true;
		stashOnCreate = false;
		slotID = -1;
		defaults = new CLIDefaults();
	}

	/**
	 * Constructor for CLIDatabaseInfo.
	 */
	public CLIDatabaseInfo(int action) {
		//initialize name, password, and extension
		defaults = new CLIDefaults();
		this.action = action;
		this.message = null;
		this.dbType = 1;
		this.newDbType = 1;

		// user hasn't explicitly mentioned DB type (either through the -type or by specifying a DB filename
		// with an extension). This flag is used to decide on the "database type was assumed" warning.
		this.useDefaultDbType = true;

		// initialize dbType from the defaults
		if (defaults.defaultDbType != null) {
			// defaults.defaultDbType must be a decimal integer, or Integer.valueOf throws
			// NumberFormatException. newDbType starts equal to dbType until a -newtype value
			// replaces it.
			dbType = Integer.valueOf(defaults.defaultDbType).intValue();
			newDbType = dbType;
		}

		// This seeds name, password and extension for the default type. Types 6 and 7 get no
		// default password.
		if (dbType == 1) {
			if (defaults.CMSname != null) {
				name = defaults.CMSname;
			}
			if (defaults.defaultCMSPw != null) {
				password = defaults.defaultCMSPw;
			}
			extension = new String("kdb");
			if (defaults.CMSext != null) {
				extension = defaults.CMSext;
			}
		} else if (dbType == 2) {
			if (defaults.WEBDBname != null) {
				name = defaults.WEBDBname;
			}
			if (defaults.defaultWEBDBPw != null) {
				password = defaults.defaultWEBDBPw;
			}
			extension = new String("kyr");
			if (defaults.WEBDBext != null) {
				extension = defaults.WEBDBext;
			}
		} else if (dbType == 3) {
			if (defaults.SSLname != null) {
				name = defaults.SSLname;
			}
			if (defaults.defaultSSLPw != null) {
				password = defaults.defaultSSLPw;
			}
			extension = new String("class");
			if (defaults.SSLext != null) {
				extension = defaults.SSLext;
			}
		} else if (dbType == 8) { 
			if (defaults.PKCS12FileName != null) {
				name = defaults.PKCS12FileName;
			}
			if (defaults.defaultPKCS12Pw != null) {
				password = defaults.defaultPKCS12Pw;
			}
			extension = new String("p12");
			if (defaults.PKCS12ext != null) {
				extension = defaults.PKCS12ext;
			}
		}else if (dbType == 7) {
			if(defaults.JCEKSname != null) {
				name = defaults.JCEKSname;
			}			
			extension = new String ("jck");
			if (defaults.JCEKSext != null) {
				extension = defaults.JCEKSext;
			}
		} else if (dbType == 6 ) {
			if (defaults.JKSname != null) {
				name = defaults.JKSname;
			}
			extension = new String("jks");
			if (defaults.JKSext != null) {
				extension = defaults.JKSext;
			}
		}

		// initialize newDbType (for modify options), which is set newDbType
		// note- if -newtype was never specified newDbType == dbType
		// newPassword field remains NULL for JKS and JCEKS
		if (newDbType == 1) {
			if (defaults.defaultCMSPw != null) {
				newPassword = defaults.defaultCMSPw;
			}
			newExtension = new String("kdb");
			if (defaults.CMSext != null) {
				newExtension = defaults.CMSext;
			}
		} else if (newDbType == 2) {
			if (defaults.defaultWEBDBPw != null) {
				newPassword = defaults.defaultWEBDBPw;
			}
			newExtension = new String("kyr");
			if (defaults.WEBDBext != null) {
				newExtension = defaults.WEBDBext;
			}
		} else if (newDbType == 3) {
			if (defaults.defaultSSLPw != null) {
				newPassword = defaults.defaultSSLPw;
			}
			newExtension = new String("class");
			if (defaults.SSLext != null) {
				newExtension = defaults.SSLext;
			}

		} else if( newDbType == 6 ) { 
			newExtension = new String("jks");
			if (defaults.JKSext != null) {
				newExtension = defaults.JKSext;
			}
		} else if (newDbType == 7) { 
			newExtension = new String("jck");
			if (defaults.JCEKSext != null) 
				newExtension = defaults.JCEKSext;		
		} else if (newDbType == 8) {
			if (defaults.defaultPKCS12Pw != null) {
				newPassword = defaults.defaultPKCS12Pw;
			}
			newExtension = new String("p12");
			if (defaults.PKCS12ext != null) {
				newExtension = defaults.PKCS12ext;
			}
		}

		stashOnCreate = false;
		if (defaults.stashingState != null) {
			// Stashing on creation is enabled only for the exact text "true", in any letter case.
			// Any other value leaves it off.
			if (defaults.stashingState.equalsIgnoreCase("true")) {
				stashOnCreate = true;
			}
		}

		stashed = false;
		expire = 60L;        
		if (defaults.defaultExpire != null) {
			// Defaults to 60 unless a default is configured. A non-numeric value throws
			// NumberFormatException.
			expire = Long.valueOf(defaults.defaultExpire).longValue();
		}
	}

	//resolves type, extension and path of the keystore from its name
	public void init() {

		// check to see if the name has a suffix, and change the
		// default extension to this.
		
		ikeycmd.debugMsg("CLIDatabaseInfo");
		ikeycmd.debugMsg("init-dbType: " + dbType);
		ikeycmd.debugMsg("init-name: " + name);
		ikeycmd.debugMsg("init-extension: " + extension);
		ikeycmd.debugMsg("\n");
		// A name with a dot takes its type from the text after the last dot, e.g. "keys.bak.p12"
		// gives "p12" and type 8. An unknown suffix leaves dbType and useDefaultDbType unchanged.
		// Because the suffix overrides the type, the conflict warning is printed only when the
		// type was set explicitly beforehand.
		if (name != null) {
			if (name.indexOf(".") != -1) {
			    // the last dot-separated token is the type suffix
			    StringTokenizer tokenizer = new StringTokenizer(name, ".");
			    
			    String typeSuffix = "";
			    while (tokenizer.hasMoreTokens()) {
				typeSuffix = tokenizer.nextToken();
	            }

			    if (typeSuffix.equalsIgnoreCase("kdb")) {
			    	// useDefaultDbType is false only if setDbType ran, or a suffix matched on an
			    	// earlier call. A default type that differs from the suffix is therefore
			    	// replaced without a warning.
			    	if ((dbType != 1) && (!useDefaultDbType))
			    		System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
				    dbType = 1;
				    useDefaultDbType = false;
			    } else if (typeSuffix.equalsIgnoreCase("class")) {
			    	if ((dbType != 3) && (!useDefaultDbType))
			    		System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
				    dbType = 3; 
				    useDefaultDbType = false;
			    } else if (typeSuffix.equalsIgnoreCase("p12")) { 
			    	if ((dbType != 8) && (!useDefaultDbType)) 
			    		System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
				    dbType = 8; 
					useDefaultDbType = false;
			    } else if (typeSuffix.equalsIgnoreCase("jks")) {
			    	if ((dbType != 6) && (!useDefaultDbType)) 
			    		System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
				    dbType = 6; 
					useDefaultDbType = false;
			    }  else if (typeSuffix.equalsIgnoreCase("jck")) {
			    	if ((dbType != 7) && (!useDefaultDbType))
			    		System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_WARN_TYPE_CONFLICT"));
				    dbType = 7; 
					useDefaultDbType = false;
			    }

			} else {   // no "." in name
				// user has not set a file extension
				if (dbType == 1) {
					// Without a dot the configured default extension wins over whatever is set.
					// The built-in extension is used only when no default is configured.
					// setExtension values are therefore replaced here.
					if (!extension.equalsIgnoreCase("kdb") && (defaults.CMSext == null))
						extension= new String("kdb");
					else if ((defaults.CMSext != null)
						&& (!extension.equalsIgnoreCase(defaults.CMSext)))
						extension = defaults.CMSext;
				}

				if (dbType == 3) {
					if (!extension.equalsIgnoreCase("class") && (defaults.SSLext == null))
						extension= new String("class");
					else if ((defaults.SSLext != null)
						&& (!extension.equalsIgnoreCase(defaults.SSLext)))
						extension = defaults.SSLext;
				}

				if (dbType == 2) {
					if (!extension.equalsIgnoreCase("kyr") && (defaults.WEBDBext == null))
						extension= new String("kyr");
					else if ((defaults.WEBDBext != null)
						&& (!extension.equalsIgnoreCase(defaults.WEBDBext)))
						extension = defaults.WEBDBext;
				}

				if (dbType == 8) {
					if (!extension.equalsIgnoreCase("p12") && (defaults.PKCS12ext == null))
						extension= new String("p12");
					else if ((defaults.PKCS12ext != null)
						&& (!extension.equalsIgnoreCase(defaults.PKCS12ext)))
						extension = defaults.PKCS12ext;
				}
				
				if (dbType == 6) { 
					if( !extension.equalsIgnoreCase("jks") && (defaults.JKSext == null ) )
						extension = new String("jks");
					else if ((defaults.JKSext != null)
						&& (!extension.equalsIgnoreCase(defaults.JKSext)))
						extension = defaults.JKSext;
				}

				if (dbType == 7) { 
					if( !extension.equalsIgnoreCase("jck") && (defaults.JCEKSext  == null ) )
						extension = new String("jck");
					else if ((defaults.JCEKSext != null)
						&& (!extension.equalsIgnoreCase(defaults.JCEKSext)))
						extension = defaults.JCEKSext;
				}

				// Type 5 keystores are named without any file extension.
				if (dbType == 5) {
					// there should be no extension
					extension = new String("");
				}
				
				// ms certificate store
				if (name.equalsIgnoreCase("MSCertificateStore")){
					// Naming the Windows certificate store counts as an explicit type choice, so
					// the "type assumed" warning is not printed for it.
					useDefaultDbType = false;					
				}

			}
		} else if (dbType == 5) {
				// With no name, only type 5 can continue, by taking the module name from the
				// defaults. Every other type goes to the help display with code -18.
				ikeycmd.debugMsg(":::  " + defaults.CryptographicModuleName);
				if (defaults.CryptographicModuleName != null)
					name = defaults.CryptographicModuleName;
				else
					ikeycmd.displayHelp(null, -44);

		} else
			ikeycmd.displayHelp(null ,-18);


		// This warning is printed whenever neither -type, a recognised suffix, nor the certificate
		// store name has fixed the type.
		if (useDefaultDbType) {
			System.out.println(KMSystem.getNLSErrString("GSKKM_CLI_WARN_TYPE"));
		}
		
		
		// prepend the default location unless the name is an absolute path
		if (
			( (System.getProperty("os.name").startsWith("Windows") && name.indexOf(':') != 1))
			||( (!System.getProperty("os.name").startsWith("Windows") && name.indexOf('/') != 0))) {
			// On Windows a name is treated as absolute when its drive colon sits at index 1, as in
			// "C:\x.kdb". Elsewhere it is absolute when it starts with '/'. Only relative names
			// get a directory prepended. The check dereferences name, so it must be non-null by
			// this point.
			if (dbType == 1) {
				if (!name.equalsIgnoreCase("MSCertificateStore")){
					if (defaults.CMSFileLocation != null) {
						// The type-specific location takes precedence over the common
						// FileLocation. If neither is configured, the name stays relative to the
						// working directory.
						name = defaults.CMSFileLocation+File.separator+name;
					} else if (defaults.FileLocation != null) {
						name = defaults.FileLocation + File.separator + name;
					}
				}
			} else if (dbType == 2) {
				// Type 2 is placed in a directory only for CERT_ACTION. Any other action on a
				// relative type 2 name goes to the help display with code -23.
				if (action == CERT_ACTION) {
					if (defaults.WEBDBFileLocation != null) {
						name = defaults.WEBDBFileLocation+File.separator+name;
					} else if (defaults.FileLocation != null) {
						name = defaults.FileLocation + File.separator + name;
					}
				} else {
					ikeycmd.displayHelp(""+dbType, -23);
				}

			} else if (dbType == 3) {
				if (defaults.SSLFileLocation != null) {
					name = defaults.SSLFileLocation+File.separator+name;
				} else if (defaults.FileLocation != null) {
					name = defaults.FileLocation + File.separator + name;
				}
			} else if(dbType == 6 ) {
				// JKS and JCEKS share the SSL file location and fall back to the common
				// FileLocation.
				if (defaults.SSLFileLocation  != null ) {
					name = defaults.SSLFileLocation +File.separator+name;
				} else if(defaults.FileLocation !=null ) { 
					 name = defaults.FileLocation + File.separator + name; 
				}
			} else if (dbType == 7 ) {
				if (defaults.SSLFileLocation  != null ) {
					name = defaults.SSLFileLocation +File.separator+name;
				} else if(defaults.FileLocation !=null ) { 
					 name = defaults.FileLocation + File.separator + name; 
				}
			}else if (dbType == 8) {
				if (defaults.PKCS12FileLocation != null) { 
					name = defaults.PKCS12FileLocation+File.separator+name;
				} else if (defaults.FileLocation != null) {
					name = defaults.FileLocation + File.separator + name;
				}
			}
		}
	}

	/**
	 * Sets the name of the keystore.
	 *
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the tokenLabel of the keystore.
	 *
	 */
	public void setTokenLabel(String tokenLabel) {
		this.tokenLabel = tokenLabel;
	}


	/**
	 * Sets the password for the keystore.
	 *
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets the extension of the keystore.
	 *
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Sets the location of the password file.
	 *
	 */
	public void setPasswordFileLocation(String passwordFileLocation) {

		this.passwordFileLocation = passwordFileLocation;

	}

	/**
	 * Sets the time after which the password expires.
	 *
	 */
	public void setExpire(long expire) {
		this.expire = expire;
	}

	/**
	  * Sets the name of the generated passwordFile.
	  *
	  */
	public void setFileName(String file) {
		this.file = file;
	}
	
	/**
	  * Returns the name of the passwordFile generated.
	  *
	  */
	public String getFileName() {
		return file;
	}

	/**
	 * Sets the stashed flag to true.
	 *
	 */
	public void stashPw() {
		this.stashed = true;
	}

	/**
	 * Sets the new password of the keystore.
	 *
	 */
	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	/**
	 * Sets the new extension of the keystore.
	 *
	 */
	public void setNewExtension(String newExtension) {
		this.newExtension = newExtension;
	}

	/**
	 * Returns the new extension of the keystore.
	 *
	 */
	public String getNewExtension() {
		return this.newExtension;
	}

	/**
	  * Returns the name of the keystore.
	  *
	  */
	public String getName() {
		return name;
	}

	/**
	 * Returns the tokenLabel of the keystore.
	 *
	 */
	public String getTokenLabel() {
		return tokenLabel;
	}


	/**
	 * Returns the password of the keystore.
	 *
	 */
	public String getPassword() {
		return password;
	}
	/**
	  * Returns the extension of the keystore.
	  *
	  */
	public String getExtension() {
		return extension;
	}
	/**
	  * Returns the new password of the keystore.
	  *
	  */
	public String getNewPassword() {
		return newPassword;
	}
	/**
	  * Returns the passwordFileLocation.
	  *
	  */
	public String getPasswordFileLocation() {
		return passwordFileLocation;
	}
	/**
	  * Returns the time after which password expires.
	  *
	  */
	public long getExpire() {
		return expire;
	}
	/**
	  * Sets type of keystore.
	  *
	  */
	public void setDbType(int dbType) {	
		// Any explicit type choice marks the type as user-chosen, so init warns if a file suffix
		// later disagrees with it.
		useDefaultDbType = false;
		this.dbType = dbType;
	}
	/**
	  * Sets type of keystore.
	  *
	  */
	public void setDbType(String dbTypeName) {
		useDefaultDbType = false;
		// equalsIgnoreCase already makes the lowercase alternative redundant for "JKS". Both the
		// long name and the file suffix are accepted for each type.
		if( dbTypeName.equalsIgnoreCase("JKS") || dbTypeName.equalsIgnoreCase("jks") ) {
			setDbType (6);
		} else if (dbTypeName.equalsIgnoreCase("JCEKS") || dbTypeName.equalsIgnoreCase("jck")) {
			setDbType (7);
		} else if (dbTypeName.equalsIgnoreCase("PKCS12") || dbTypeName.equalsIgnoreCase("p12")) {
			setDbType (8);
		} else {
			// An unrecognised type name stores 0, which getDbType resolves lazily from the
			// keystore name.
			setDbType(0);
		}
	}

	/**
	  * Returns dbType.
	  *
	  */
	public int getDbType() {
		// Type 0 is resolved from name on first read and the result is cached. The result
		// therefore depends on name at the time of that first call.
		if (dbType == 0) {
			dbType = CLIKeyStoreManager.getKeyDatabaseTypeByName(name);
			ikeycmd.debugMsg("CLIDatabaseInfo.getDbType()::" + dbType + "\n") ;
		}
		return dbType;
	}
	
	/**
	  * Sets newDbType for modification.
	  *
	  */
	public void setNewDbType(int newDbType) {
		this.newDbType = newDbType;
	}
	
	/**
	  * Returns dbType for modification.
	  *
	  */
	public int getNewDbType() {
		return newDbType;
	}
	
	/**
	  * Sets flag for stashing on creation.
	  *
	  */
	public void setStash(boolean stashOnCreate) {
		this.stashOnCreate = stashOnCreate;
	}
	
	/**
	  * Returns flag for stashing on creation.
	  *
	  */
	public boolean getStash() {
		return stashOnCreate;
	}

	/**
	  * Sets slotID - used for smartcard.
	  *
	  */
	public void setSlotID(int slotID) {
		this.slotID = slotID;
	}
	
	/**
	  * Returns slotID - used for smartcard.
	  *
	  */
	public int getSlotID() {
		return slotID;
	}
	
	
}
