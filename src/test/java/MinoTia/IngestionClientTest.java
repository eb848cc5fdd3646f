/*
 * Each test writes a config.cfg into a fresh work folder, launches IngestionClient in a separate
 * JVM and then inspects its exit code, its merged output and the files the server stored in the
 * shared received folder. The HTTP server is launched once per class on a free loopback port, and
 * setUp empties its folder so that each test sees only its own uploads. The static port is read by
 * client() when it writes the config, so a test that swaps it must restore it afterwards.
 */
package MinoTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the client as users do, in a child JVM from a scratch folder, against the stand-in server
// started the way the README does.
public class IngestionClientTest 
{

	/**
	 * Lives for the whole class, because the server process writing into it outlives each single
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder shared = new TemporaryFolder();

	/**
	 * Recreated for each test, so every test starts from the same data/a.txt and data/sub/b.txt.
	 */
	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/**
	 * Built from the running JVM's home, so the child JVMs and keytool come from the same
	 * installation as the test JVM.
	 */
	private static final String BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;
	private static final String JAVA = BIN + "java";
	private static Process standIn;
	private static int port;
	private static File received;
	private File work;

	/**
	 * Holds a finished child run: its exit code and its stdout and stderr as one string.
	 */
	private static class Run
	{
		int code;
		String out;
	}

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// The folder must exist before startServer, which passes its path to the server.
		received = shared.newFolder("received");
		port = freePort();
		standIn = startServer(port, received);
	} // end startStandIn

	@AfterClass
	public static void stopStandIn()
	{
		standIn.destroy();
	} // end stopStandIn

	@Before
	public void setUp() throws IOException
	{
		// The server and its folder are shared across tests, and the count assertions on
		// receivedNames would otherwise include files left by earlier tests.
		for (File f : received.listFiles())
		{
			f.delete();
		} // end for
		work = scratch.newFolder("work");
		write(new File(work, "data/a.txt"), "alpha");
		write(new File(work, "data/sub/b.txt"), "beta");
	} // end setUp

	private static int freePort() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return(p);
	} // end freePort

	private static Process startServer(int p, File folder, String... keystore) throws IOException
	{
		// With no keystore arguments the server gets two arguments and serves http; with a path
		// and a password it gets four and serves https.
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "stubs/IngestionServer.java", String.valueOf(p), folder.getPath()));
		cmd.addAll(Arrays.asList(keystore));
		Process server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// Blocks until the server prints its first line; since stderr is merged, a startup error
		// becomes the assertion message instead of a hang.
		String line = reader.readLine();
		assertTrue("stand-in did not start: " + line, line != null && line.contains("listening"));
		return(server);
	} // end startServer

	private static void write(File f, String text) throws IOException
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	} // end write

	private static String read(File f) throws IOException
	{
		return(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	} // end read

	/**
	 * Runs IngestionClient.main in a child JVM from the work folder; a null config removes config.cfg.
	 */
	private Run client(String config, String... args) throws Exception
	{
		File cfg = new File(work, "config.cfg");
		cfg.delete();
		if (config != null)
		{
			// Every config starts with host, port and protocol; the extra lines from the test are
			// appended after them.
			write(cfg, "host=localhost\nport=" + port + "\nprotocol=http\n" + config);
		} // end if
		
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), "MinoTia.IngestionClient"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).start();
		Run run = new Run();
		// Output is drained before waitFor so that a child writing a lot cannot stall on a full
		// pipe.
		run.out = readAll(p.getInputStream());
		run.code = p.waitFor();
		return(run);
	} // end client

	private static String readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, n);
		} // end while
		return(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
	} // end readAll

	private static Map<String, String> unzip(File zip) throws IOException
	{
		// A TreeMap keeps entries sorted by name, so equals and toString give the same result
		// whatever order the archive lists them in.
		Map<String, String> entries = new TreeMap<String, String>();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
		{
			// On a ZipInputStream, read reaches end of stream at the end of the current entry, so
			// this collects exactly one entry's content.
			entries.put(e.getName(), readAll(zis));
		} // end for
		zis.close();
		return(entries);
	} // end unzip

	private static String[] receivedNames()
	{
		String[] names = received.list();
		// File.list gives no fixed order, and the tests compare against sorted literals such as
		// "[a.txt, b.txt]".
		Arrays.sort(names);
		return(names);
	} // end receivedNames

	@Test
	public void createPostsAJob() throws Exception
	{
		Run run = client("", "create");
		assertEquals(run.out, 0, run.code);
	} // end createPostsAJob

	@Test
	public void uploadWithZipSendsOneArchive() throws Exception
	{
		String config = "zip=true\nzipprefix=p_\nstamp=true\nzipname=bundle\n";
		Run run = client(config, "upload", "1", "data");
		assertEquals(run.out, 0, run.code);
		String[] names = receivedNames();
		assertEquals(1, names.length);
		// Expects prefix p_, then two underscores, 8 digits, an underscore, 6 digits, two
		// underscores and bundle.zip, such as p___ + 8 digits + _ + 6 digits + __bundle.zip.
		assertTrue(names[0], names[0].matches("p___\\d{8}_\\d{6}__bundle\\.zip"));
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("a.txt", "alpha");
		expected.put("sub/b.txt", "beta");
		// Entry names are relative to the uploaded data folder, so the nested file appears as
		// sub/b.txt.
		assertEquals(expected, unzip(new File(received, names[0])));

		new File(received, names[0]).delete();
		// With only zip=true and a single file, the archive is expected to be named after the file
		// plus .zip: b.txt becomes b.txt.zip.
		run = client("zip=true\n", "upload", "1", "data/sub/b.txt");
		assertEquals(run.out, 0, run.code);
		assertEquals("[b.txt.zip]", Arrays.toString(receivedNames()));
		assertEquals("{b.txt=beta}", unzip(new File(received, "b.txt.zip")).toString());
	} // end uploadWithZipSendsOneArchive

	@Test
	public void uploadWithoutZipSendsEachFileOfTheSourceFolder() throws Exception
	{
		Run run = client("zip=false\nsource=data\n", "upload", "1");
		assertEquals(run.out, 0, run.code);
		// Without zip, the nested file arrives flat as b.txt, since the server keeps only the last
		// name component of the upload.
		assertEquals("[a.txt, b.txt]", Arrays.toString(receivedNames()));
		assertEquals("alpha", read(new File(received, "a.txt")));
		assertEquals("beta", read(new File(received, "b.txt")));
	} // end uploadWithoutZipSendsEachFileOfTheSourceFolder

	@Test
	public void commandLineErrorsExitWithTheirCodes() throws Exception
	{
		// Usage errors are expected to exit with 4 and a missing source with 8; the final check
		// confirms nothing was uploaded by any of these runs.
		assertEquals(4, client("").code);
		assertEquals(4, client("", "frobnicate").code);
		assertEquals(4, client("", "upload").code);
		assertEquals(4, client("", "upload", "1", "data", "extra").code);
		assertEquals(8, client("", "upload", "1", "no-such-dir").code);
		assertEquals(4, client(null, "create").code);
		assertEquals(0, received.list().length);
	} // end commandLineErrorsExitWithTheirCodes

	@Test
	public void wrongPasswordFailsUnlessTheEncryptedOneIsRight() throws Exception
	{
		Run run = client("password=wrong\n", "create");
		assertEquals(4, run.code);
		assertTrue(run.out, run.out.contains("Job creation failed..."));
		run = client("password=wrong\n", "upload", "1", "data/a.txt");
		assertTrue(run.out, run.out.contains("Fail"));
		assertEquals(0, received.list().length);

		// Encryption is set up before encryptString; the test expects a correct epassword to win
		// over a wrong plain password.
		Utils.setEncryption();
		run = client("password=wrong\nepassword=" + Utils.encryptString("admin", false) + "\n", "create");
		assertEquals(run.out, 0, run.code);
	} // end wrongPasswordFailsUnlessTheEncryptedOneIsRight

	@Test
	public void httpsTrustsOnlyTheConfiguredStore() throws Exception
	{
		String keytool = BIN + "keytool";
		File keys = new File(work, "server.p12");
		File cert = new File(work, "server.cer");
		File trust = new File(work, "trust.p12");
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-alias", "localhost", "-keystore", keys.getPath(),
				"-storepass", "secret", "-file", cert.getPath()).inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(keytool, "-importcert", "-noprompt", "-alias", "localhost", "-file", cert.getPath(),
				"-keystore", trust.getPath(), "-storepass", "trustme").inheritIO().start().waitFor());

		// client() writes the static port into the config, so it is switched to the https server
		// here and put back in finally for later tests.
		int plainPort = port;
		port = freePort();
		Process https = startServer(port, received, keys.getPath(), "secret");
		try 
		{
			Run run = client("protocol=https\ntruststore=trust.p12\ntrustpassword=trustme\n", "create");
			assertEquals(run.out, 0, run.code);
			// The same request without truststore is expected to fail with 4, because the
			// self-signed server certificate is then not trusted.
			assertEquals(4, client("protocol=https\n", "create").code);
		} 
		finally 
		{
			https.destroy();
			port = plainPort;
		} // end try
	} // end httpsTrustsOnlyTheConfiguredStore

	@Test
	public void echoOperationsPrintTheirName() throws Exception
	{
		for (String op : new String[] { "list", "delete", "execute", "deletedir" })
		{
			Run run = client("", op);
			assertEquals(run.out, 0, run.code);
			// Each operation name is expected on a line of its own in the output.
			assertTrue(run.out, run.out.contains("\n" + op + "\n"));
		} // end for
	} // end echoOperationsPrintTheirName

} // end class
