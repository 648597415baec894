/*
 * Sends HTTP POST requests and downloads recording files through one connection pool held in
 * static fields, which the first constructor call builds with plain and TLS socket factories. Each
 * request method builds a client over that pool with getConnection. It then either posts a body
 * through postHttpClient and returns the body text of a 200 reply, or streams a GET reply to a
 * local file and returns an address for it. Empty URLs, non-200 replies and I/O failures all end
 * as a null return rather than an exception. Every response is closed in a finally block so its
 * connection goes back to the pool.
 */
package com.pelbezo.utils.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP请求工具类
 */
public class HttpClientUtil {
  
  private static Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

  /**
   * Shared by all instances; stays null until a constructor call succeeds in building it.
   */
  private static PoolingHttpClientConnectionManager poolConnManager = null;

  private static CloseableHttpClient httpClient = null;

  /**
   * Pool limits: at most 200 open connections overall and 20 per route (host and port).
   */
  private static final int maxTotalPool = 200;

  private static final int maxConPerRoute = 20;

  /**
   * Timeouts in milliseconds: 2000 to wait for data on a socket, 3000 to lease a connection from
   * the pool, 1000 to open a new connection.
   */
  private static final int socketTimeout = 2000;

  private static final int connectionRequestTimeout = 3000;

  private static final int connectTimeout = 1000;
  
  /**
   * Download buffer size, 1024*100 = 102400 bytes.
   */
  private static final int cache = 1024*100;

  public HttpClientUtil() {
    // The pool is built once, by whichever instance is created first; later constructors leave the
    // static pool in place.
    if (null == poolConnManager) {
      try {
        SSLContext sslcontext = SSLContexts.createDefault();
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext, hostnameVerifier);
        // Maps the http scheme to plain sockets and https to TLS sockets that use the default
        // trust store and hostname check.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", sslsf).build();
        poolConnManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        poolConnManager.setMaxTotal(maxTotalPool);
        poolConnManager.setDefaultMaxPerRoute(maxConPerRoute);
        SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(socketTimeout).build();
        poolConnManager.setDefaultSocketConfig(socketConfig);
      } catch (Exception e) {
      }
    }
  }

  @SuppressWarnings("deprecation")
  public CloseableHttpClient getConnection() {
    RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connectionRequestTimeout).setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout).build();
    // Builds a new client on every call and stores it in the static field, but all such clients
    // lease from the same pool, so the limits and the open connections are shared.
    httpClient = HttpClients.custom().setConnectionManager(poolConnManager).setDefaultRequestConfig(requestConfig).build();
    if (poolConnManager != null && poolConnManager.getTotalStats() != null) {
      logger.warn("当前httpClient连接池总数: " + poolConnManager.getTotalStats().toString());
    }
    return httpClient;
  }

  /**
   * @Description post方式提交参数，比如json
   */
  public String postParamJsonString(String url, String paramJsonString) {
    String res = null;
    // Both the URL and the body must be non-empty; otherwise nothing is sent and null is returned.
    if (!StringUtils.isEmpty(url) && !StringUtils.isEmpty(paramJsonString)) {
      try {
        logger.warn("\nHttpClient传来的参数是:{}", paramJsonString);
        // The body is sent as UTF-8 bytes, with no content type set on the entity.
        res = postHttpClient(url, new ByteArrayEntity(paramJsonString.getBytes("UTF-8")));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        logger.error("\nHttpClient转码异常，原因为:{}", e.getMessage());
      }
      return res;
    } else {
      logger.warn("\nHttpClient传来的参数是:url={},paramMap={}", url, paramJsonString);
      return null;
    }
  }

  /**
   * @Description post方式以key-value形式提交参数
   */
  public String postParamMap(String url, Map<String, String> paramMap) {
    String res = null;
    if (StringUtils.isEmpty(url)) {
      logger.warn("\nHttpClient传来的参数是:url={}", url);
      return null;
    } else {
      logger.warn("\nHttpClient传来的参数是:{}", paramMap);
    }
    List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
    // A null map still sends a request, with an empty form body.
    if (paramMap != null) {
      Iterator<Entry<String, String>> iterator = paramMap.entrySet().iterator();
      while (iterator.hasNext()) {
        Entry<String, String> entry = iterator.next();
        values.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
      }
    }
    try {
      // Entries are form-url-encoded in UTF-8 in the map's iteration order, e.g. a=1 and b=x y
      // give the body a=1&b=x+y.
      res = postHttpClient(url, new UrlEncodedFormEntity(values, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      logger.error("\nHttpClient转码异常，原因为:{}", e.getMessage());
    }
    return res;
  }

  private String postHttpClient(String url, HttpEntity httpEntity) {
    CloseableHttpClient httpClient = getConnection();
    CloseableHttpResponse response = null;
    HttpPost httpPost = new HttpPost(url);
    try {
      httpPost.setEntity(httpEntity);
      response = httpClient.execute(httpPost);
      // Only status 200 counts as success; any other status gives null, and the body of that reply
      // is not read.
      if (response != null && response.getStatusLine().getStatusCode() == 200) {
        // Decodes the body with the charset from the reply's content type, falling back to UTF-8
        // when none is given.
        String content = EntityUtils.toString(response.getEntity(), "utf-8");
        logger.error("\nHttpClient请求结果:{}", content);
        System.out.println("请求结果是：" + content);
        return content;
      } else {
        logger.error("\nHttpClient请求结果异常代码:{}", response.getStatusLine().getStatusCode());
        return null;
      }
    } catch (IOException e) {
      logger.error("\nHttpClient请求异常，原因为:{}", e.getMessage());
      return null;
    } finally {
      try {
        // Closing the response releases its connection back to the shared pool; it is skipped when
        // execute threw before a response existed.
        if (response != null) {
          response.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        logger.error("\nHttpClient关闭时异常，原因为:{}", e.getMessage());
      }
    }
  }

  /**
   * 根据URL获取网络音频文件，保存到本地
   * @param String url 音频文件的URL
   * @param boolean ali 是否为阿里的音频
   */
  public String getPhoneRecordHttpClient(String url, boolean ali) {
    if(StringUtils.isEmpty(url)) {
      logger.error("\nHttpClient获取文件时传入的url为空");
      return null;
    }
    HttpGet get = new HttpGet(url);
    logger.info("请求的URL是 " + url);
    CloseableHttpClient httpClient = getConnection();
    CloseableHttpResponse response = null;
    try {
      response = httpClient.execute(get);
      if (response != null && response.getStatusLine().getStatusCode() == 200) {
        HttpEntity entity = response.getEntity();
        InputStream input = entity.getContent();
        // 根据实际运行环境设置文件的存储路径
        // 阿里的文件以获取到的文件名保存文件
        File file = null;
        String fileName = null;
        String path = null;
        if(ali) {
          // Takes the name from the header text, e.g. Content-Disposition: attachment;
          // filename=a.wav gives the second ;-piece, then the text after filename=, which is
          // a.wav.
          fileName = response.getFirstHeader("Content-Disposition").toString().split(";")[1].split("filename=")[1];
          path = "ali";
          file = new File("/www/ftp/data/phoneRecord/ali/" + fileName);
        }else {
          // 腾讯的文件以URL路径中的文件名保存文件
          fileName = url.split("/")[4].replace("?", "-").split("-")[0];
          path = "tencent";
          file = new File("/www/ftp/data/phoneRecord/tencent/" + fileName);
        }
        // Creates the ali or tencent folder if it is absent, so the file stream can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream fileout = new FileOutputStream(file)) {
          /**
           * 根据实际运行效果 设置缓冲区大小
           */
          byte[] buffer=new byte[cache];
          int count = 0;
          // Copies the reply in chunks of up to the buffer size until read returns -1 at end of
          // stream; the try-with-resources closes the file even if a read fails.
          while ((count = input.read(buffer)) != -1) {
            fileout.write(buffer, 0, count);
          }
          logger.warn("\nHttpClient获取文件成功，获取到的文件名{}", fileName);
          input.close();
          fileout.flush();
        }
        // The returned address reuses the same folder name and file name, so it points at the copy
        // just written.
        return "https://s.records.example/d/phoneRecord/" + path + "/" + fileName;
      } else { 
        // A non-200 reply writes no file.
        return null;
      }
    } catch (IOException e) {
      logger.error("\nHttpClient请求异常，原因为:{}", e.getMessage());
      return null;
    } finally {
      try {
        if (response != null) {
          response.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        logger.error("\nHttpClient关闭时异常，原因为:{}", e.getMessage());
      }
    }
  }
  public static void main(String[] args) throws Exception {
    // HttpClient请求
    HttpClientUtil httpclient = new HttpClientUtil();
    // Runs one download with the first argument as the URL, or a built-in one when none is given,
    // using the tencent naming rule.
    httpclient.getPhoneRecordHttpClient(args.length > 0 ? args[0] : "https://203.0.113.10/sp-bucket/recording.wav?X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Date=20181020T035025Z&X-Amz-SignedHeaders=host&X-Amz-Expires=259200&X-Amz-Credential=YOUR_ACCESS_KEY_ID%2F20181020%2Fus-east-1%2Fs3%2Faws4_request&X-Amz-Signature=YOUR_SIGNATURE", false);
  }
}
