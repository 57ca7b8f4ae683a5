package com.welbetro.core;

public final class R {
    private R() {}
}
