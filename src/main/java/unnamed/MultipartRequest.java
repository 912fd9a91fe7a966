/*
 * Holds the parts of an HTTP request (URL, method, form fields, file paths, a body, a cookie and a
 * login flag) and computes the size its body will have. For a request with files, the size is that
 * of multipart form text built from the fields and file headers plus each file's size read through
 * FileConnection. Otherwise it is the length of the prepared body, and a GET always gives 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MultipartRequest {
    public String url = null;
    public String method = null;
    public Hashtable fields = null;
    private Vector files;
    public String boundary = null;
    public byte[] body = null;
    public boolean isLogin = false;
    public String cookie = null;

    /**
     * Returns a fresh array copied from the file list on each call, or null when the list is null.
     */
    public final String[] getFiles() {
        if (this.files == null) {
            return null;
        } else {
            String[] result = new String[this.files.size()];
            this.files.copyInto(result);
            return result;
        }
    }

    public final int getContentLength() {
        int len = 0;
        // GET returns 0 before any file or body is looked at; the comparison is case-sensitive.
        if (this.method.equals("GET")) {
            return 0;
        } else {
            if (this.getFiles() != null) {
                String[] files = this.getFiles();
                StringBuffer sb = new StringBuffer();
                // The separator counted here is the fixed literal string, not the boundary field.
                sb.append("--");
                sb.append("Takm8H96HFb5Fvw8Ln8F2nVGj7L0u8B0");
                sb.append("\r\n");
                if (this.fields != null) {
                    // Each field adds its disposition header, a blank line, the value and a
                    // following separator line.
                    Enumeration e = this.fields.keys();

                    while(e.hasMoreElements()) {
                        String key = (String)e.nextElement();
                        String value = (String)this.fields.get(key);
                        sb.append("Content-Disposition: form-data; name=\"");
                        sb.append(key);
                        sb.append("\"\r\n\r\n");
                        sb.append(value);
                        sb.append("\r\n");
                        sb.append("--");
                        sb.append("Takm8H96HFb5Fvw8Ln8F2nVGj7L0u8B0");
                        sb.append("\r\n");
                    }
                }

                for(int i = 0; i < files.length; ++i) {
                    // The file part's name depends on the URL: "photo" for URLs containing
                    // "lprofile", and "file1", "file2" and so on for "lphotos". For any other URL
                    // no disposition prefix is counted, but the filename text still is.
                    if (this.url.indexOf("lprofile") != -1) {
                        sb.append("Content-Disposition: form-data; name=\"photo\"; filename=\"");
                    } else if (this.url.indexOf("lphotos") != -1) {
                        sb.append("Content-Disposition: form-data; name=\"file" + (i + 1) + "\"; filename=\"");
                    }

                    sb.append(files[i]);
                    sb.append("\"\r\n");
                    String fileUrl = "";
                    if (!files[i].startsWith("file:///")) {
                        fileUrl = "file:///" + files[i];
                    } else {
                        fileUrl = files[i];
                    }

                    sb.append("Content-Type: ");
                    sb.append(KeyCodes.mimeTypeOf(fileUrl));
                    sb.append("\r\n\r\n");
                    FileConnection fc = null;
                    long flen = 0L;
                    InputStream fin = null;

                    try {
                        // only the size is taken, and if opening fails
                        // flen stays 0 and the file counts as empty
                        fc = (FileConnection)Connector.open(fileUrl, Connector.READ);
                        fin = fc.openInputStream();
                        flen += fc.fileSize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fc != null) {
                            try {
                                fc.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (fin != null) {
                            try {
                                fin.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    // Only the file's bytes are counted here; its header and trailing separator go
                    // into the text buffer.
                    len += (int)flen;
                    sb.append("\r\n--");
                    sb.append("Takm8H96HFb5Fvw8Ln8F2nVGj7L0u8B0");
                    // The last file's separator ends with "--", closing the body. With two files,
                    // the first ends in "\r\n--" + separator + "\r\n" and the second in "\r\n--" +
                    // separator + "--\r\n".
                    sb.append(i == files.length - 1 ? "--\r\n" : "\r\n");
                }
                // The text is counted in bytes of the platform default encoding, so non-ASCII
                // field values or file names may add more than one byte per character.
                len += sb.toString().getBytes().length;
            } else {
                // Without files, the body array must already be set, and its length is the whole
                // size.
                len = this.body.length;
            }

            return len;
        }
    }
}
