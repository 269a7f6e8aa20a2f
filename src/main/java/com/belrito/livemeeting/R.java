package com.belrito.livemeeting;

/**
 * Automatically generated file. Do not edit.
 */
public final class R {
}
