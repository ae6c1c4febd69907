package com.ibm.gsk.ikeyman;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test of the command line, run in a fresh working folder.
 */
abstract class CliTest {

	/**
	 * JUnit gives each test its own folder, so no database or stash file carries over.
	 */
	@TempDir
	File dir;
	Cli cli;

	@BeforeEach
	void createCli() {
		cli = new Cli(dir);
	}
}
