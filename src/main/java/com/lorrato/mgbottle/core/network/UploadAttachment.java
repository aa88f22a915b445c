package com.lorrato.mgbottle.core.network;

/**
 * A local file to upload. The module names where it belongs on the server ("photo", "bottle" ...),
 * and metaDataString is a JSON text such as {"audio_duration": 3.2}, or null.
 */
public class UploadAttachment {
    public String module;
    public String filePath;
    public FileExtension fileExtension;
    public String metaDataString;

    public UploadAttachment(String module, String filePath, FileExtension fileExtension, String metaDataString) {
        this.module = module;
        this.filePath = filePath;
        this.fileExtension = fileExtension;
        this.metaDataString = metaDataString;
    }
}
