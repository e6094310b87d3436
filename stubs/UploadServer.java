// Stand-in for the receiving upload server (the ocruj.cfm page that the -u uploads and postCopy.jar
// post to). It takes a multipart/form-data POST on any path, saves the file part under its
// filename in FOLDER and answers with a line naming the file and its size.
// Start: java stubs/UploadServer.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class UploadServer {
	public static void main(String[] args) throws Exception {
		Path folder = Files.createDirectories(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = exchange.getRequestBody().readAllBytes();
			String answer;
			int code = 200;
			int b = type.indexOf("boundary=");
			// ISO-8859-1 keeps one char per byte, so indexes in text are indexes in body
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = b < 0 ? null : "--" + type.substring(b + 9).replace("\"", "");
			int head = b < 0 ? -1 : text.indexOf(boundary);
			int start = head < 0 ? -1 : text.indexOf("\r\n\r\n", head);
			int name = head < 0 ? -1 : text.indexOf("filename=\"", head);
			if (start < 0 || name < 0 || name > start) {
				code = 400;
				answer = "no file part in the request";
			} else {
				String fileName = Paths.get(text.substring(name + 10, text.indexOf('"', name + 10))).getFileName().toString();
				int end = text.indexOf("\r\n" + boundary, start + 4);
				byte[] data = Arrays.copyOfRange(body, start + 4, end < 0 ? body.length : end);
				Files.write(folder.resolve(fileName), data);
				answer = "Received " + fileName + " " + data.length + " bytes";
			}
			System.out.println(exchange.getRequestURI() + ": " + answer);
			byte[] out = (answer + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.out.println("UploadServer on port " + args[0] + ", saving to " + folder.toAbsolutePath());
	}
}
