// Stand-in replacement for the maker's wpcf socket library: no connection to the server could be made.
package com.selmelia.base.wpcf.exception;

public class EntryServerConnectionException extends Exception {

    public EntryServerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
