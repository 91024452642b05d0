package com.lanvazo;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams a multipart/form-data body straight into the connection. Call the constructor first,
 * then addFormField or addFile any number of times, then readResponse exactly once.
 */
public class MultipartUploader {
    private final String boundary;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;
    private HttpURLConnection connection;

    public MultipartUploader(String requestURL, String charset, String accessToken)
            throws IOException{
        this.charset = charset;

        // Parts are separated by this time-based marker, so no field value or file content may
        // contain it.
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        String authKey = PlaygroundUtils.getSHA256Hash();
        connection.setRequestProperty("key", authKey);
        if(accessToken != null) {
            connection.setRequestProperty("TOKEN", accessToken);
        }

        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        // Opening the output stream fixes the request headers, so every setRequestProperty call
        // has to come before this line.
        outputStream = connection.getOutputStream();
        // Auto-flush only acts on println, printf and format, not on append. Every part therefore
        // flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    public void addFile(String fieldName, Bitmap image, String uploadFile)
            throws IOException {


        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(uploadFile).append("\"").append("\r\n");
        writer.append("Content-Type: image/jpeg").append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // This flush is required so that the part headers reach the stream before the raw image
        // bytes written directly to outputStream.
        writer.flush();

        // Without an image the part is sent with no content.
        if (image != null) {
            // Sent as JPEG at quality 50 to match the image/jpeg header written above.
            image.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            outputStream.flush();
        }
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=").append(charset).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the lines of the response body in case the server returned
     * status OK or Created, otherwise the lines of the error response (none without a body).
     * @throws IOException
     */
    public List<String> readResponse() throws IOException {
        List<String> response = new ArrayList<String>();

        writer.append("\r\n").flush();
        // The closing boundary ends the body. close() also closes outputStream, so no part can be
        // added after this.
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        BufferedReader reader;

        // A read that fails still disconnects, which closes the reader's stream.
        try {
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                reader = new BufferedReader(new InputStreamReader(connection
                        .getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
            } else if (connection.getErrorStream() != null) {
                //get the error response; a status with no body, such as 204, has none
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
            }
        } finally {
            connection.disconnect();
        }

        return response;
    }
}
