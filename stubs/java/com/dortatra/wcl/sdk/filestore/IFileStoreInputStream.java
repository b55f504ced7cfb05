// Engine stand-in: the readable contents a file store opened.
package com.dortatra.wcl.sdk.filestore;

import java.io.InputStream;

/**
 * Engine stand-in: the readable contents a file store opened.
 */
public interface IFileStoreInputStream {

    InputStream getInputStream();
}
