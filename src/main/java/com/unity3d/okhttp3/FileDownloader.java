/*
 * Downloads a list of files one after another over HTTP with a shared OkHttp client, writing each
 * response body to its target path. Start resets the cursor and calls DownloadOne, which takes the
 * entry at index, advances index and enqueues an asynchronous request. Every callback, success or
 * failure, ends by calling DownloadOne again, so only one request is in flight and the chain runs
 * on OkHttp's callback threads. OnErr rewinds index for retries, and finish turns true once the
 * cursor passes the end of the list.
 */
package com.unity3d.okhttp3;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloader {
    /**
     * One client serves every instance; connect, read or write may each wait up to 30 seconds
     * before the call fails into onFailure.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    List<FileInfo> list;

    /**
     * Holds index as it stands after DownloadOne advanced it, so entries are 1-based: a success on
     * list[0] adds 1. It is written from callback threads, and getDownloadedFiles returns this
     * live list.
     */
    private List<Integer> downloadedFiles = new CopyOnWriteArrayList<>();

    /**
     * Points at the next entry to start; while a request runs it is already one past the entry
     * being fetched.
     */
    public int index = 0;
    /**
     * Becomes true once every entry has either downloaded or used up its retries, so it does not
     * mean all files succeeded.
     */
    public boolean finish = false;


    public void downloadFile(String fileUrl, String outputFilePath) {

        // 创建请求
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        // 异步请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                Log.e("", "[Download] onFailure:" + index);
                OnErr();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-2xx status counts as a failed attempt and takes the same retry path as a
                // network error.
                if (!response.isSuccessful()) {
                    Log.e("", "[Download] onResponse Failure:" + index);
                    OnErr();
                    Log.e("", "[Download]!response.isSuccessful(), code " + response);
                    response.close();
                    return;
                }

                FileOutputStream fos = null;

                try {
                    InputStream is = response.body().byteStream();
                    // 获取文件路径
                    int n = outputFilePath.lastIndexOf("/");


                    // A path with no '/' makes n -1, so substring throws and the attempt falls
                    // into the catch block.
                    Path p = Paths.get(outputFilePath.substring(0, n));
                    if (!Files.exists(p)) {
                        Files.createDirectories(p);
                    }


                    File file = new File(outputFilePath);

                    // 检查文件是否已存在
                    if (file.exists()) {
                        Log.d("", "[Download]文件已存在: " + outputFilePath);
                        if (!file.canWrite()) {
                            Log.d("", "[Download]文件是只读的: " + outputFilePath);
                        }
                    }

                    // Opening the stream truncates any existing file, so a leftover file is
                    // overwritten, not appended to.
                    fos = new FileOutputStream(outputFilePath);


                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                    is.close();


                    Log.d("", "[Download] completed to: " + outputFilePath);
                    Log.d("", "[Download] Adding index to downloadedFiles: " + index);

                    downloadedFiles.add(index);

                    Log.d("", "[Download] Current downloadedFiles size: " + downloadedFiles.size());

                    // Resetting the count gives the next entry its own full set of attempts.
                    failures = 0;
                    DownloadOne();
                } catch (Exception e) {
                    response.close();
                    Log.e("", "[Download] try catch:" + e);
                    Log.e("", "[Download] try catch Failure:" + index);
                    // 下载失败

                    if (fos != null) {
                        fos.flush();
                        fos.close();

                        // A partly written file is deleted so a failed attempt leaves no truncated
                        // output behind.
                        File file = new File(outputFilePath);

                        // 检查文件是否已存在
                        if (file.exists()) {
                            Log.d("", "[Download]文件已存在: " + outputFilePath);
                            if (!file.canWrite()) {
                                Log.e("","[Download]意外，文件是只读的: " + outputFilePath);
                            }
                            Log.d("", "[Download]文件已存在，删除成功: " + file.delete());
                        }
                    }
                    OnErr();

                }
            }
        });
    }

    public void Start(List<FileInfo> list) {
        this.list = list;
        index = 0;
        finish = false;
        DownloadOne();
    }

    private static final int MAX_RETRY_COUNT = 3;
    private int failures = 0;

    void OnErr() {
        // A file is tried MAX_RETRY_COUNT times; then it is skipped, so the list still finishes.
        if (++failures < MAX_RETRY_COUNT) {
            // Example: entry 0 fails, index goes from 1 back to 0 and the entry is fetched again;
            // on its third failure failures resets, index stays 1 and the chain moves on.
            index--;
        } else {
            failures = 0;
        }
        DownloadOne();
    }

    void DownloadOne() {
        // An empty list ends here straight from Start; list must already be set by Start or this
        // throws.
        if (index >= list.size()) {
            Log.d("", "[Download] all finish");
            Log.d("", "[Download] Total downloaded files: " + downloadedFiles.size());
            finish = true;
            return;
        }
        FileInfo info = list.get(index);

        Log.d("", "[Download] begin : " + info.filePath);
        index++;

        downloadFile(info.url, info.filePath);
    }

    public List<Integer> getDownloadedFiles() {
        Log.d("", "[Download] Getting downloaded files, size: " + downloadedFiles.size());
        for (Integer fileIndex : downloadedFiles) {
            Log.d("", "[Download] Downloaded file index: " + fileIndex);
        }
        return downloadedFiles;
    }


}
