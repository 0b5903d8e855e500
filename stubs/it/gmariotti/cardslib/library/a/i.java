// Stand-in for the cardslib library (no published package has these names): a card header, its layout and
// title; a(View) binds the inflated layout.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
    public String A;
    public final int layoutRes;

    public i(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void a(View view) {
    }
}
