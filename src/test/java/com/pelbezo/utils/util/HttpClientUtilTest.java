/*
 * Tests HttpClientUtil against two loopback servers started once for the whole class. One is an
 * echo server that returns the request body, with status 500 for the path /fail and 200 otherwise,
 * and counts every request. The other is a RecordServer that serves files from a temporary folder.
 * Recordings of random bytes are written to that folder, fetched through main and
 * getPhoneRecordHttpClient, and their copies under the fixed /www/ftp/data/phoneRecord folders are
 * compared and then deleted.
 */
package com.pelbezo.utils.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.RecordServer;

class HttpClientUtilTest {

  @TempDir
  static Path records;

  private static HttpServer echo;
  private static HttpServer recordServer;
  /**
   * The count is shared by every test in the class, so a test compares it before and after a step
   * rather than against a fixed number.
   */
  private static final AtomicInteger requests = new AtomicInteger();
  private final HttpClientUtil util = new HttpClientUtil();

  @BeforeAll
  static void startServers() throws IOException {
    // Port 0 takes a free port, and echoUrl reads the port that was actually bound.
    echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    echo.createContext("/", exchange -> {
      requests.incrementAndGet();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = exchange.getRequestBody();
      // The whole body is buffered first so that its exact length can be sent in the headers.
      for (int b = in.read(); b != -1; b = in.read()) {
        body.write(b);
      }
      // Only the path decides the status, and any query is ignored.
      exchange.sendResponseHeaders("/fail".equals(exchange.getRequestURI().getPath()) ? 500 : 200, body.size());
      body.writeTo(exchange.getResponseBody());
      exchange.close();
    });
    echo.start();
    recordServer = RecordServer.start(records.toFile(), 0);
  }

  @AfterAll
  static void stopServers() throws IOException {
    echo.stop(0);
    recordServer.stop(0);
  }

  private static String echoUrl(String path) {
    // The record server is reached as localhost, so localhost must resolve to the loopback address
    // it is bound to.
    return "http://127.0.0.1:" + echo.getAddress().getPort() + path;
  }

  private static String recordUrl(String path) {
    return "http://localhost:" + recordServer.getAddress().getPort() + path;
  }

  private static byte[] record(String name) throws IOException {
    // The buffer holds 307200 random bytes, so a byte-for-byte match shows the whole download was
    // copied unchanged.
    byte[] bytes = new byte[300 * 1024];
    new Random().nextBytes(bytes);
    Files.write(records.resolve(name), bytes);
    return bytes;
  }

  @Test
  void postParamJsonStringAnswersTheBodyOnlyOn200() {
    String json = "{\"name\":\"张三\",\"age\":30}";
    assertEquals(json, util.postParamJsonString(echoUrl("/echo"), json));
    assertNull(util.postParamJsonString(echoUrl("/fail"), json));
    // If the count is unchanged after the next two calls, then a blank URL or a blank body
    // returned null without any request being sent.
    int sent = requests.get();
    assertNull(util.postParamJsonString("", json));
    assertNull(util.postParamJsonString(echoUrl("/echo"), ""));
    assertEquals(sent, requests.get());
  }

  @Test
  void postParamMapSendsAUtf8Form() {
    Map<String, String> params = new LinkedHashMap<String, String>();
    params.put("name", "张三");
    params.put("city", "a b&c");
    // LinkedHashMap keeps the field order. The characters 张 and 三 encode to the UTF-8 bytes E5 BC
    // A0 and E4 B8 89, the space becomes + and the & becomes %26.
    assertEquals("name=%E5%BC%A0%E4%B8%89&city=a+b%26c", util.postParamMap(echoUrl("/echo"), params));
    assertNull(util.postParamMap("", params));
  }

  @Test
  void mainSavesATencentRecordingNamedFromTheUrl() throws Exception {
    // A nanoTime name keeps runs apart in the fixed folder outside the temporary directory.
    String name = "rec" + System.nanoTime() + ".wav";
    byte[] bytes = record(name);
    String url = recordUrl("/sp-bucket/" + name + "?X-Amz-Date=20181020T035025Z&X-Amz-Expires=259200");
    File saved = new File("/www/ftp/data/phoneRecord/tencent/" + name);
    try {
      HttpClientUtil.main(new String[] {url});
      assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
      // Passing false takes the Tencent branch, whose result is the public prefix joined to the
      // name from the URL path, without the query.
      assertEquals("https://s.records.example/d/phoneRecord/tencent/" + name, util.getPhoneRecordHttpClient(url, false));
    } finally {
      saved.delete();
    }
    // RecordServer answers 404 for a missing file, and that gives null.
    assertNull(util.getPhoneRecordHttpClient(recordUrl("/sp-bucket/missing.wav?X-Amz-Date=20181020T035025Z"), false));
  }

  @Test
  void aliRecordingIsNamedFromContentDisposition() throws IOException {
    String name = "ali" + System.nanoTime() + ".mp3";
    byte[] bytes = record(name);
    File saved = new File("/www/ftp/data/phoneRecord/ali/" + name);
    try {
      // Passing true takes the Ali branch, which names the file from the Content-Disposition
      // filename that RecordServer sends.
      assertEquals("https://s.records.example/d/phoneRecord/ali/" + name,
          util.getPhoneRecordHttpClient(recordUrl("/record/2018/" + name + "?Expires=1540000000"), true));
      assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    } finally {
      saved.delete();
    }
  }
}
