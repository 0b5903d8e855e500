// Stand-in for the Fresco library (no published package has these names): a.b() starts a controller builder.
package com.facebook.drawee.a.a;

public final class a_2 {
    public static final a_2 a = new a_2();

    public c_2 b() {
        return new c_2();
    }
}
