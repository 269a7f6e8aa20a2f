package org.belrito.core.http;

@SuppressWarnings("unused")
public final class R {
}
