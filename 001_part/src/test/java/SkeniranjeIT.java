/*
 * Runs the program at SKENIRANJE as a child process once per job, with SKENIRANJE_DIR set to a
 * fresh work folder, and checks exit codes, printed text and the files left in work. Files are
 * looked up by the names the program uses, backslashes included, as entries of work. Before each
 * test, prepare runs the program once with no arguments. The upload test starts UploadServer as a
 * separate process, and the certificate test runs an in-process HTTPS server whose certificate the
 * program must install.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 to 10: SkeniranjeMain run through stubs/skeniranje on a new working folder. */
public class SkeniranjeIT {
	/**
	 * The path is resolved against the test JVM's working directory, so the tests must run from
	 * the module folder.
	 */
	static final String SKENIRANJE = new File("../stubs/skeniranje").getAbsolutePath();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File work;
	String out;
	/**
	 * When this is null the child keeps the inherited JAVA_TOOL_OPTIONS; only the certificate test
	 * sets it.
	 */
	String javaOptions;

	@Before
	public void prepare() throws Exception {
		work = new File(tmp.getRoot(), "work");
		// The first run with no arguments must give the usage exit code 1 before any test starts.
		assertEquals(1, run());
	}

	/**
	 * Returns the exit code and leaves the merged output in out; stderr is redirected into stdout
	 * so reading one stream to its end cannot stall on the other.
	 */
	int run(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = SKENIRANJE;
		System.arraycopy(args, 0, cmd, 1, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("SKENIRANJE_DIR", work.getPath());
		if (javaOptions != null)
			pb.environment().put("JAVA_TOOL_OPTIONS", javaOptions);
		Process p = pb.start();
		// Output is read to its end before waitFor so the child never blocks on a full pipe.
		out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
		return p.waitFor();
	}

	File file(String name) {
		return new File(work, name);
	}

	File folder(String name) {
		File f = file(name);
		f.mkdirs();
		return f;
	}

	@Test
	public void usageUserHomeAndUnknownCommand() throws Exception {
		assertEquals(1, run());
		assertTrue(out, out.startsWith("Morate proslediti parametre"));
		assertEquals(0, run("-usr"));
		// "-usr" must print only the user's home folder and a newline.
		assertEquals(System.getProperty("user.home") + "\n", out);
		assertEquals(2, run("-x"));
		assertTrue(out, out.contains("ERROR Nepoznat poziv -x"));
	}

	@Test
	public void checksTheSystem() throws Exception {
		File conf = file("C:\\mega_computer\\utils\\mongoose.conf");
		// Configuring "\scan\in" must create that folder and set document_root to its parent.
		assertEquals(0, run("-c", "\\scan\\in"));
		assertTrue(file("C:\\mega_computer\\scan\\in").isDirectory());
		assertEquals("\r\n document_root C:\\mega_computer\\scan", new String(Files.readAllBytes(conf.toPath())));
		// A second -c with another folder must leave the existing document_root unchanged.
		assertEquals(0, run("-c", "\\other\\in"));
		assertEquals("\r\n document_root C:\\mega_computer\\scan", new String(Files.readAllBytes(conf.toPath())));
		Files.write(conf.toPath(), new byte[0]);
		// After the conf file is emptied, an empty argument makes document_root the root folder
		// itself.
		assertEquals(0, run("-c", ""));
		assertEquals("\r\n document_root C:\\mega_computer", new String(Files.readAllBytes(conf.toPath())));
		assertTrue(conf.delete());
		// With the conf file gone, -c exits 11; the next run also lacks postCopy.jar and must name
		// that instead.
		assertEquals(11, run("-c", "\\scan\\in"));
		assertTrue(out, out.contains("ERROR Nije konfigurisan mongoose"));
		assertTrue(file("C:\\mega_computer\\postCopy.jar").delete());
		assertEquals(11, run("-c", "\\scan\\in"));
		assertTrue(out, out.contains("ERROR Nije pronadjen program za upload"));
	}

	@Test
	public void emptiesAFolderAndDeletesByExtension() throws Exception {
		File scan = folder("C:\\mega_computer\\scan");
		File sub = new File(folder("C:\\mega_computer\\scan/sub"), "c.jpg");
		Files.write(sub.toPath(), new byte[1]);
		Files.write(new File(scan, "a.jpg").toPath(), new byte[1]);
		Files.write(new File(scan, "b.png").toPath(), new byte[1]);
		// Only .png files are removed; a.jpg and the sub folder remain.
		assertEquals(0, run("-del", "\\scan", ".png"));
		assertEquals("a.jpg,sub", String.join(",", new java.util.TreeSet<>(java.util.Arrays.asList(scan.list()))));
		// -f deletes files, including those inside subfolders, but keeps the folders: sub stays
		// while its c.jpg goes.
		assertEquals(0, run("-f", "\\scan"));
		assertEquals("sub", String.join(",", scan.list()));
		assertFalse(sub.exists());
		// A folder that does not exist gives exit code 9.
		assertEquals(9, run("-f", "\\missing"));
	}

	@Test
	public void scansThroughTwainCommander() throws Exception {
		File scan = folder("C:\\mega_computer\\scan");
		Files.write(new File(scan, "old.jpg").toPath(), new byte[1]);
		Files.write(file("feeder/p1.jpg").toPath(), new byte[] {1});
		Files.write(file("feeder/p2.jpg").toPath(), new byte[] {2});
		// In "new" mode the two feeder pages replace old.jpg, leaving exactly p1.jpg and p2.jpg.
		assertEquals(0, run("-tc", "\\scan.tcs", "C:\\mega_computer\\scan", "doc.pdf", "new", "\\scan"));
		assertTrue(out, out.contains("Skenirano ukupno: 2"));
		assertEquals("p1.jpg,p2.jpg", String.join(",", new java.util.TreeSet<>(java.util.Arrays.asList(scan.list()))));
		Files.write(file("C:\\mega_computer\\scan\\doc.pdf").toPath(), new byte[1]);
		// An existing doc.pdf in "new" mode gives exit 12 and leaves the scan folder as it was.
		assertEquals(12, run("-tc", "\\scan.tcs", "C:\\mega_computer\\scan", "doc.pdf", "new", "\\scan"));
		assertEquals(2, scan.list().length);
		for (File f : file("feeder").listFiles())
			f.delete();
		// In "overwrite" mode with an empty feeder, the job exits 7, reports zero pages and
		// empties the scan folder.
		assertEquals(7, run("-tc", "\\scan.tcs", "C:\\mega_computer\\scan", "doc.pdf", "overwrite", "\\scan"));
		assertTrue(out, out.contains("Skenirano ukupno: 0"));
		assertEquals(0, scan.list().length);
	}

	@Test(timeout = 180000)
	public void convertsAndUploads() throws Exception {
		File received = tmp.newFolder("received");
		int port;
		// Binding port 0 and closing again yields a free port number to hand to the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process server = new ProcessBuilder("java", "../stubs/UploadServer.java", "" + port, received.getPath()).inheritIO().start();
		try {
			// Polls up to 100 times at 200 ms, about 20 seconds, until the server accepts; if it
			// never does, the later assertions fail.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(200);
				}
			}
			File scan = folder("C:\\mega_computer\\scan");
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 20, 1), "jpg", new File(scan, "a.jpg"));
			folder("C:\\mega_computer\\out");
			// "-o doc.pdf -p" is passed as a single argument, as the callers pass it.
			assertEquals(8, run("-j2p", "-d", "\\missing", "-o doc.pdf -p", "\\out"));
			assertTrue(out, out.contains("ERROR Konverzija u pdf nije uspela"));
			File bad = folder("C:\\mega_computer\\bad");
			for (int i = 0; i < 200; i++) // unreadable pages: more stack traces than a pipe holds
				Files.write(new File(bad, i + ".jpg").toPath(), new byte[0]);
			// Two hundred unreadable pages must still end in exit 8.
			assertEquals(8, run("-j2p", "-d", "\\bad", "-o bad.pdf -p", "\\out"));
			assertEquals(0, run("-j2p", "-d", "\\scan", "-o doc.pdf -p", "\\out"));
			byte[] pdf = Files.readAllBytes(file("C:\\mega_computer\\out/doc.pdf").toPath());
			// Every PDF file starts with these four bytes.
			assertEquals("%PDF", new String(pdf, 0, 4));

			String upload = "-o doc.pdf -u http://127.0.0.1:" + port + "/ocruj.cfm";
			// A missing file to upload gives exit 13.
			assertEquals(13, run("-pc", "-f", "\\out/missing.pdf", upload));
			assertEquals(0, run("-pc", "-f", "\\out/doc.pdf", upload));
			assertTrue(out, out.contains("Prebacivanje na server gotovo."));
			assertArrayEquals(pdf, Files.readAllBytes(new File(received, "doc.pdf").toPath()));
			// With no server on port 1, the upload must fail with exit 10.
			assertEquals(10, run("-pc", "-f", "\\out/doc.pdf", "-o doc.pdf -u http://127.0.0.1:1/ocruj.cfm"));
			assertTrue(out, out.contains("Error: Sending file to the server failed!"));
		} finally {
			// The server is destroyed in finally so its process never outlives the test.
			server.destroy();
		}
	}

	@Test
	public void installsTheServersCertificate() throws Exception {
		File keys = new File(tmp.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-validity", "2", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keys), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers leave the defaults; the server asks for no client certificate.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.start();
		try {
			File trust = new File(tmp.getRoot(), "trust");
			// The child JVM's trust store points at a file not yet created, so InstallCert reads
			// cacerts and writes into this file rather than the JDK's own.
			javaOptions = "-Djavax.net.ssl.trustStore=" + trust;
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/ocruj.cfm";
			assertEquals(0, run("-cert", url));
			assertTrue(out, out.contains("Dodat sertifikat"));
			KeyStore installed = KeyStore.getInstance(KeyStore.getDefaultType());
			installed.load(new FileInputStream(trust), "changeit".toCharArray());
			assertEquals(ks.getCertificate("server"), installed.getCertificate("127.0.0.1-1"));
			// A second run finds the certificate trusted and adds nothing.
			assertEquals(0, run("-cert", url));
			assertTrue(out, out.contains("Sertifikat je vec prihvacen."));
		} finally {
			server.stop(0);
		}
	}
}
