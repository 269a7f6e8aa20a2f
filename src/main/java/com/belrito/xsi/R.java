package com.belrito.xsi;

@SuppressWarnings("unused")
public final class R {
}
