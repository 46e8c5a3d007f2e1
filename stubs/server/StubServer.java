// Stands in for the resources host (resources-host.example: eTeacher/slist.txt, eTeacher/offer.txt,
// eTeacher/<CourseID>.zip) and the key server (keys.example/KluczeMobile/index.php, always "nokey").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1:443 with the key pair the build makes in target/stub/keystore.p12.
 * Files come from the given folder; a missing eTeacher/N.zip is made from the folder eTeacher/N/,
 * its entries relative to that folder. Run: java stubs/server/StubServer.java stubs/resources-host
 */
public class StubServer {
	public static final String KEYSTORE = "target/stub/keystore.p12";
	public static final char[] PASSWORD = "changeit".toCharArray();

	public static HttpsServer start(Path folder) throws Exception {
		Path root = folder.toAbsolutePath().normalize();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		// The first TLS provider: Conscrypt in a Robolectric test JVM (where SunJSSE fails to start
		// beside it), SunJSSE when run on its own.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/KluczeMobile/index.php",
				exchange -> send(exchange, 200, "nokey\n".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/", exchange -> serveFile(exchange, root));
		server.start();
		return server;
	}

	private static void serveFile(HttpExchange exchange, Path folder) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		String name = file.getFileName() == null ? "" : file.getFileName().toString();
		Path unpacked = file.resolveSibling(name.replaceFirst("\\.zip$", ""));
		if (!file.startsWith(folder)) {
			send(exchange, 404, new byte[0]);
		} else if (Files.isRegularFile(file)) {
			send(exchange, 200, Files.readAllBytes(file));
		} else if (name.endsWith(".zip") && Files.isDirectory(unpacked)) {
			send(exchange, 200, zip(unpacked));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static byte[] zip(Path dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path f : files) {
				zip.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		start(Path.of(args.length > 0 ? args[0] : "stubs/resources-host"));
		System.out.println("Stand-in serving on https://127.0.0.1:443 (resources-host.example, keys.example)");
	}
}
