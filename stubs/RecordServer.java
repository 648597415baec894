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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;

public class RecordServer {

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
    System.out.println("RecordServer: " + args[0] + " on http://localhost:" + server.getLocalPort() + "/");
    serve(server, new File(args[0]));
  }

  public static void serve(ServerSocket server, File folder) {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        answer(socket, folder);
      } catch (IOException e) {
        System.err.println("RecordServer: " + e.getMessage());
      }
    }
  }

  private static void answer(Socket socket, File folder) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
    String request = in.readLine();
    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
    }
    String path = request != null && request.startsWith("GET ") ? request.split(" ")[1].split("\\?")[0] : "";
    String name = path.substring(path.lastIndexOf('/') + 1);
    File file = new File(folder, name);
    OutputStream out = socket.getOutputStream();
    if (!file.isFile()) {
      out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
      return;
    }
    byte[] body = Files.readAllBytes(file.toPath());
    String type = URLConnection.guessContentTypeFromName(name);
    String head = "HTTP/1.1 200 OK\r\n"
        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n"
        + "Content-Disposition: attachment;filename=" + name + "\r\n"
        + "Content-Length: " + body.length + "\r\n"
        + "Connection: close\r\n\r\n";
    out.write(head.getBytes("ISO-8859-1"));
    out.write(body);
  }
}
