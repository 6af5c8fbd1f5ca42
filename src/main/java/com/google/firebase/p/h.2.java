package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.q;

public class h {

    public interface a_2<T> {
        String a(T context);
    }

    /**
     * Registers a fixed name and version pair as an f value, with no dependencies.
     */
    public static com.google.firebase.components.d_2<?> a(String str, String str2) {
        return com.google.firebase.components.d_2.g(f.a(str, str2), f.class);
    }

    /**
     * Registers a version entry that needs a Context, because the version is computed from it
     * through the provider.
     */
    public static com.google.firebase.components.d_2<?> b(String str, a_2<Context> versionProvider) {
        com.google.firebase.components.d_2.b_2 context = com.google.firebase.components.d_2.h(f.class);
        context.b(q.i(Context.class));
        context.e(g.b(str, versionProvider));
        return context.c();
    }
}
