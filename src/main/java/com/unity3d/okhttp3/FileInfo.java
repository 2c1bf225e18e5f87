/*
 * One download entry: source URL and local file path to write.
 */
package com.unity3d.okhttp3;

public class FileInfo {
    public String url;
    public String filePath;
}
