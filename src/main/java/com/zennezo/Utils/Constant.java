/*
 * Holds the server base address that product image paths are appended to.
 */
package com.zennezo.Utils;

public interface Constant {
    String SERVER_URL = "http://server.example";
}
