package com.ibm.gsk.ikeyman;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the command-line key manager as its start script does, in a JVM of its own and in a
 * working folder of the test's; keeps the exit status and what it printed.
 */
class Cli {

	final File dir;
	/**
	 * Exit status of the last process started by run, exec or keytool; read it after each call.
	 */
	int rc;

	Cli(File dir) {
		this.dir = dir;
	}

	String run(String... args) throws Exception {
		// The stubs path resolves against the test JVM's folder, not dir. The Windows store file
		// is kept inside dir, so each test starts without one.
		return exec(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.security.properties=" + new File("stubs/java.security").getAbsolutePath(),
				"-Dwindows.my.file=" + new File(dir, "windows-my.bks").getPath(),
				"-cp", System.getProperty("java.class.path"), "com.ibm.gsk.ikeyman.ikeycmd"), args);
	}

	/** Runs another program, such as the JDK's keytool, in the same folder. */
	String exec(List<String> command, String... args) throws Exception {
		List<String> all = new ArrayList<String>(command);
		all.addAll(Arrays.asList(args));
		// Errors are merged into the output, so tests can check error messages in the returned
		// text.
		ProcessBuilder builder = new ProcessBuilder(all).directory(dir).redirectErrorStream(true);
		// SoftHSM, the PKCS#11 module of the tests, keeps its tokens where this file says
		builder.environment().put("SOFTHSM2_CONF", file("softhsm2.conf").getPath());
		Process process = builder.start();
		// All output is read before waiting, so a full pipe cannot stall the child.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		rc = process.waitFor();
		return out;
	}

	String keytool(String... args) throws Exception {
		return exec(Arrays.asList(new File(System.getProperty("java.home"), "bin/keytool").getPath()), args);
	}

	File file(String name) {
		return new File(dir, name);
	}
}
