/*
 * Downloads each requested item id into the app's private files directory on a background thread,
 * while the screen shows byte progress and an item counter. onCreate reads the id and alias arrays
 * from the launching intent and binds the views. onPostCreate then starts a low-priority daemon
 * thread. For each id it queries the game API's /shop/dlc endpoint, follows one 302 redirect and
 * streams the body through writeToFile. The stopped and cancelled flags, set by onDestroy and the
 * cancel button, are polled between buffer reads to abort the copy. Saved paths and their aliases
 * are broadcast together, and the activity finishes when the loop ends.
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

import com.wiyun.game.model.data.AttachmentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DLCDownloader extends Activity implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView hintText;
    /**
     * Paired with aliases by index: after dlcIds[i] is written, aliases[i] is recorded for it, so
     * aliases must be at least as long as dlcIds.
     */
    private String[] dlcIds;
    private String[] aliases;
    /**
     * Set by onDestroy on the UI thread and read by the download thread between chunks, so that
     * closing the screen in any way ends the copy.
     */
    private boolean stopped;
    /**
     * Both counters are reset for each item and shared between the download thread and the UI
     * runnables that draw progress.
     */
    private int totalBytes;
    private int downloadedBytes;
    private boolean cancelled;
    /**
     * When true, the first successfully downloaded alias is used through WiGame.useItem once all
     * items are processed.
     */
    private boolean useFirstItem;

    private void readIntentExtras() {
        Intent i = getIntent();
        dlcIds = i.getStringArrayExtra("dlc_ids");
        aliases = i.getStringArrayExtra("alias_array");
        useFirstItem = i.getBooleanExtra("use", false);
    }

    /**
     * Copies the entity in 4096-byte chunks and returns true only when read reports -1. Because c
     * starts at 0, the first pass writes nothing and just performs the first read. On stop or
     * cancel it closes and deletes the partial file and returns false. Any exception also deletes
     * the file and returns false. A null content stream returns false before any file is created.
     */
    private boolean writeToFile(HttpResponse response, File dstFile) throws IOException {
        byte[] buffer = new byte[4096];
        FileOutputStream stream = null;

        boolean status = false;
        HttpEntity entity = response.getEntity();
        InputStream contentStream = entity.getContent();
        if (contentStream == null) {
            return false;
        } else {
            try {
                stream = new FileOutputStream(dstFile);
                int c = 0;
                while ((c != -1)) {
                    stream.write(buffer, 0, c);
                    if ((stopped) || (cancelled)) {
                        stream.flush();
                        stream.close();
                        stream = null;
                        dstFile.delete();
                        return false;
                    } else {
                        downloadedBytes += c;
                        // Each chunk posts a UI update, so the text and bar trail the worker by
                        // whatever runnables are still queued.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The percent is computed in long so large files don't overflow
                                // int: 30,000,000 bytes times 100 exceeds Integer.MAX_VALUE. For
                                // example, 512 of 2048 bytes gives "512/2048 (25%)". A zero total
                                // shows 0%.
                                String msg = String.format("%d/%d (%d%%)", downloadedBytes, totalBytes,
                                        (totalBytes == 0 ? 0 : downloadedBytes * 100L / totalBytes));
                                statusText.setText(msg);
                                progressBar.setProgress(downloadedBytes);
                            }
                        });
                        c = contentStream.read(buffer);
                    }
                }
                status = true;
            } catch (Exception e) {
                dstFile.delete();
                status = false;
            } finally {
                if (stream != null) {
                    try {
                        stream.flush();
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return status;
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are collapsed before the
     * prefix comparison.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        // The separator is appended so that a sibling such as /data/files2/x does not count as
        // inside /data/files. An id like "../x" resolves to /data/x and is rejected.
        return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    private void bindViews() {
        statusText = ((TextView) findViewById(Res.id.wy_text));
        hintText = ((TextView) findViewById(Res.id.wy_text2));
        progressBar = ((ProgressBar) findViewById(Res.id.wy_progress));

        Button btn = (Button) findViewById(Res.id.wy_button);
        btn.setOnClickListener(this);
    }

    
    /**
     * Called from the worker thread, so the toast and finish are posted to the UI thread.
     */
    private void reportFailure() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DLCDownloader.this, Res.getString("wy_toast_failed_to_download_dlc"), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Sets cancelled before finishing so that the worker, which checks it after every chunk, stops
     * writing and deletes the partial file.
     */
    public void onClick(View v) {
        int id = v.getId();

        if (id == Res.id.wy_button) {
            cancelled = true;
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutResId("wy_activity_dlc_downloader"));

        readIntentExtras();
        bindViews();
    }

    protected void onDestroy() {
        stopped = true;

        super.onDestroy();
    }

    /**
     * The thread starts here, after onCreate has bound the views that its UI runnables touch.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Thread t = new Thread() {
            public void run() {
                boolean failed = false;
                List<String> paths = new ArrayList();
                List<String> downloadedAliases = new ArrayList();

                DefaultHttpClient httpClient = GameApi.createHttpClient();
                try {
                    // A failing item only sets failed. The loop continues with the next id unless
                    // the user cancelled or the screen was destroyed.
                    for (int i = 0; i < dlcIds.length; i++) {
                        try {
                            String dlcId = dlcIds[i];
                            File f = new File(getFilesDir(), dlcId);
                            // An id whose path would land outside getFilesDir() is marked failed
                            // and never requested.
                            if (!isInside(getFilesDir(), f)) {
                                failed = true;
                            } else if (!f.exists()) {
                                if ((!f.getParentFile().exists()) &&
                                        (!f.getParentFile().mkdirs())) {
                                    failed = true;
                                } else {
                                    HttpResponse response = GameApi.execute(httpClient, "/shop/dlc", "GET", new String[]{
                                            "dlc_id", dlcId});
                                    int code = response.getStatusLine().getStatusCode();
                                    // Only one redirect is followed, and its Location value is
                                    // used as given.
                                    if (code == 302) {
                                        Header h = response.getFirstHeader("Location");
                                        HttpGet get = new HttpGet(h.getValue());
                                        response = httpClient.execute(get);
                                        code = response.getStatusLine().getStatusCode();
                                    }
                                    // A status below 300 counts as success; a 302 has already been
                                    // replaced by the redirected response's code.
                                    if (code < 300) {
                                        Header h = response.getFirstHeader("Content-Length");
                                        // The progress bar range comes from Content-Length; with
                                        // none, as in a chunked reply, it is 0.
                                        totalBytes = h == null ? 0 : UiHelper.parseInt(h.getValue());
                                        downloadedBytes = 0;

                                        // The counter is 1-based, so the second of five items
                                        // shows "2/5".
                                        final String countText = String.format("%d/%d", new Object[]{Integer.valueOf(i + 1),
                                                Integer.valueOf(dlcIds.length)});
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setMax(totalBytes);
                                                progressBar.setProgress(0);
                                                hintText.setText(countText);
                                            }
                                        });

                                        if (writeToFile(response, f)) {
                                            paths.add(f.getAbsolutePath());
                                            downloadedAliases.add(aliases[i]);
                                        } else {
                                            failed = true;
                                            if ((cancelled) || (stopped)) {
                                                // Returning here still runs the finally block, which
                                                // reports failure (failed is already true),
                                                // broadcasts any items finished earlier and posts
                                                // finish.
                                                return;
                                            }
                                        }
                                    } else {
                                        failed = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            failed = true;
                        }
                    }
                } finally {
                    // Runs on every exit, including exceptions from the outer loop, so the
                    // connection manager is always shut down.
                    httpClient.getConnectionManager().shutdown();
                    if (failed) {
                        reportFailure();
                    }
                    // Partial success is still broadcast: the paths of completed items go out even
                    // when other items failed.
                    if (!paths.isEmpty()) {
                        final String[] aliasArray = downloadedAliases.toArray(new String[downloadedAliases.size()]);
                        String[] pathArray = paths.toArray(new String[paths.size()]);
                        Intent i = new Intent("com.wiyun.game.ITEM_ATTACHMENTS_GOT");
                        i.putExtra("path_array", pathArray);
                        i.putExtra("alias_array", aliasArray);
                        WiGame.sendBroadcast(i);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (useFirstItem) {
                                    // aliasArray[0] is the first alias that downloaded
                                    // successfully, which is not necessarily aliases[0] when
                                    // earlier items failed or already existed.
                                    String pid = FileCache.getItemId(aliasArray[0]);
                                    if (FileCache.exists(aliasArray[0])) {
                                        WiGame.useItem(pid, aliasArray[0], AttachmentFactory.create(FileCache.getData(aliasArray[0])));
                                    }
                                }
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        };
        // As a daemon thread it does not keep the process alive; minimum priority keeps it behind
        // UI work.
        t.setDaemon(true);
        t.setName("Blob Download Thread");
        t.setPriority(Thread.MIN_PRIORITY);

        t.start();
    }
}
