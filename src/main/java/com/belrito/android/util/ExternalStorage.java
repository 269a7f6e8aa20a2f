package com.belrito.android.util;

import com.belrito.voipclient.IExternalStorage;

/**
 * The storage a VoIP client is given, under its own namespace so that two clients keep their data apart.
 */
public class ExternalStorage implements IExternalStorage {

    private final String namespace;

    public ExternalStorage(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }
}
