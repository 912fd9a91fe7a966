package unnamed;

import m2c.main.M2CMidlet;

/**
 * M2C: NetworkRequest
 *
 */
public final class NetworkRequest {
    public boolean cancelled = false;
    public RecordWriter recordWriter;
    public MultipartRequest request;
    public int timeout;
    private int retries;
    public int tag = -1;
    public boolean done = false;
    public int priority = 0;
    public boolean sessionRequired = false;

    /**
     * Initializes a new instance of the NetworkRequest class.
     * @param aRequest Request.
     * @param aRecordWriter Record writer.
     * @param aTag Tag.
     */
    public NetworkRequest(MultipartRequest aRequest, RecordWriter aRecordWriter, int aTag) {
        tag = aTag;
        timeout = 0;
        retries = 0;
        request = aRequest;
        if (aRecordWriter != null) {
            recordWriter = aRecordWriter;
        } else {
            // A null writer is replaced by one that discards everything, so the request always has
            // a writer.
            recordWriter = new RecordWriter() {
                public final void writeBytes(NetworkRequest sender, byte[] chunk) {
                }

                public final void writeString(NetworkRequest sender, String chunk) {
                }
            };
        }
    }

    /**
     * Cancel the request.
     */
    public final void cancel() {
        cancelled = true;
    }

    /**
     * Appends session ID to request.
     * @return Success flag.
     */
    public final boolean appendSession() {
        String url = request.url;
        // Only an existing "&sid=" parameter is replaced. Anything after it in the URL is dropped.
        // Without one, the URL is left unchanged and false is returned.
        int i = url.indexOf("&sid=");
        if (i != -1) {
            String urlBeforeSid = url.substring(0, i);
            request.url = urlBeforeSid + "&sid=" + Settings.getSessionId();
            return true;
        }
        return false;
    }

    /**
     * Updates URL and method for a retry.
     * @param aUrl URL to overwrite.
     * @param aMethod Request method (POST, GET) to overwrite.
     * @return Success flag.
     */
    public final boolean updateUrl(String aUrl, String aMethod) {
        // The check runs before the increment, so six updates succeed. Later calls return false
        // and change nothing.
        if (retries <= 5) {
            if (aUrl != null) {
                request.url = aUrl;
            }
            if (aMethod != null) {
                request.method = aMethod;
            }
            retries++;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sends the request.
     */
    public final void send() {
        // Clearing the flag lets a cancelled request be sent again. Login requests get a timeout of
        // 10 instead of 5.
        cancelled = false;
        if (request.isLogin) {
            timeout = 10;
        } else {
            timeout = 5;
        }
        M2CMidlet.getNetworkThread().enqueue(this);
    }
}
