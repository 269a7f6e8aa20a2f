package com.belrito.websockets;

@SuppressWarnings("unused")
public final class R {
}
