// Stand-in for the device's URL content handlers: Android has none, so URLConnection.getContent()
// gives the response's stream for every type, where the JVM turns an image into an AWT image
// source. Set once per JVM by the host's part (URL.setContentHandlerFactory).
package com.calmetra.device;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/** The device's content of a URL: its stream, whatever the type. */
public class DeviceContentHandlers implements ContentHandlerFactory {

    @Override
    public ContentHandler createContentHandler(String mimetype) {
        return new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        };
    }
}
