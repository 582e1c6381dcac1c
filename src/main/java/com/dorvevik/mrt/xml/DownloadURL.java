/*
 * Downloads the whole body of a URL into a byte array by reading the connection's stream in
 * 1024-byte chunks into a growable buffer. Any IOException, including a malformed URL, gives null
 * instead of partial data.
 */
package com.dorvevik.mrt.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class DownloadURL {
    public static byte[] downloadFromUrl(String url) {
        byte[] result = null;
        InputStream input = null;
        byte[] buffer = new byte[1024];
        try {
            URL urlObject = new URL(url);
            URLConnection urlConnection = urlObject.openConnection();
            input = urlConnection.getInputStream();
            ByteArrayBuffer byteBuffer = new ByteArrayBuffer(1024);
            int nb;
            while(true) {
                // read returns up to 1024 bytes, or -1 at end of stream, and only the nb bytes
                // actually read are appended.
                nb = input.read(buffer);
                if(nb == -1) {
                    break;
                }
                byteBuffer.append(buffer, 0, nb);
            }
            input.close();
            // Set only after the stream reached its end, so a failed read never returns a
            // truncated body.
            result = byteBuffer.toByteArray();
        } catch (IOException e) {
            result = null;
            if(input != null) {
                try{
                    input.close();
                } catch (Exception e1) {
                    /* Do Nothing */
                }
            }
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (Exception e){
                    /* Do Nothing */
                }
            }
        }
        return result;
    }
}
