/*
 * Runs a single background worker that takes HTTP jobs from a priority-ordered queue and executes
 * them one at a time, reporting each result or error text to the job's RecordWriter. Callers add
 * work with enqueue, which wakes the worker. The worker pulls the head job under the object lock,
 * runs processJob outside the lock, then sleeps when the queue is empty. processJob writes the
 * request (multipart with files, url-encoded body, or plain GET), lets handleResponse check the
 * status and collect session data on login redirects, then reads, optionally gunzips and
 * classifies the body. Cancellation is cooperative: cancel and stop only set a flag that
 * processJob polls between steps, and loadImage is a separate blocking image fetch.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

public final class NetworkThread implements Runnable {
    /**
     * Pending jobs in descending priority order; guarded by this object's monitor, as is
     * currentJob.
     */
    private Vector jobQueue;
    /**
     * Job the worker is processing, or null while idle; cancel and cancelAll reach the running job
     * through this field.
     */
    private NetworkRequest currentJob = null;
    private Thread thread;
    /**
     * Set by stop; the worker checks it on each loop turn and again before waiting.
     */
    private boolean stopped = false;
    
    /**
     * Set by handleResponse for a status other than 200 or 302 and read straight afterwards by
     * processJob. processJob's finally block clears it, so it cannot carry over into the next job.
     */
    private String errorMessage;

    public NetworkThread() {
        stopped = false;
        jobQueue = new Vector();
        // The worker starts at once, so jobs may be enqueued as soon as the constructor returns.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Inserts the job before the first queued job with strictly lower priority, so jobs of equal
     * priority stay first-in first-out. Example: with queued priorities [5, 3, 3], a new job of
     * priority 3 goes to the end, while a new job of priority 4 lands at index 1.
     */
    public final synchronized void enqueue(NetworkRequest job) {
        try {
            boolean isInserted = false;
            for (int i = 0; i < jobQueue.size(); i++) {
                NetworkRequest item = (NetworkRequest) jobQueue.elementAt(i);
                if (job.priority > item.priority) {
                    jobQueue.insertElementAt(job, i);
                    isInserted = true;
                    break;
                }
            }
            if (!isInserted) {
                jobQueue.addElement(job);
            }
        } catch (Exception ex) {
            System.out.println("NetworkThread.enqueue(): " + ex);
            // If the ordered scan throws, the job is still queued at the end rather than lost.
            jobQueue.addElement(job);
        }
        // Wakes the worker if it is waiting on an empty queue.
        this.notify();
    }

    /**
     * Called only from stop. Marks the running job cancelled and drops every queued job without
     * telling their writers.
     */
    private synchronized void cancelAll() {
        if (currentJob != null) {
            currentJob.cancel();
            currentJob = null;
        }
        jobQueue.removeAllElements();
    }

    /**
     * Marks every job for this writer as cancelled but leaves it in the queue. Each is still
     * dequeued later, and processJob reports the cancellation to the writer when it next polls the
     * flag.
     */
    public final synchronized void cancel(RecordWriter writer) {
        NetworkRequest job;
        for (int i = 0; i < jobQueue.size(); i++) {
            job = (NetworkRequest) jobQueue.elementAt(i);
            if (job.recordWriter.equals(writer)) {
                job.cancel();
            }
        }
        if (currentJob != null && currentJob.recordWriter.equals(writer)) {
            currentJob.cancel();
        }
    }

    /**
     * Takes the head job under the lock but processes it without holding the lock, so enqueue and
     * cancel are not blocked by network I/O. Afterwards it clears currentJob and sleeps until
     * notified if nothing is left.
     */
    public final void run() {
        while (!stopped) {
            try {
                synchronized (this) {
                    if (jobQueue.size() > 0) {
                        currentJob = (NetworkRequest) jobQueue.elementAt(0);
                        jobQueue.removeElementAt(0);
                    }
                }
                if (currentJob != null) {
                    processJob(currentJob);
                }
                synchronized (this) {
                    currentJob = null;
                    // Checking the size under the same lock that enqueue uses for notify means a
                    // job added during processing is picked up without waiting.
                    if (jobQueue.size() == 0 && !stopped) {
                        this.wait();
                    }
                }
            } catch (Exception e) {
                // Any exception is printed and the loop continues, so one failing job does not end
                // the worker.
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels everything, then wakes the worker so it sees stopped and leaves its loop. A running
     * job ends only when it next polls its cancelled flag.
     */
    public final synchronized void stop() {
        cancelAll();
        stopped = true;
        this.notify();
        this.thread = null;
        System.gc();
    }    
    
    /**
     * Runs one job on the worker thread. Outcomes: the body bytes go to the writer on success; a
     * text message goes to it on error, cancellation or privacy refusal; a captcha screen is
     * pushed for the captcha reply; and job.send() is called after a redirect or a session
     * refresh.
     */
    private void processJob(NetworkRequest job) {
        HttpConnection connection = null;
        InputStream fileStream = null;
        DataInputStream stream = null;
        OutputStream outStream = null;
        ByteArrayOutputStream responseBuffer = null;
        GzipInputStream gzipStream = null;
        int data;
        MultipartRequest request = job.request;
        String responseText;
        RecordWriter writer = job.recordWriter;
        // A job without a request is dropped without any writer call.
        if (request == null) {
            return;
        }
        // appendSession must succeed before any connection is opened. On failure the writer gets
        // an error text and the loading indicator is not touched.
        if (job.sessionRequired) {
            if (!job.appendSession()) {
                writer.writeString(job, "Невозможно обновить sid для этого запроса");
                return;
            }
        }
        try {
            // The loading indicator is switched on here. Each exit below that reports to the
            // writer switches it off again; the captcha and re-send paths do not.
            M2CMidlet.getCanvas().setLoading(true);
            connection = (HttpConnection) Connector.open(request.url);
            // Content-Length comes from the request's own calculation and is set before any body
            // bytes are written.
            connection.setRequestProperty("Content-Length",
                    request.getContentLength() + "");
            // Gzip is accepted here; the decoding is handled after handleResponse.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (request.cookie != null) {
                connection.setRequestProperty("Cookie", request.cookie);
            }
            if (request.method.equals("POST")) {
                connection.setRequestMethod(HttpConnection.POST);
                // With files, the body is built by hand as multipart/form-data: an opening
                // boundary, then one part per form field, then one part per file.
                if (request.getFiles() != null) {
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data; boundary=\"Takm8H96HFb5Fvw8Ln8F2nVGj7L0u8B0\"");
                    outStream = connection.openOutputStream();
                    String part;
                    Hashtable fields;
                    String[] files = request.getFiles();
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("--");
                    buffer.append("Takm8H96HFb5Fvw8Ln8F2nVGj7L0u8B0");
                    buffer.append("\r\n");
                    fields = request.fields;
                    // Each field part is a disposition header, a blank line, the value and a
                    // boundary line. After the loop the buffer therefore ends in a boundary, ready
                    // for the first file part.
                    if (fields != null) {
                        String key, value;
                        Enumeration enumeration = fields.keys();
                        while (enumeration.hasMoreElements()) {
                            key = (String) enumeration.nextElement();
                            value = (String) fields.get(key);
                            buffer.append("Content-Disposition: form-data; name=\"");
                            buffer.append(key);
                            buffer.append("\"\r\n\r\n");
                            buffer.append(value);
                            buffer.append("\r\n");
                            buffer.append("--");
                            buffer.append("Takm8H96HFb5Fvw8Ln8F2nVGj7L0u8B0");
                            buffer.append("\r\n");
                        } 
                        part = buffer.toString();
                        if (job.cancelled) {
                            throw new CancelledException();
                        }
                        outStream.write(part.getBytes());
                    } else {
                        // With no fields, only the opening boundary line is sent.
                        outStream.write(buffer.toString().getBytes());
                    }
                    for (int i = 0; i < files.length; i++) {
                        // The buffer is reused for each file's part headers.
                        buffer.delete(0, buffer.length());
                        // The form field name depends on the target URL: a single "photo" field
                        // for URLs containing lprofile, and file1, file2 and so on, numbered from
                        // one, for URLs containing lphotos.
                        if (request.url.indexOf("lprofile") != -1) {
                            buffer.append("Content-Disposition: form-data; name=\"photo\"; filename=\"");
                        } else if (request.url.indexOf("lphotos") != -1) {
                            buffer.append("Content-Disposition: form-data; name=\"file"
                                    + (i + 1) + "\"; filename=\"");
                        }
                        buffer.append(files[i]);
                        buffer.append("\"\r\n");
                        String fileUrl;
                        if (!files[i].startsWith("file:///")) {
                            fileUrl = "file:///" + files[i];
                        } else {
                            fileUrl = files[i];
                        }
                        buffer.append("Content-Type: ");
                        buffer.append(KeyCodes.mimeTypeOf(fileUrl));
                        buffer.append("\r\n\r\n");
                        part = buffer.toString();
                        if (job.cancelled) {
                            throw new CancelledException();
                        }
                        outStream.write(part.getBytes());
                        FileConnection fileConnection = null;
                        try {
                            fileConnection = (FileConnection) Connector.open(fileUrl,
                                    Connector.READ);
                            fileStream = fileConnection.openInputStream();
                            fileConnection.fileSize();
                            // The file is streamed in 512-byte chunks, with a cancellation check
                            // before each chunk goes out.
                            byte[] buf = new byte[512];
                            while ((data = fileStream.read(buf)) != -1) {
                                if (job.cancelled) {
                                    throw new CancelledException();
                                }
                                outStream.write(buf, 0, data);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Rethrown after printing so the outer handler reports a connection
                            // error; the finally block still closes the file.
                            throw ex;
                        } finally {
                            if (fileConnection != null) {
                                try {
                                    fileConnection.close();
                                } catch (IOException ex) {
                                }
                            }
                            if (fileStream != null) {
                                try {
                                    fileStream.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                        buffer.delete(0, buffer.length());
                        buffer.append("\r\n--");
                        buffer.append("Takm8H96HFb5Fvw8Ln8F2nVGj7L0u8B0");
                        // The last file closes the body with the terminating boundary. Example
                        // with two files: after file 0 the output is CRLF, two dashes, the
                        // boundary and CRLF; after file 1 it is the same, but with two more dashes
                        // before the final CRLF.
                        buffer.append(i == files.length - 1 ? "--\r\n" : "\r\n");
                        part = buffer.toString();
                        if (job.cancelled) {
                            throw new CancelledException();
                        }
                        outStream.write(part.getBytes());
                    }
                } else {
                    // Without files, the request's body bytes are sent url-encoded, one byte at a
                    // time with a cancellation check before each. A null body opens no output
                    // stream.
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    byte[] body = request.body;
                    if (body != null) {
                        outStream = connection.openOutputStream();
                        for (int i = 0; i < body.length; i++) {
                            if (job.cancelled) {
                                throw new CancelledException();
                            }
                            outStream.write(body[i]);
                        }
                    }
                }
            } else if (request.method.equals("GET")) {
                // Methods other than POST and GET get no explicit request method.
                connection.setRequestMethod(HttpConnection.GET);
            }
            // handleResponse reads the status. It may throw to cancel or re-send, or it may leave
            // errorMessage set for an unexpected status.
            handleResponse(job, connection);
            if (errorMessage != null) {
                M2CMidlet.getCanvas().setLoading(false);
                writer.writeString(job, errorMessage);
                return;
            }
            responseBuffer = new ByteArrayOutputStream();
            byte[] responseData;
            // getLength gives -1 when the server sends no length; this value only matters in the
            // gzip branch.
            int dataLen = (int) connection.getLength();
            String enc = connection.getEncoding();
            boolean gzipped = false;
            if (enc != null) {
                // The Content-Encoding value is upper-cased before the prefix test, so "gzip" and
                // "GZIP" both count.
                gzipped = enc.toUpperCase().startsWith("GZIP");
            }
            if (!gzipped) {
                // Plain bodies are copied byte by byte into responseBuffer, with a cancellation
                // check for each byte.
                stream = connection.openDataInputStream();
                for (;;) {
                    data = stream.read();
                    if (data == -1)
                        break;
                    if (job.cancelled) {
                        throw new CancelledException();
                    }
                    responseBuffer.write(data);
                }
            } else {
                stream = connection.openDataInputStream();
                // The compressed bytes are first collected whole: byte by byte when the length is
                // unknown or zero, or with one readFully into an array of exactly the announced
                // length. They are then inflated from memory.
                if (dataLen <= 0) {
                    for (; ; ) {
                        data = stream.read();
                        if (data == -1) {
                            break;
                        }
                        if (job.cancelled) {
                            throw new CancelledException();
                        }
                        responseBuffer.write(data);
                    }
                    responseData = responseBuffer.toByteArray();
                    responseBuffer.close();
                } else {
                    responseData = new byte[dataLen];
                    stream.readFully(responseData);
                }
                gzipStream = new GzipInputStream(new ByteArrayInputStream(responseData));
                // A fresh buffer receives the inflated bytes in 512-byte chunks, so responseBuffer
                // holds decoded data in both branches.
                responseBuffer = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                for (; ; ) {
                    data = gzipStream.read(buf);
                    if (data < 0)
                        break;
                    if (job.cancelled) {
                        throw new CancelledException();
                    }
                    responseBuffer.write(buf, 0, data);
                }                
            }
            responseData = responseBuffer.toByteArray();
            if (responseData != null) {
                // Decoded with the platform default charset. Only the exact short bodies below
                // count as status replies; anything else is passed on as data.
                responseText = new String(responseData);
                // This reply means the session is gone. It is cleared, and the job is re-sent if
                // updateUrl still allows another attempt; otherwise a redirect-limit error is
                // reported.
                if (responseText.equals("{\"ok\":-1}")) {
                    Settings.setSessionId(null);
                    // A login job that gets this reply is simply re-sent, without scheduling
                    // another login.
                    if (request.isLogin) {
                        if (job.updateUrl(null, null)) {
                            throw new ResendException();
                        } else {
                            throw new RedirectLimitException();
                        }
                    } else {
                        if(job.updateUrl(null, null)){
                            // Queue a forced login ahead of this job, which then waits for a new session
                            MultipartRequest newRequest = new MultipartRequest();
                            newRequest.url = "http://login.userapi.com/auth?login=force&site=1&email=" +
                                    UrlEncoder.encode(Settings.getEmail()) +
                                    "&pass=" + UrlEncoder.encode(Settings.getPassword());
                            newRequest.method = "GET";
                            newRequest.isLogin = true;
                            NetworkRequest newJob = new NetworkRequest(newRequest, null, -1);
                            // Under enqueue's ordering, priority 10 places the login ahead of
                            // queued jobs with lower priority. sessionRequired makes the re-sent
                            // job pick up the new session through appendSession.
                            newJob.priority = 10;
                            enqueue(newJob);
                            job.sessionRequired = true;
                            job.priority = 0;
                            throw new ResendException();
                        } else {
                            throw new RedirectLimitException();
                        }
                    }
                } else if (responseText.equals("{\"ok\":-3}")) {
                    M2CMidlet.getCanvas().setLoading(false);
                    writer.writeString(job, "Операция запрещена настройками приватности");
                    return;
                } else if (responseText.equals("{\"ok\":-2}")) {
                    // The captcha reply hands the request, writer and tag to a CaptchaScreen
                    // instead of calling the writer, and the loading indicator stays on.
                    M2CMidlet.getCanvas().setLoading(true);
                    CaptchaScreen screen = new CaptchaScreen(request, writer, job.tag);
                    ScreenStack.push(screen);
                    return;
                }               
            }
            writer.writeBytes(job, responseData);
            M2CMidlet.getCanvas().setLoading(false);
        } catch (CancelledException ex) {
            M2CMidlet.getCanvas().setLoading(false);
            writer.writeString(job, "Запрос отменен");
        } catch (ResendException ex) {
            // Re-send path: the loading indicator is left as it is and no message goes to the
            // writer.
            job.send();
        } catch (RedirectLimitException ex) {
            System.out
                    .println("NetworkThread.processJob.RedirectLimitException:"
                            + ex);
            M2CMidlet.getCanvas().setLoading(false);
            writer.writeString(job, "Запрос перенаправлен слишком много раз");
        } catch (Exception ex) {
            System.out.println("NetworkThread.processJob:" + ex);
            M2CMidlet.getCanvas().setLoading(false);
            writer.writeString(job, "Ошибка соединения");

        } finally {
            // Cleared on every exit. Each resource is then closed in turn, and close failures are
            // only printed.
            errorMessage = null;
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (responseBuffer != null) {
                try {
                    responseBuffer.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

    /**
     * Status 200 returns normally, and any code other than 302 sets errorMessage for processJob to
     * report. A 302 on a login request is searched for session data; on any other request it is
     * followed through handleRedirect and a re-send.
     */
    private void handleResponse(NetworkRequest job, HttpConnection connection)
            throws Exception {
        if (job.cancelled) {
            throw new CancelledException();
        }
        MultipartRequest request = job.request;
        int responseCode = connection.getResponseCode();
        switch (responseCode) {
            case HttpConnection.HTTP_OK:
                break;
            case HttpConnection.HTTP_MOVED_TEMP: {
                if (request.isLogin) {
                    String location = null;
                    String remixid = null;
                    String sid = null;
                    String remixPassword = null;
                    // The old session is cleared first, so a 302 without a sid leaves no session
                    // stored.
                    Settings.setSessionId(null);
                    if (job.cancelled) {
                        throw new CancelledException();
                    }
                    try {
                        location = connection.getHeaderField("Location");
                    } catch (Exception e) {
                    }
                    if (location != null) {
                        int beg;
                        // The sid is everything after the first "sid=" up to the end of the header
                        // value. Example: a Location ending in ?sid=ab12 stores ab12.
                        if ((beg = location.indexOf("sid=")) != -1) {
                            sid = location.substring(beg + "sid=".length());
                            Settings.setSessionId(sid);
                        }
                    } else {
                        // Without a Location header, the first 64 header fields are read by index.
                        // Any value containing sid= sets the session, so a later match overwrites
                        // an earlier one; lookup exceptions are ignored.
                        int i;
                        for (i = 0; i < 64; i++) {
                            if (job.cancelled) {
                                throw new CancelledException();
                            }
                            try {
                                location = connection.getHeaderField(i);
                            } catch (Exception e) {
                            }
                            if (location != null) {
                                int beg;
                                if ((beg = location.indexOf("sid=")) != -1) {
                                    sid = location.substring(beg + "sid=".length());
                                    Settings.setSessionId(sid);
                                }
                            }
                        }
                    }
                    // A cookie value runs from after "name=" up to the next semicolon, and a value
                    // with no semicolon after it is skipped. Example: "remixmid=42; path=/" gives
                    // 42.
                    for (int i = 0; i < 64; i++) {
                        if (job.cancelled) {
                            throw new CancelledException();
                        }
                        try {
                            location = connection.getHeaderField(i);
                        } catch (Exception e) {
                        }
                        if (location != null) {
                            int beg, end;
                            if (
                                    (beg = location.indexOf("remixpassword=")) != -1
                                            & (end = location.indexOf(";", beg)) != -1
                                    ) {
                                remixPassword = location.substring(beg + "remixpassword=".length(), end);
                            }
                        }
                    }
                    // The Set-Cookie header is read by name only when the indexed scan found
                    // nothing.
                    if (remixPassword == null) {
                        location = connection.getHeaderField("Set-Cookie");
                        if (location != null) {
                            int beg, end;
                            if (
                                    (beg = location.indexOf("remixpassword=")) != -1
                                            &
                                            (end = location.indexOf(";", beg)) != -1
                                    ) {
                                remixPassword = location.substring(beg + "remixpassword=".length(), end);
                            }
                        }
                    }

                    // The member id is found the same way and stored as the user id; with several
                    // matches the last one wins.
                    for (int i = 0; i < 64; i++) {
                        if (job.cancelled) {
                            throw new CancelledException();
                        }
                        try {
                            location = connection.getHeaderField(i);
                        } catch (Exception e) {
                        }
                        if (location != null) {
                            int beg, end;
                            if (
                                    (beg = location.indexOf("remixmid=")) != -1
                                            &
                                            (end = location.indexOf(";", beg)) != -1
                                    ) {
                                remixid = location.substring(beg + "remixmid=".length(), end);
                                Settings.setUserId(remixid);
                            }
                        }
                    }
                    if (remixid == null) {
                        location = connection.getHeaderField("Set-Cookie");
                        if (location != null) {
                            int beg, end;
                            if (
                                    (beg = location.indexOf("remixmid=")) != -1
                                            &
                                            (end = location.indexOf(";", beg)) != -1
                                    ) {
                                remixid = location.substring(beg + "remixmid=".length(), end);
                                Settings.setUserId(remixid);
                            }
                        }
                    }
                } else {
                    // Non-login redirects switch the job to the Location URL with GET; if
                    // updateUrl returns false, the result is a redirect-limit error.
                    handleRedirect(job, connection);
                    throw new ResendException();
                }

                break;
            }
            default:
                errorMessage = ("Ошибка соединения. Код: "
                        + responseCode);
        }
    }
    
    /**
     * Throws CancelledException for a cancelled job and RedirectLimitException when updateUrl
     * refuses; otherwise it returns with the job's URL updated.
     */
    private synchronized void handleRedirect(NetworkRequest job, HttpConnection connection) throws Exception {
        if(!job.cancelled){
            if(!job.updateUrl(connection.getHeaderField("Location"), "GET"))
                throw new RedirectLimitException();
        }else throw new CancelledException();
    }

   public static synchronized Image loadImage(String url) {
        HttpConnection conn = null;
        DataInputStream dis = null;
        ByteArrayInputStream bis = null;
        if (!url.startsWith("http://")) {
            return null;
        }
        byte [] buffer = null;
        Image image = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            int contentLength = (int) conn.getLength();
            int bytesReadTotal = 0, bytesReadChunk = 0;
            // With a known length, the body is read by a single readFully into an array of that
            // size.
            if (contentLength != -1) {
                buffer = new byte[contentLength];
                dis = new DataInputStream(conn.openInputStream());
                dis.readFully(buffer);
            } else {
                dis = new DataInputStream(conn.openInputStream());
                buffer = new byte[512];
                // Unknown length: the buffer grows by 512 bytes before each read. bytesReadTotal
                // is first advanced by 512 for the capacity check, then rolled back and advanced
                // by the bytes actually read. Example: after a first read of 300 bytes, the next
                // pass needs 812 bytes, so the array grows from 512 to 812 and the read starts at
                // offset 300.
                do {
                    if (buffer.length < (bytesReadTotal += 512)) {
                        byte[] temp = new byte[bytesReadTotal];
                        System.arraycopy(buffer, 0, temp, 0, buffer.length);
                        buffer = temp;
                    }
                    bytesReadChunk = dis.read(buffer, bytesReadTotal - 512, 512);
                    bytesReadTotal -= 512;
                    bytesReadTotal += bytesReadChunk;
                } while (bytesReadChunk != -1);
            }
            bis = new ByteArrayInputStream(buffer);
            // Decoding happens from memory, after the whole response has been read.
            image = Image.createImage(bis);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return image;
    }
}
