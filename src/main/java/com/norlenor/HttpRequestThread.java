/*
 * Runs one HTTP request on its own thread and reports the outcome through a DataListener.
 * startRequest builds the thread and starts it. run opens the connection, sets the method, the
 * User-Agent, the Content-Type and any header pairs, writes the encoded body for POST, and checks
 * the response code. It then reads the body, either by the declared length or in 1024-byte chunks
 * until end of stream, and calls onData with the request id, a status code and the bytes. The
 * finally block of run calls closeStreams, which releases the streams and the connection. The
 * class also receives wireless messages and forwards their payloads to the same listener.
 */
package com.norlenor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class HttpRequestThread extends Thread implements MessageListener {

    /* URL of the request */

    private String url;

    /* Callback to notify */
    private DataListener callback;

    /* Request ID */
    private int requestId;

    private String httpMethod;
    
    private String body;

    private String charset;

    /**
     * Header names, paired by index with headerValues; the loops in run stop at the shorter of the
     * two arrays.
     */
    private String[] headerNames;

    private String[] headerValues;

    /**
     * Passed to Connector.open together with timeouts.
     */
    private int accessMode;

    private boolean timeouts;

    /* HTTP connection */
    private HttpConnection connection;

    /* Stream used to read the response */
    private DataInputStream inputStream;

    // stream used to write the request body
    private OutputStream outputStream;

    /** Data downloaded */
    private byte[] responseBytes;

    /**
     * Status code read from the connection; stays 0 until getResponseCode returns.
     */
    private int responseCode;

    /* Has the request been cancelled? */
    private boolean cancelled;

    /**
     * Private, so startRequest is the only way a request thread is created.
     */
    private HttpRequestThread(int requestId, String url, String httpMethod, String body, String charset, String[] headerNames, String[] headerValues, int accessMode, boolean timeouts, DataListener callback) {
        this.requestId = requestId;
        this.url = url;
        this.charset = charset;
        this.callback = callback;
        this.body = body;
        this.httpMethod = httpMethod;
        this.headerNames = null;
        this.headerValues = null;
        this.accessMode = Connector.READ_WRITE;
        this.timeouts = true;
        this.responseCode = 0;
        this.cancelled = false;
    }

    /**
     * Closes in reverse order of use: output, input, then connection. Each close error is
     * swallowed so that a failing stream still lets the connection close. Fields are nulled so a
     * repeat call does nothing. It also sets cancelled, which run checks before reporting a
     * result.
     */
    private void closeStreams() {

        cancelled = true;

        if (outputStream != null) {
            try {
                outputStream.close();
            }
            catch (Throwable t) {
            }
            outputStream = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (Throwable t) {
            }
            inputStream = null;
        }

        if (connection != null) {
            try {
                connection.close();
            }
            catch (Throwable t) {
            }
            connection = null;
        }
    }

    public final void run() {

        connection = null;
        inputStream = null;
        outputStream = null;

        try {
            // create http connection
            connection = (HttpConnection) Connector.open(url, accessMode, timeouts);
            connection.setRequestMethod(httpMethod);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");

            // content type
            boolean contentTypeFound = false;
            String contentType = "";
            // Finds the first header whose name is exactly "Content-Type" (case-sensitive); its
            // value becomes the base content type.
            for (int i = 0; headerNames != null && i < headerNames.length && i < headerValues.length && contentTypeFound == false; i++) {
                if ("Content-Type".equals(headerNames[i])) {
                    contentTypeFound = true;
                    contentType = headerValues[i];
                }
            }

            // A POST without its own Content-Type is sent as form-urlencoded.
            if (!contentTypeFound) {
                if ("POST".equals(httpMethod)) {
                    contentType = "application/x-www-form-urlencoded";
                }
            }

            // Message datas
            byte[] msgData = null;
            // A null or empty charset means POST bodies are encoded as UTF-8 through writeUTF, and
            // other bodies use the platform default encoding.
            if (charset == null || "".equals(charset)) {
                if ("POST".equals(httpMethod)) {
                    contentType += ";charset=UTF-8";
                    // writeUTF puts a two-byte length before the UTF-8 bytes
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // writeUTF produces modified UTF-8 and throws for bodies longer than 65535
                    // encoded bytes or for a null body; either case ends in the outer catch with
                    // status -1.
                    new DataOutputStream(byteArrayOutputStream).writeUTF(body);

                    byte[] result = byteArrayOutputStream.toByteArray();

                    // Drops the two length bytes: "ab" is written as 00 02 61 62, and msgData
                    // becomes 61 62.
                    msgData = new byte[result.length - 2];
                    System.arraycopy(result, 2, msgData, 0, msgData.length);
                }
                else {

                    if (body != null) {
                        msgData = body.getBytes();
                    }
                }
            }
            else {
                contentType += ";charset=" + charset;
                // An unknown charset name throws UnsupportedEncodingException, which the outer
                // catch reports as status -1.
                msgData = body.getBytes(charset);
            }

            // The header is set only when the built string is non-empty, so a GET with no charset
            // and no Content-Type header sends none.
            if (contentType.length() > 0) {
                connection.setRequestProperty("Content-Type", contentType);
            }

            // optional custom headers
            for (int i = 0; headerNames != null && headerValues != null && i < headerNames.length && i < headerValues.length; i++) {
                // Content-Type was already set above from the merged value, so it is skipped here
                // to avoid overwriting it.
                if (!"Content-Type".equals(headerNames[i])) {
                    connection.setRequestProperty(headerNames[i], headerValues[i]);
                }
            }

            // if data should have been posted
            if ("POST".equals(httpMethod) && msgData != null) {

                // write specified data at one go
                connection.setRequestProperty("Content-Length", String.valueOf(msgData.length));

                // get the output stream by opening it
                outputStream = connection.openOutputStream();

                outputStream.write(msgData);
            }

            // cancelled is set only by closeStreams; when it is set, status 2 is reported and the
            // response is not read.
            if (cancelled) {
                callback.onData(requestId, 2, null);
                return;
            }


            try {
                // if not done explicitly above, or to verify success
                responseCode = connection.getResponseCode();
            }
            catch (Exception e) {
                // Retries getResponseCode once; a second failure propagates to the outer catch and
                // is reported as status -1.
                responseCode = connection.getResponseCode();
            }

            // check for http error
            if (responseCode >= HttpConnection.HTTP_BAD_REQUEST || responseCode < 0) {
                if (callback != null) {
                    callback.onData(requestId, 0, null);
                }
                return;
            }

            if (cancelled) {
                callback.onData(requestId, 2, null);
                return;
            }

            inputStream = connection.openDataInputStream();

            // so does it have any content at all...?
            int contentLength = -1;
            // getLength returns -1 when the server declares no length; any value of zero or less
            // takes the chunked path.
            if ((contentLength = (int) connection.getLength()) <= 0) {

                // NO Lenght

                // get data in chunks, until EOF
                int totalRead = 0,
                amountRead = 0,
                possibleBytesToRead = -1,
                lastPossible = 0,
                newMax = 1024;

                // Trace for a 2500-byte body: pass one fills storage with 1024 bytes; pass two
                // appends them (totalRead 1024) and refills; pass three appends again (totalRead
                // 2048) and reads 452 bytes, ending the loop; the final copy below gives 2500.
                byte[] storage = new byte[newMax];

                // read till end of data
                do {
                    // From the second pass on, the previous full chunk still held in storage is
                    // appended to responseBytes before storage is overwritten.
                    if (possibleBytesToRead != -1) {
                        lastPossible = totalRead + possibleBytesToRead;
                        byte[] target = new byte[lastPossible];

                        for (int i = 0; i < totalRead; i++) {
                            target[i] = responseBytes[i];
                        }

                        for (int i = 0; i < possibleBytesToRead; i++) {
                            target[totalRead + i] = storage[i];
                        }

                        responseBytes = target;
                        totalRead = lastPossible;
                    }

                    amountRead = 0;

                    // read as much as the size buffer allows
                    for (amountRead = 0; amountRead < newMax; ) {

                        // Reads one byte per call and stops the pass at end of stream or once 1024
                        // bytes are buffered.
                        int read = inputStream.read(storage, amountRead, 1);

                        if (read == -1) {
                            break;
                        }

                        amountRead += read;
                    }

                    possibleBytesToRead = amountRead;
                    newMax = 1024;
                }
                while (amountRead == newMax);

                if (possibleBytesToRead == -1) {
                    if (callback != null) {
                        callback.onData(requestId, 0, null);
                    }
                    return;
                }

                // Appends the last, partial chunk; for an empty body both counts are 0 and
                // responseBytes becomes a zero-length array.
                lastPossible = totalRead + possibleBytesToRead;
                byte[] target = new byte[lastPossible];

                for (int i = 0; i < totalRead; i++) {
                    target[i] = responseBytes[i];
                }

                for (int i = 0; i < possibleBytesToRead; i++) {
                    target[totalRead + i] = storage[i];
                }
                responseBytes = target;
            }
            // HAS LENGTH
            else  {

                responseBytes = new byte[contentLength];

                // read in as few as 1 to probably as many as all bytes at
                // one go, however, the API reports how many were read, let's
                // handle this properly... loop!  :)  one way or another.
                int read = 0;
                // totalread counts the bytes still missing, so contentLength minus totalread is
                // the next write offset: with 3000 expected and 1000 read, the next call fills
                // from offset 1000 and asks for 2000.
                for (int totalread = contentLength; totalread > 0; ) {
                    read = inputStream.read(responseBytes, contentLength - totalread, totalread);
                    totalread -= read;
                }
            }

            // read of data complete
            // so... that went ok?
            if (callback != null) {
                try {
                    // Status 1 carries the downloaded bytes.
                    callback.onData(requestId, 1, responseBytes);
                }
                catch (Exception e) {
                    // If the listener throws while handling the bytes, it is called again with
                    // status 3; a throw from that second call falls to the outer catch.
                    callback.onData(requestId, 3, null);
                }
            }

        }

        catch (Exception e2) {
            if (callback != null) {

                // Any exception from the request is reported as status -1, or as status 2 when
                // cancelled has already been set.
                if (!cancelled) {
                    callback.onData(requestId, -1, null);
                }
                else {
                    callback.onData(requestId, 2, null);
                }
            }
        }

        finally {
            // Runs on every exit path, including the early returns above.
            closeStreams();
        }
    }

    /**
     * Uses an empty charset, so POST bodies take the UTF-8 path. Passes no extra headers and opens
     * READ_WRITE with timeouts. The thread is already started when the handle is returned.
     */
    public static HttpRequestThread startRequest(
            int requestId,
            final String url,
            final String httpFunction,
            final String body,
            final DataListener callback
        )
    {
        final HttpRequestThread request = new HttpRequestThread(
                requestId,
                url,
                httpFunction,
                body,
                "",
                null,
                null,
                Connector.READ_WRITE,
                true,
                callback
            );
        request.start();
        return request;
    }


    /**
     * MessageListener callback: with no listener to notify, the message is left unreceived.
     */
    public final void notifyIncomingMessage(MessageConnection conn) {

        // get callback object
        if (callback == null) {
            return;
        }

        try {
            // retrieve message from the shared MessageConnection
            final Message msg = conn.receive();

            // retrieve any payload
            try {
                // SMS payload
                if (msg instanceof TextMessage) {
                    final String payload = ((TextMessage) msg).getPayloadText();
                    // Text messages are reported with id -2, status 1 and a null value.
                    callback.onData(-2, 1, null);
                }

                // Binary payload
                else if (msg instanceof BinaryMessage) {
                    final byte[] payload = ((BinaryMessage) msg).getPayloadData();
                    // Binary messages are reported with id -3, status 1 and the raw payload; other
                    // message types produce no call.
                    callback.onData(-3, 1, payload);
                }
            }
            catch (Exception e) {
                // A failure while reading the payload is reported under this thread's requestId
                // with status 3.
                callback.onData(requestId, 3, null);
            }
        }
        catch (Exception e) {
            // A failure in receive is reported with id -1 and status -1.
            callback.onData(-1, -1, null);
        }
    }
}
