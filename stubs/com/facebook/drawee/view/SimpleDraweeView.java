// Stand-in for the Fresco library's image view: shows the image of the controller set on it, a resource as
// such and a local URI (file, content, android.resource) through the ImageView. It fetches nothing from the
// network: an http(s) image leaves it empty.
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.a.a.c_2;

public class SimpleDraweeView extends ImageView {
    private c_2 controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public c_2 getController() {
        return controller;
    }

    public void setController(c_2 controller) {
        this.controller = controller;
        if (controller.request.resId != 0) {
            setImageResource(controller.request.resId);
        } else if (!controller.request.uri.toString().startsWith("http")) {
            setImageURI(controller.request.uri);
        } else {
            setImageDrawable(null);
        }
    }
}
