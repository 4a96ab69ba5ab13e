/*
 * Stand-in for the game's update server, which is not rebuilt: it listens on a port of localhost,
 * answers the update check (any request to /update) with the version and the download link that it
 * was started with, and serves the update file at that link with its Content-Length. Started without
 * a file, it answers with no link.
 *
 * Start: java stubs/updateserver/UpdateServer.java PORT VERSION [FILE]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer
{
  // Port 0 takes a free port: getAddress().getPort() of the server tells which.
  public static HttpServer start(int port, String version, File file) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    String link = file == null ? "" : "http://localhost:" + server.getAddress().getPort() + "/download/" + file.getName();
    byte[] answer = ("[VERSION_AVAILABLE]=" + version + "[DOWNLOAD_URL]" + link).getBytes(StandardCharsets.UTF_8);
    server.createContext("/update", exchange -> reply(exchange, answer));
    if (file != null)
      server.createContext("/download/", exchange -> reply(exchange, Files.readAllBytes(file.toPath())));
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, byte[] body) throws IOException
  {
    exchange.getRequestBody().readAllBytes();
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? new File(args[2]) : null);
    System.out.println("update server on http://localhost:" + server.getAddress().getPort() + "/update");
  }
}
