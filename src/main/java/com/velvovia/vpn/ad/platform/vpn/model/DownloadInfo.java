package com.velvovia.vpn.ad.platform.vpn.model;

import java.io.File;
import java.io.Serializable;

/**
 * Serializable because AdAppInfo holds it in downloadInfo; File is itself Serializable.
 */
public class DownloadInfo implements Serializable{
    public String key;
    public long createdAt;
    public long expiresAt;
    public File file;
    public String fileName;
    public long downloadedBytes;
    public long totalBytes;

}
