/*
 * Builds a download list from lines of url and path, starts it at once, and returns the downloader
 * for polling finish and downloaded indexes.
 */
package com.unity3d.okhttp3;

import java.util.ArrayList;
import java.util.List;

public class UnityAdapter {

    public static FileDownloader Create(String data) {
        FileDownloader loader = new FileDownloader();
        String[] lines = data.split("\n");
        List<FileInfo> list = new ArrayList<>();
        for (String line : lines) {
            // A line without a tab makes item[1] throw, aborting Create before any download
            // starts.
            String[] item = line.split("\t");
            FileInfo info = new FileInfo();
            info.url = item[0];
            info.filePath = item[1];
            list.add(info);
        }

        loader.Start(list);

        return loader;
    }

    public static List<Integer> GetDownloadedFiles(FileDownloader loader) {
        return loader.getDownloadedFiles();
    }
}
