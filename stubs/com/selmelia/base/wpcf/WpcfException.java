// Stand-in replacement for the maker's wpcf socket library: the login was refused or not answered.
package com.selmelia.base.wpcf;

public class WpcfException extends Exception {

    public WpcfException(String message) {
        super(message);
    }
}
