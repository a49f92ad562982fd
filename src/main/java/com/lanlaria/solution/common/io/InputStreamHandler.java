/*
 * Callback contract that receives, for a URL, either its input stream or the exception raised for
 * it.
 */
package com.lanlaria.solution.common.io;

import java.io.InputStream;
import java.net.URL;

public interface InputStreamHandler {

    void handleInput(URL url, InputStream inStream);

    void exception(URL url, Exception ex);

}
