package com.google.firebase.p;

import android.content.Context;

/**
 * Factory that builds a version entry whose version string is read from the Context at creation
 * time.
 */
final class g implements com.google.firebase.components.h {
    private final String a;
    private final h.a_2 b;

    private g(String str, h.a_2 versionProvider) {
        this.a = str;
        this.b = versionProvider;
    }

    public static com.google.firebase.components.h b(String str, h.a_2 versionProvider) {
        return new g(str, versionProvider);
    }

    /**
     * The version provider runs once for each creation with the container's Context, and its
     * result is paired with the fixed name.
     */
    public Object a(com.google.firebase.components.e_2 container) {
        return f.a(this.a, this.b.a((Context) container.a(Context.class)));
    }
}
