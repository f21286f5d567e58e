// Stand-in for the log server: listens on 127.0.0.1 at the port given as its argument, prints each
// request's method, path, Authorization header and body, and answers 200.
// Run it on its own: java stubs/LogReceiver.java 8080
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LogReceiver
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange ->
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
					+ "\nAuthorization: " + exchange.getRequestHeaders().getFirst("Authorization") + "\n" + body + "\n");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("LogReceiver listening on http://127.0.0.1:" + args[0]);
	}
}
