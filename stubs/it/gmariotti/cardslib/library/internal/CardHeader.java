// Stand-in for the cardslib library, which no registry here serves: a card header, its layout and title;
// setupInnerViewElements(View) binds the inflated layout.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
    public String mTitle;
    public final int layoutRes;

    public CardHeader(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * Empty in this stub, so a title shows only where a subclass binds it; cardslib's base method
     * (which also takes the parent) writes mTitle into its title view.
     */
    public void setupInnerViewElements(View view) {
    }
}
