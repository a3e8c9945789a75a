// Stand-in replacement for the maker's wpcf socket library: the server's host name does not resolve.
package com.selmelia.base.wpcf.exception;

public class EntryServerException extends Exception {

    public EntryServerException(String message) {
        super(message);
    }
}
