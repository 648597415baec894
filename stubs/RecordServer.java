/*
 * Stand-in for the cloud storage hosts that serve call recordings (Tencent and Ali),
 * which cannot be reached from here. Not part of the library.
 *
 * GET /<any path>/<name>?<query> answers the file <folder>/<name>, read on every request:
 * its bytes, Content-Type, Content-Length and "Content-Disposition: attachment;filename=<name>",
 * which the Ali branch of HttpClientUtil reads. 404 when there is no such file.
 *
 * Start: java stubs/RecordServer.java <folder> <port>
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class RecordServer {

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("RecordServer: " + args[0] + " on http://localhost:" + server.getAddress().getPort() + "/");
  }

  public static HttpServer start(File folder, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Only the last path segment picks the file. The earlier segments and the query are ignored,
      // unlike real object storage, which looks up the whole key.
      String name = path.substring(path.lastIndexOf('/') + 1);
      File file = new File(folder, name);
      if (!file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file.toPath());
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Content-Disposition", "attachment;filename=" + name);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return server;
  }
}
