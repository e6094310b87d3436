/*
 * Runs the built jars in separate JVMs from a temporary folder and checks exit codes, printed
 * text, and the PDFs written or uploaded. A single UploadServer process serves every test in the
 * class and saves uploads into the received folder. Each test writes images with ImageIO in widths
 * that set them apart, runs a jar through run, and reads the PDFs back with widths, so page count
 * and page order show as a list of image widths. Because a file reaches the server asynchronously,
 * received polls until it appears.
 */
package rs.mega.jpg2pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 11 to 17: the built jars run as their users run them, uploads into stubs/UploadServer.java. */
public class JobsIT {
	/**
	 * Both paths are resolved against the test JVM's working directory, so the jars must already
	 * be built into target.
	 */
	static final String JPG2PDF = new File("target/jpg2pdf.jar").getAbsolutePath();
	static final String POSTCOPY = new File("target/postCopy.jar").getAbsolutePath();
	/**
	 * These fields are shared by all tests, each of which uploads under its own file names.
	 */
	static File received;
	static Process server;
	static String url;
	String out;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// The folder lives outside the TemporaryFolder rule because that rule is per test, while
		// the server lasts for the whole class.
		received = Files.createTempDirectory("received").toFile();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = new ProcessBuilder("java", "../stubs/UploadServer.java", "" + port, received.getPath()).inheritIO().start();
		url = "http://127.0.0.1:" + port + "/ocruj.cfm";
		// Returns on the first successful connect; after 100 tries at 200 ms it returns anyway,
		// and the tests then fail.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	int run(File dir, String... cmd) throws Exception {
		// The working directory is set so that relative file arguments resolve inside it.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
		return p.waitFor();
	}

	/**
	 * The height is always 50, and the width tells pages apart. The writer is picked by the text
	 * after the first dot, e.g. "b.tif" gives "tif". For more than one page a write sequence is
	 * used, which the format must support.
	 */
	File image(String name, int width, int pages) throws Exception {
		File f = new File(tmp.getRoot(), name);
		BufferedImage im = new BufferedImage(width, 50, BufferedImage.TYPE_INT_RGB);
		ImageWriter w = ImageIO.getImageWritersBySuffix(name.substring(name.indexOf('.') + 1)).next();
		try (ImageOutputStream o = ImageIO.createImageOutputStream(f)) {
			w.setOutput(o);
			if (pages == 1) {
				w.write(im);
			} else {
				w.prepareWriteSequence(null);
				for (int i = 0; i < pages; i++)
					w.writeToSequence(new IIOImage(im, null, null), null);
				w.endWriteSequence();
			}
		}
		return f;
	}

	/** The pixel width of the image on each page. */
	static int[] widths(File pdf) throws Exception {
		PdfReader r = new PdfReader(pdf.getPath());
		int[] widths = new int[r.getNumberOfPages()];
		for (int i = 0; i < widths.length; i++) {
			PdfDictionary xobjects = r.getPageN(i + 1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			// The first XObject of each page is taken as its image, so every page needs at least
			// one.
			PdfDictionary img = (PdfDictionary) PdfReader.getPdfObject(xobjects.get((PdfName) xobjects.getKeys().iterator().next()));
			widths[i] = img.getAsNumber(PdfName.WIDTH).intValue();
		}
		return widths;
	}

	File received(String name) throws Exception {
		File f = new File(received, name);
		// Waits up to about 20 seconds for the file, then 200 ms more so the write can finish; the
		// File is returned even if it never appeared.
		for (int i = 0; i < 100 && !f.exists(); i++)
			Thread.sleep(200);
		Thread.sleep(200);
		return f;
	}

	@Test
	public void convertsAnImageOrEveryPageOfATiff() throws Exception {
		image("a.png", 40, 1);
		image("c.tif", 30, 3);
		File dir = tmp.getRoot();
		tmp.newFolder("out");
		assertEquals(0, run(dir, "java", "-jar", JPG2PDF, "-f", "a.png", "-o", "a.pdf", "-p", "out"));
		assertArrayEquals(new int[] {40}, widths(new File(dir, "out/a.pdf")));
		assertEquals(0, run(dir, "java", "-jar", JPG2PDF, "-f", "c.tif", "-o", "c.pdf", "-p", "out"));
		assertArrayEquals(new int[] {30, 30, 30}, widths(new File(dir, "out/c.pdf")));
	}

	@Test
	public void convertsADirectoryOldestFirst() throws Exception {
		tmp.newFolder("in", "sub");
		// Oldest first means c (20), then b's two pages (30), then a (40), giving {20, 30, 30,
		// 40}; the empty sub folder adds no page.
		image("in/a.jpg", 40, 1).setLastModified(3000000);
		image("in/b.tif", 30, 2).setLastModified(2000000);
		image("in/c.png", 20, 1).setLastModified(1000000);
		tmp.newFolder("out");
		assertEquals(0, run(tmp.getRoot(), "java", "-jar", JPG2PDF, "-d", "in", "-o", "all.pdf", "-p", "out"));
		assertArrayEquals(new int[] {20, 30, 30, 40}, widths(new File(tmp.getRoot(), "out/all.pdf")));
	}

	@Test
	public void postsThePdfToTheUrl() throws Exception {
		tmp.newFolder("in");
		image("in/a.jpg", 40, 1);
		image("in/b.tif", 30, 2);
		File dir = tmp.getRoot();
		assertEquals(0, run(dir, "java", "-jar", JPG2PDF, "-f", "in/a.jpg", "-o", "one.pdf", "-u", url));
		// The server's answer line shows up in the jar's output.
		assertTrue(out, out.contains("Received one.pdf"));
		assertArrayEquals(new int[] {40}, widths(received("one.pdf")));
		assertEquals(0, run(dir, "java", "-jar", JPG2PDF, "-d", "in", "-o", "dir.pdf", "-u", url));
		// a.jpg gives one page and b.tif two, so dir.pdf has 3.
		assertEquals(3, widths(received("dir.pdf")).length);
	}

	@Test
	public void converterErrorExits() throws Exception {
		File dir = tmp.getRoot();
		image("a.jpg", 40, 1);
		// Without -p or -u the jar prints usage and exits 255; an unknown flag also gives 255,
		// while a missing input or an invalid URL gives 254.
		assertEquals(255, run(dir, "java", "-jar", JPG2PDF, "-f", "a.jpg", "-o", "a.pdf"));
		assertTrue(out, out.contains("Usage"));
		assertEquals(255, run(dir, "java", "-jar", JPG2PDF, "-x", "a.jpg", "-o", "a.pdf", "-p", "."));
		assertEquals(254, run(dir, "java", "-jar", JPG2PDF, "-f", "missing.jpg", "-o", "a.pdf", "-p", "."));
		assertEquals(254, run(dir, "java", "-jar", JPG2PDF, "-f", "a.jpg", "-o", "a.pdf", "-u", "nourl"));
		assertTrue(out, out.contains("nourl not valid parametar"));
	}

	@Test
	public void postCopyPostsTheFileUnchanged() throws Exception {
		File tif = image("c.tif", 30, 2);
		assertEquals(0, run(tmp.getRoot(), "java", "-jar", POSTCOPY, "-f", "c.tif", "-o", "copy.tif", "-u", url));
		assertArrayEquals(Files.readAllBytes(tif.toPath()), Files.readAllBytes(received("copy.tif").toPath()));
		// Leaving out -o gives 255 and the usage text.
		assertEquals(255, run(tmp.getRoot(), "java", "-jar", POSTCOPY, "-f", "c.tif", "-u", url));
		assertTrue(out, out.contains("Usage"));
	}

	@Test
	public void testPostsItsNineteenTiffs() throws Exception {
		File tif = image("c.tif", 30, 1);
		for (int i = 1; i <= 19; i++)
			Files.copy(tif.toPath(), new File(tmp.getRoot(), "C:\\TEMPScan\\TempImage\\20110607014111828\\20110607014111828010" + i + ".tif").toPath());
		// postCopy.jar is placed in the child's working directory.
		Files.copy(new File(POSTCOPY).toPath(), new File(tmp.getRoot(), "postCopy.jar").toPath());
		assertEquals(0, run(tmp.getRoot(), "java", "-DurlToPost=" + url + "?fld=1&lang=hrv", "-cp", JPG2PDF, "rs.mega.jpg2pdf.Test"));
		for (int i = 1; i <= 19; i++)
			assertArrayEquals(Files.readAllBytes(tif.toPath()), Files.readAllBytes(received(i + ".tif").toPath()));
	}

	@Test
	public void fileUtilsListsTheFolderOldestLast() throws Exception {
		tmp.newFile("new").setLastModified(2000000);
		tmp.newFile("old").setLastModified(1000000);
		assertEquals(0, run(tmp.getRoot(), "java", "-cp", JPG2PDF, "rs.mega.jpg2pdf.FileUtils"));
		// After the repeated comparison lines are removed, the output must end with the separator,
		// then old before new.
		assertTrue(out, out.replace("UPoredjuje!!!\n", "").endsWith("*********************************\nSortira\nold\nnew\n"));
	}
}
