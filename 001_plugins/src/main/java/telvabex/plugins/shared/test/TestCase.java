/*
 * Base class for tests that reset a MySQL test database before they run by piping a reset script
 * into the mysql client. After the reset it calls the loadFixtures hook, which subclasses
 * override. Connection settings come from system properties, read once when the class is
 * initialised.
 */
package telvabex.plugins.shared.test;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;

import telvabex.plugins.shared.util.Util;

public abstract class TestCase {
	/**
	 * Install directory of the client; the binary is run from its bin subdirectory.
	 */
	private static String mysqlPath = "/usr/local/mysql";

	protected static boolean loadedFixtures = false;
	protected static boolean loadFixturesForEachTest = true;

	private static String dbPassword = "";
	private static String dbName = "";

	static {
		// If loading the properties file throws, both getProperty calls are skipped and the two
		// settings keep their empty defaults.
		try {
			Util.loadProperties("./test/test.properties");
			dbPassword = System.getProperty("catdv.test.db_pwd", dbPassword);
			dbName = System.getProperty("catdv.test.db_name", dbName);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// override
		mysqlPath = System.getProperty("mysql.path", mysqlPath);
	}

	@BeforeEach
	public void setUp() throws Exception {
		// The reset is skipped only when loadedFixtures is true and loadFixturesForEachTest is
		// false.
		if(!loadedFixtures || loadFixturesForEachTest) {
			restoreFixtures();
			loadFixtures();
		}
	}

	protected void loadFixtures() throws Exception {
		// override me
	}

	protected void restoreFixtures() throws Exception {
		System.out.println("TestCase.restoreFixtures()");

		long startTime = System.currentTimeMillis();

		// Passed as an argument list without a shell, so each value reaches mysql as one argument
		// and needs no quoting.
		String[] mysqlRestoreCommand = { mysqlPath + "/bin/mysql", "--user=catdv", "--password=" + dbPassword, "--port=3306", dbName };
		
		// output and error inherit this process's streams; the reset script is piped to stdin
		ProcessBuilder pb = new ProcessBuilder()
				.redirectOutput(ProcessBuilder.Redirect.INHERIT)
				.redirectError(ProcessBuilder.Redirect.INHERIT)
				.redirectInput(new File(System.getProperty("user.dir") + "/test/catdv_test_reset.sql"));

		Process restoreFixturesProcess = pb.command(mysqlRestoreCommand).start();

		// Blocks until mysql exits, so the test does not start mid-reset, nor on a failed reset.
		if (restoreFixturesProcess.waitFor() != 0) {
			throw new Exception("mysql failed to reset the test database, exit code " + restoreFixturesProcess.exitValue());
		}

		System.out.println("TestCase.restoreFixtures() done (" + (System.currentTimeMillis() - startTime) + "ms)");
	}

}
