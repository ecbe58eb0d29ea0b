/*
 * Downloads one HTTP resource on its own thread, making up to three attempts, with an optional
 * POST body and one optional extra request header. The caller builds a loader, may call setHeader,
 * calls begin, then polls state: 0 while running, 1 once body is set, 2 when every attempt failed.
 * Each attempt is one fetch call, which either sets body, leaves it null so run tries again, or
 * records a redirect in the static redirectUrl. That field is shared by every loader and cleared
 * by each new one.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpLoader extends Thread {
    
    public byte state =0;
    public byte[] body=null;
    
    private byte[] postData=null;
    private String url=null;
    private byte connectMode=1;
    public byte attempts;
    private String marker="<wml>";
    private String headerName;
    private String headerValue;
    private HttpConnection connection=null;
    
    public static String redirectUrl;
    public static boolean followRedirects=true;
    
    public HttpLoader(String url, byte[] postData, byte connectMode) {
        this(url, postData, connectMode, "<wml>");
        // The flag is static, so each new loader turns redirect following back on for all loaders.
        followRedirects=true;
    }
    
    private HttpLoader(String url, byte[] postData, byte connectMode, String marker) {
        
        state = 0;
        
        this.url = url;
        this.connectMode = connectMode;
        // Only mode 0 routes through the gateway; any value above 1 is reduced to 1, a direct
        // connection.
        if (this.connectMode >1) {
            this.connectMode = 1;
        }
        this.postData = postData;
        this.marker = marker;
        redirectUrl=null;
    }
    
    public final void setHeader(String name, String value) {
        headerName=name;
        headerValue=value;
    }
    
    public final void begin() {
        start();
    }
    
    public final void run() {
        
        // Thrown exceptions, non-OK responses, rejected bodies and followed redirects each use up
        // one attempt.
        while (attempts < 3 && body ==null) {
            
            try {
                attempts++;
                
                fetch(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (body==null) {
            
            state = 2;
            return;
        }
        state = 1;
    }
    
    private void fetch(String url) throws IOException {
        
        InputStream input = null;
        OutputStream rawOut = null;
        
        try {
            StringBuffer rawUrl = new StringBuffer();
            
            if (connectMode==0) {
                // route through the gateway proxy, passing the real host in a header
                rawUrl.append("http://");
                rawUrl.append("10.0.0.172");
                String host = url.substring(7);
                String hostName = host.indexOf('/') < 0 ? host : host.substring(0, host.indexOf('/'));
                if (host.indexOf('/') >= 0) {
                    host = host.substring(host.indexOf('/'));
                }
                rawUrl.append(host);
                
                connection = (HttpConnection)Connector.open(rawUrl.toString());
                connection.setRequestProperty( "X-Online-Host", hostName);
            } else {
                connection = (HttpConnection)Connector.open(url);
            }

            if (headerName!=null) {
                connection.setRequestProperty(headerName, headerValue);
            }
            
            if (postData != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Content-Length", "" + postData.length);                                
                
                // The output stream is closed and nulled before the response is read, so the
                // finally block does not close it a second time.
                rawOut = connection.openOutputStream();
                rawOut.write(postData);
                rawOut.close();
                rawOut = null;
            }            
            
            int result = connection.getResponseCode();
            if (result == HttpConnection.HTTP_OK) {
                // Once any redirect has been recorded, an OK response is not read: attempts jumps
                // past the limit and a one-byte body ends the loop, so run reports state 1.
                if (redirectUrl!=null) {
                    attempts=100;
                    body = new byte[1];
                    return;
                }
                input = connection.openInputStream();
                
                byte[] data;
                int length = (int)connection.getLength();
                // A length of -1 means the length is unknown, so the stream is read to its end; a
                // known length reads exactly that many bytes and throws EOFException if the stream
                // ends early, which run catches before retrying.
                if (length == -1) {
                    ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
                    int value;
                    
                    while ((value = input.read()) != -1) {
                        tmpOut.write(value);
                    }
                    
                    data = tmpOut.toByteArray();
                    tmpOut.close();
                } else {
                    data = new byte[length];
                    for (int i = 0; i < length; i++) {
                        int value = input.read();
                        if (value == -1) {
                            throw new EOFException();
                        }
                        data[i] = (byte)value;
                    }
                }
                
                // a response containing the marker is rejected and the request retried
                boolean invalid = false;
                if (marker != null) {
                    int limit = data.length;
                    
                    // Tries each start offset and compares bytes with the marker characters until
                    // a mismatch or the end of the data; a full-length match marks the response
                    // invalid, and body stays null.
                    for (int idx = 0; idx < limit; idx++) {
                        int i = 0;
                        
                        while (i < marker.length() && i + idx < limit && data[i + idx] == marker.charAt(i)) {
                            i++;
                        }
                        
                        if (i == marker.length()) {
                            invalid = true;
                        }
                    }
                }
                
                if (invalid == false) {
                    body = data;
                }
            } else if (result == HttpConnection.HTTP_MOVED_TEMP || result == HttpConnection.HTTP_MOVED_PERM) {
                // When redirects are followed, the next attempt fetches the Location URL, and that
                // attempt counts toward the limit of three.
                redirectUrl = connection.getHeaderField("Location");
                if (!followRedirects) {
                    body = new byte[1];//stops the retry loop
                } else {
                    this.url=redirectUrl;
                }
            }            
        } finally {
            // Runs after every attempt, failed or not, so each attempt closes its own streams and
            // connection.
            if (rawOut != null) {
                rawOut.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }
    
    /**
     * Setting attempts to 3 stops run from starting another attempt, and closing the connection
     * makes a blocked read or write in the current attempt fail.
     */
    public final void cancel() {
        try {
            this.attempts=3;
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
