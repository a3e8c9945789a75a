// Stand-in replacement for the maker's wpcf socket library: told when the logged-in connection is lost.
package com.selmelia.base.wpcf.listener;

public interface DisconnectedListener {

    void onDisconnected();
}
