package com.lanlaria.net.telnet;

import axiom.safe.exceptions.SafeException;

/**
 * Told of each SSH host key that a connection accepts for the first time. A Telnet finds its
 * listener in the resource parameter SSH_KNOWN_HOSTS_LISTENER.
 */
public interface KnownHostsListener {

    /**
     * A new host key was accepted; the event holds its known-hosts line.
     */
    public void hostAdded(KnownHostsEvent event) throws SafeException;
}
