// Stand-in for the Fresco library (no published package has these names): the controller builder. What c()
// builds is the controller that a SimpleDraweeView shows: the image of its request.
package com.facebook.drawee.a.a;

import com.facebook.imagepipeline.l.b_2;

public class c_2 {
    public b_2 request;

    public c_2 a(b_2 request) {
        this.request = request;
        return this;
    }

    public c_2 a(boolean flag) {
        return this;
    }

    public c_2 a(c_2 oldController) {
        return this;
    }

    public c_2 c() {
        return this;
    }
}
