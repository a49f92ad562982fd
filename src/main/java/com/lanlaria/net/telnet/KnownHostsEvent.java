package com.lanlaria.net.telnet;

import java.util.EventObject;

/**
 * A newly accepted SSH host key, as its known-hosts line: "host key-type base64-key".
 */
public class KnownHostsEvent extends EventObject {

    /**
     * Kept as given, not copied; getBytes returns this same array.
     */
    private byte[] bytes;

    public KnownHostsEvent(Object source, byte[] bytes) {
        super(source);
        this.bytes = bytes;
    }

    /**
     * @return the known-hosts line of the key, UTF-8 encoded
     */
    public byte[] getBytes() {
        return bytes;
    }
}
