// Stand-in for the cardslib library (no published package has these names): the card base, which keeps the
// context that the card's parts are built with.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
    protected Context v;

    public b_2(Context context) {
        this.v = context;
    }
}
