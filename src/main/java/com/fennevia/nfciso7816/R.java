package com.fennevia.nfciso7816;

public final class R {
    private R() {}
}
