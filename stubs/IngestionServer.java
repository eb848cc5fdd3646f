// Stand-in for the ingestion API server, for trying the client and its tests on this machine.
// It serves only what the client calls: job creation and audit data upload, behind HTTP Basic
// (user admin, password admin), over http or, given a keystore, https.
//
// Start: java stubs/IngestionServer.java <port> <folder> [<keystore> <keystore-password>]

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class IngestionServer 
{

	private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern FILE_PART = Pattern.compile(";\\s*name=\"file\"");

	private static final AtomicInteger lastJob = new AtomicInteger();
	private static File folder;

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2 && args.length != 4)
		{
			System.out.println("Usage: java stubs/IngestionServer.java <port> <folder> [<keystore> <keystore-password>]");
			System.exit(4);
		} // end if
		
		folder = new File(args[1]);
		folder.mkdirs();
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
		HttpServer server;
		if (args.length == 4)
		{
			KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
			FileInputStream fis = new FileInputStream(args[2]);
			keys.load(fis, args[3].toCharArray());
			fis.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, args[3].toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		else
		{
			server = HttpServer.create(address, 0);
		} // end if
		
		server.createContext("/", IngestionServer::handle).setAuthenticator(new BasicAuthenticator("ingestion") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return user.equals("admin") && password.equals("admin");
			}
		});
		server.start();
		System.out.println("Ingestion stand-in listening on " + (args.length == 4 ? "https" : "http") + "://localhost:" + args[0] + "/, storing uploads in " + folder.getAbsolutePath());
	} // end main

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		int code = 404;
		String answer = "{\"message\":\"Not found\"}";
		
		if (exchange.getRequestMethod().equals("POST") && path.endsWith("/ingestion"))
		{
			String json = new String(body, StandardCharsets.UTF_8).trim();
			code = 400;
			answer = "{\"message\":\"Job submission must be a JSON object\"}";
			if (json.startsWith("{") && json.endsWith("}"))
			{
				Matcher name = NAME.matcher(json);
				code = 200;
				answer = "{\"job\":\"" + lastJob.incrementAndGet() + "\",\"status\":0,\"message\":\"Job created\",\"name\":"
						+ (name.find() ? name.group(1) : "null") + "}";
			} // end if
		}
		else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/upload/audit-data"))
		{
			String stored = storeFilePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			code = 400;
			answer = "{\"message\":\"No file part in the request\"}";
			if (stored != null)
			{
				code = 200;
				answer = "{\"message\":\"Stored " + stored + "\"}";
			} // end if
		} // end if
		
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
		System.out.println(exchange.getRequestMethod() + " " + path + " -> " + code);
	} // end handle

	/**
	 * Saves the multipart part named "file" in the folder under its filename.
	 * @return the stored file name, or null when the request has no such part.
	 */
	private static String storeFilePart(String contentType, byte[] body) throws IOException
	{
		Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
		if (!boundary.find())
		{
			return(null);
		} // end if
		
		// ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
		String data = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary.group(1);
		int start = data.indexOf(delimiter);
		while (start >= 0)
		{
			int headersEnd = data.indexOf("\r\n\r\n", start);
			int next = data.indexOf("\r\n" + delimiter, start + delimiter.length());
			if (headersEnd < 0 || next < 0 || headersEnd > next)
			{
				return(null);
			} // end if
			
			String headers = data.substring(start, headersEnd);
			Matcher filename = FILENAME.matcher(headers);
			if (FILE_PART.matcher(headers).find() && filename.find() && filename.group(1).length() > 0)
			{
				String name = new File(filename.group(1)).getName();
				FileOutputStream fos = new FileOutputStream(new File(folder, name));
				fos.write(body, headersEnd + 4, next - headersEnd - 4);
				fos.close();
				return(name);
			} // end if
			start = next + 2;
		} // end while
		return(null);
	} // end storeFilePart

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0)
		{
			buffer.write(chunk, 0, n);
		} // end while
		return(buffer.toByteArray());
	} // end readAll

} // end class
