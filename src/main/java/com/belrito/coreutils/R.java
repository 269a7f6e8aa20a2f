package com.belrito.coreutils;

public final class R {
}
