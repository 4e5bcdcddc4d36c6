/*
 * Holds a Gson-parsed file reference that gives a download URL and the file's MD5 digest, both
 * nested under a "file_info" object.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class GetPFileResult {
    @SerializedName("file_info")
    public FileInfo fileInfo;

    public class FileInfo{
        @SerializedName("file_url")
        public String fileUrl;

        @SerializedName("md5")
        public String md5 ;
    }
}
