// Stand-in for the cardslib library, which no registry here serves: the card base, which keeps the context
// that the card's parts are built with.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    protected Context mContext;

    public Card(Context context) {
        this.mContext = context;
    }
}
