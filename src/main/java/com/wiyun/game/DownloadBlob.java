/*
 * Fetches one URL on a background thread while showing progress and a cancel button. The body is
 * handed to registered receivers in a broadcast, either as a byte array or as the path of a file
 * in the cache directory. onCreate reads the URL, message and use_tmp_file flag and binds the
 * views. onPostCreate starts a daemon thread that builds an HTTP/1.0 client with 10-second
 * timeouts and an optional proxy, sends a GET, sizes the progress bar from Content-Length and
 * streams the body through writeBlob. The cancelled and destroyed flags stop the copy between
 * chunks; failures end in a toast and finish.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.net.ProxyConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadBlob extends Activity implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView messageText;
    private String blobUrl;
    /**
     * Chooses the destination: true writes to a fixed cache file, false collects the bytes in
     * memory for the broadcast.
     */
    private boolean useTmpFile;
    private boolean cancelled;
    /**
     * Set when the response has no Content-Length; the bar then spins and no per-chunk progress is
     * posted.
     */
    private boolean indeterminate;
    private int totalSize;
    private int downloadedSize;
    private String message;
    private boolean destroyed;

    private void readIntentExtras() {
        Intent i = getIntent();
        blobUrl = i.getStringExtra("blob_url");
        message = i.getStringExtra("message");
        useTmpFile = i.getBooleanExtra("use_tmp_file", false);
    }

    /**
     * Writes each chunk to whichever of the memory stream and the file is non-null. As c starts at
     * 0, the first pass only performs the first read. It returns true at end of stream. Cancel or
     * destroy returns false at once, leaving any partial file in place. Exceptions are caught and
     * return false.
     */
    private boolean writeBlob(HttpResponse response, ByteArrayOutputStream outputStream, File file) throws IOException {
        byte[] buffer = new byte[4096];
        FileOutputStream stream = null;

        boolean status = false;
        HttpEntity entity = response.getEntity();
        InputStream contentStream = entity.getContent();
        if (contentStream == null) {
            return false;
        } else {
            try {
                if (file != null) {
                    if (file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    stream = new FileOutputStream(file);
                }
                int c = 0;
                while ((c != -1)) {
                    if (outputStream != null) outputStream.write(buffer, 0, c);
                    if (stream != null) stream.write(buffer, 0, c);
                    if ((destroyed) || (cancelled)) {
                        return false;
                    } else {
                        if (!indeterminate) {
                            downloadedSize += c;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    messageText.setText(String.format("%s%d%%", message,
                                            (totalSize == 0 ? 0 : downloadedSize * 100L / totalSize)));
                                    progressBar.setProgress(downloadedSize);
                                }
                            });
                        }
                        c = contentStream.read(buffer);
                    }
                }
                status = true;
            } catch (Exception e) {
                status = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return status;
    }

    private void bindViews() {
        progressBar = ((ProgressBar) findViewById(Res.getViewId("wy_pb_download")));
        messageText = ((TextView) findViewById(Res.getViewId("wy_tv_progress_hint")));
        messageText.setText(message);
        Button btn = ((Button) findViewById(Res.getViewId("wy_b_cancel")));
        btn.setOnClickListener(this);
    }

    /**
     * The toast text depends on cancelled, so a user cancel reads differently from a network or
     * server failure.
     */
    private void reportFailure() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DownloadBlob.this, Res.getString(cancelled ? "wy_toast_cancelled_download_blob" : "wy_toast_failed_to_download_blob"), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * A fresh client per download: HTTP/1.0, UTF-8 content charset, no Expect: 100-continue, and
     * 10000 ms connect and read timeouts. A proxy is set as the default route only when the
     * connection isn't direct, the proxy is enabled and a host is available.
     */
    private DefaultHttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);

        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        if (!ProxyConfig.isDirectConnection() && ProxyConfig.isProxyEnabled()) {
            HttpHost host = ProxyConfig.getProxyHost();
            if (host != null) {
                httpClient.getParams().setParameter("http.route.default-proxy", host);
            }
        }

        return httpClient;
    }

    /**
     * Sets cancelled before finishing, so both the worker's chunk check and reportFailure's
     * message choice see it.
     */
    public void onClick(View v) {
        int id = v.getId();

        if (id == Res.getViewId("wy_b_cancel")) {
            cancelled = true;
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_download_blob"));

        readIntentExtras();
        bindViews();
    }

    protected void onDestroy() {
        // Lets the worker stop copying when the screen goes away by any route other than the
        // cancel button.
        destroyed = true;

        super.onDestroy();
    }

    
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Thread t = new Thread() {
            public void run() {
                DefaultHttpClient httpClient = createHttpClient();
                try {
                    // The URL is passed through UiHelper.prepareUrl before the request is built.
                    HttpGet get = new HttpGet(UiHelper.prepareUrl(blobUrl));
                    HttpResponse response = httpClient.execute(get);
                    int code = response.getStatusLine().getStatusCode();
                    // Any status below 300 is treated as success. Other codes go straight to
                    // reportFailure without reading the body.
                    if (code < 300) {
                        Header h = response.getFirstHeader("Content-Length");
                        if (h == null) {
                            indeterminate = true;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setIndeterminate(true);
                                }
                            });
                        } else {
                            totalSize = UiHelper.parseInt(h.getValue());
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressBar.setMax(totalSize);
                                }
                            });
                        }

                        // Exactly one of baos and tmp is non-null, which decides whether the
                        // broadcast carries "blob" or "tmp_path".
                        ByteArrayOutputStream baos = useTmpFile ? null : new ByteArrayOutputStream();
                        // The cache file name is fixed, so each file-backed download overwrites
                        // the previous one.
                        File tmp = useTmpFile ? new File(getCacheDir(), "wy_tmp_blob") : null;
                        if (writeBlob(response, baos, tmp)) {
                            Intent i = new Intent("com.wiyun.game.BLOB_DOWNLOADED");
                            if (baos != null) {
                                byte[] data = baos.toByteArray();
                                i.putExtra("blob", data);
                            }
                            if (tmp != null) {
                                i.putExtra("tmp_path", tmp.getAbsolutePath());
                            }

                            // Only receivers registered at runtime get this broadcast; receivers
                            // declared in a manifest do not.
                            i.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            sendBroadcast(i);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            reportFailure();
                        }
                    } else {
                        reportFailure();
                    }

                } catch (Exception e) {
                    reportFailure();
                } finally {
                    // Runs on success, failure and exception alike, so the client's connections
                    // are always released.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        t.setDaemon(true);
        t.setName("Blob Download Thread");
        t.setPriority(Thread.MIN_PRIORITY);

        t.start();
    }
}
