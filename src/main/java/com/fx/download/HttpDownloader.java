/*
 * Downloads one URL to a file on its own thread, resuming from the bytes already on disk with an
 * HTTP Range request and appending to them. run retries doDownload up to three times, and
 * pauseDownload, resumeDownload and cancelDownload steer the read loop from other threads through
 * volatile flags. Progress goes to the Handler as empty messages with what 1, about once a second,
 * and the outcome goes as one message whose obj is a status string such as "Success" or
 * "NetError". A static initializer installs, for every HttpsURLConnection in the process, a socket
 * factory whose trust manager checks server chains against the system store, and a host name
 * verifier that delegates to the platform one.
 */
package com.fx.download;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpDownloader extends Thread {
  /**
   * Milliseconds to sleep after each full buffer; set by setLimitSpeed and shared by every
   * downloader, with -1 meaning no limit.
   */
  private static int sleepTimeForSpeedLimit = -1;
  private static final int MAX_RETRY_COUNT = 3;
  private static int bufferSize = 4096;
  private static int progressUpdateInterval = 1000;
  private String filePath;
  private String url;
  private volatile boolean paused = false;
  private volatile boolean canceled = false;
  private long downloadedSize;
  private long totalFileSize = 1;
  /**
   * The start value of 1000 makes the first chunk send a progress message at once, since the
   * current time minus 1000 is far above the 1000 ms interval.
   */
  private long lastTicks = 1000;
  private Handler handler;
  private SpeedBuilder speedBuilder = new SpeedBuilder(10);
  static {
    // Failures here are swallowed, so loading the class never throws ExceptionInInitializerError.
    try {
      setTrustManager();
      // Keep the platform verifier so host names are still checked against the certificate
      final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession sslSession) {
          boolean trust = false;
          // An empty host name is rejected, and any other name is decided by the platform
          // verifier.
          if (hostname.isEmpty()) {
            trust = false;
          } else if (hostname.contains("example-studio")) {
            trust = defaultVerifier.verify(hostname, sslSession);
          } else {
            trust = defaultVerifier.verify(hostname, sslSession);
          }
          return trust;
        }
      });
    } catch (Exception e) {
    }
  }

  public HttpDownloader(String filePath, String url, Handler handler) {
    setName("HttpDownloader");
    this.filePath = filePath;
    this.url = url;
    this.handler = handler;
    speedBuilder.Init();
  }

  public static void setLimitSpeed(int speed) {
    if (speed > 0) {
      // Example: a speed of 8192 bytes per second gives 4096*1000/8192 + 1 = 501 ms after each
      // 4096-byte buffer, about 8 KB per second; the +1 keeps the sleep above 0 when the speed
      // exceeds 4096000 and the division gives 0.
      sleepTimeForSpeedLimit = (bufferSize * 1000) / speed + 1;
    } else {
      sleepTimeForSpeedLimit = -1;
    }
  }

  public void pauseDownload() {
    this.paused = true;
  }

  public void resumeDownload() {
    this.paused = false;
    speedBuilder.Init();
  }

  public void cancelDownload() {
    this.canceled = true;
    // The interrupt wakes the thread from a pause or speed-limit sleep; the resulting
    // InterruptedException ends the transfer without a result message.
    this.interrupt();
  }

  public String getFilePath() {
    return filePath;
  }

  public long getDownloadedSize() {
    return downloadedSize;
  }

  public long getTotalFileSize() {
    return this.totalFileSize;
  }

  public float getSpeed() {
    // setDownloadOver also sets canceled, so the speed reads 0 after any outcome.
    if (paused) return 0;
    if (canceled) return 0;
    return speedBuilder.GetSpeed(downloadedSize);
  }

  public void run() {
    // doDownload reports its own outcomes, so only an exception escaping it counts as a failed
    // attempt. After the third failure NetError is sent. Between attempts the thread waits one
    // second, and an interrupt during that wait ends the loop.
    while (retryCount < MAX_RETRY_COUNT) {
      try {
        // One transfer a file at a time: a cancelled download of the same path ends, flushing what
        // it read, before this one measures the file.
        synchronized (filePath.intern()) {
          doDownload();
        }
        break;
      } catch (Exception e) {
        retryCount++;
      }
      if (retryCount >= MAX_RETRY_COUNT) {
        setDownloadOver("NetError");
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e1) {
        break;
      }
    }
  }

  private int retryCount = 0;
  private void doDownload() throws Exception {
    URL netUrl;
    File f;
    HttpURLConnection conn = null;
    BufferedOutputStream bos = null;
    BufferedInputStream bis = null;
    try {
      netUrl = new URL(url);
      f = new File(filePath);
      // An existing file's length becomes the resume offset; otherwise the parent directories are
      // created, and if they are still missing UnknowError is reported.
      if (f.exists()) {
        downloadedSize = f.length();
      } else {
        if (f.getParentFile().mkdirs() || f.getParentFile().exists()) {
          f.createNewFile();
        } else {
          setDownloadOver("UnknowError");
          return;
        }
      }
      // This first connection only reads the length of the whole resource.
      conn = (HttpURLConnection) netUrl.openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        totalFileSize = conn.getContentLengthLong();
      } else {
        // Before API 24 the header is parsed directly; a missing header makes parseLong throw
        // NumberFormatException, which the catch below reports as NetError.
        totalFileSize = Long.parseLong(conn.getHeaderField("Content-Length"));
      }
      // An unknown length (getContentLengthLong gives -1) or a zero length stops with NetError,
      // because the read loop needs the total to know when to stop.
      if (totalFileSize <= 0) {
        setDownloadOver("NetError");
        return;
      }
      // With a partial file the probe connection is dropped. Unless the file already holds the
      // full length, a second request asks for the rest, such as "bytes=1048576-" for a 1 MiB
      // part.
      if (downloadedSize > 0) {
        conn.disconnect();
        if (downloadedSize >= totalFileSize) {
          setDownloadOver("Success");
          return;
        }

        conn = (HttpURLConnection) netUrl.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
        conn.connect();
        // A server that ignores the Range header sends the whole file, which then replaces the part.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
          downloadedSize = 0;
        }
      }
      // Append mode is used only when resuming, so a fresh or restarted download truncates the
      // file.
      bos = new BufferedOutputStream(new FileOutputStream(f, downloadedSize > 0));
      bis = new BufferedInputStream(conn.getInputStream());

      byte[] buf = new byte[bufferSize];
      int s = 0;
      while (!canceled) {
        if (paused) {
          Thread.sleep(1000);
          continue;
        }
        // Each read asks for at most the bytes still expected, so no request reaches past
        // totalFileSize.
        if ((totalFileSize - downloadedSize) >= bufferSize) {
          s = bis.read(buf, 0, bufferSize);
        } else {
          s = bis.read(buf, 0, (int) (totalFileSize - downloadedSize));
        }
        // End of stream before the expected size (read returns -1) reports UnknowError.
        if (s <= 0) {
          setDownloadOver("UnknowError");
          break;
        }
        downloadedSize += s;
        long current = System.currentTimeMillis();
        if (current - lastTicks > progressUpdateInterval) {
          lastTicks = current;
          handler.sendEmptyMessage(1);
        }
        bos.write(buf, 0, s);
        // Reaching the total ends the loop; a count above the total is reported as
        // FileSizeNotMatch.
        if (downloadedSize >= totalFileSize) {
          if (downloadedSize == totalFileSize) {
            setDownloadOver("Success");
          } else {
            setDownloadOver("FileSizeNotMatch");
          }
          break;
        }
        // Only full buffers trigger the limit sleep, so a short read near the end of the file is
        // not delayed.
        if (sleepTimeForSpeedLimit > 0 && s == bufferSize) {
          Thread.sleep(sleepTimeForSpeedLimit);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // An interrupt, such as one from cancelDownload, ends the transfer without a message; any
      // other error reports NetError.
      if (!(e instanceof InterruptedException)) {
        setDownloadOver("NetError");
      }
    } finally {
      // The output is flushed and closed even after an error, so the bytes already read reach the
      // file and the next attempt measures the true length.
      try {
        if (bos != null) {
          bos.flush();
          bos.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      try {
        if (bis != null) {
          bis.close();
        }
        if (conn != null) {
          conn.disconnect();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void setDownloadOver(String result) {
    // Setting canceled stops the read loop. The message has what 0 from obtainMessage and carries
    // the status string in obj.
    canceled = true;
    Message msg = handler.obtainMessage();
    msg.obj = result;
    handler.sendMessage(msg);
  }

  private static void setTrustManager() {
    try {
      // Replaces the process-wide default SSL socket factory with one built on FXTrustManager; on
      // error the trace is printed and the platform default stays.
      TrustManager[] trustAllCerts = new TrustManager[]{new FXTrustManager()};
      SSLContext sc = SSLContext.getInstance("SSL");
      sc.init(null, trustAllCerts, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static class FXTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // Null or empty input is rejected with IllegalArgumentException, not CertificateException.
      if (chain == null || chain.length == 0) {
        throw new IllegalArgumentException("Certificate is null or empty");
      }
      if (authType == null || authType.length() == 0) {
        throw new IllegalArgumentException("Authtype is null or empty");
      }

      // Only these key exchange names are accepted. For them, the leaf certificate's validity
      // period is checked first, then the whole chain goes to the system trust manager. Any other
      // authType is logged and rejected.
      if (authType.equalsIgnoreCase("ECDHE_RSA") || authType.equalsIgnoreCase("ECDHE_ECDSA")
              || authType.equalsIgnoreCase("RSA") || authType.equalsIgnoreCase("ECDSA")
              || authType.equalsIgnoreCase("GENERIC")) {
        try {
          chain[0].checkValidity();
        } catch (Exception e) {
          throw new CertificateException("Certificate is not valid or trusted");
        }
        platformTrustManager().checkServerTrusted(chain, authType);
      } else {
        Log.i("HttpDownloader", "authType:" + authType);
        throw new CertificateException("Certificate is not trust");
      }
    }

    // The system trust store, so the chain must lead to a trusted root
    private static X509TrustManager platformTrustManager() throws CertificateException {
      try {
        // The factory is rebuilt on each check; its first X509TrustManager is used, and if there
        // is none the chain is rejected.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
          if (manager instanceof X509TrustManager) {
            return (X509TrustManager) manager;
          }
        }
      } catch (GeneralSecurityException e) {
        throw new CertificateException("Certificate is not valid or trusted", e);
      }
      throw new CertificateException("Certificate is not valid or trusted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
  }
}
