package com.ibm.gsk.ikeyman.cli;

/**
 * Constants of the command-line key manager.
 */
public interface CLIConstants {

	/** The action of a -keydb command; the Windows certificate store takes none. */
	int KEYDB_ACTION = 6;
	/** The action of a -cert command. */
	int CERT_ACTION = 7;
}
