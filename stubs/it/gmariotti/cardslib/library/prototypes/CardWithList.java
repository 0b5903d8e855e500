// Stand-in for the cardslib library, which no registry here serves: a card with a header and a list of rows.
// init() builds it: the header from initCardHeader(), then initCard(), then the rows from initChildren().
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> rows;
    protected boolean flag;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        header = initCardHeader();
        initCard();
        rows = initChildren();
    }

    /** A flag that each card's initCard() clears; nothing in the app says what it sets, and nothing here reads it. */
    public void a(boolean flag) {
        this.flag = flag;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    /** Binds a row into a view inflated from getChildLayoutId(). */
    public abstract View setupChildView(ListObject row, View view);

    public abstract int getChildLayoutId();

    /** A row; a tap on it calls its listener. */
    public static class ListObject {
        public OnItemClickListener listener;
    }

    public static class DefaultListObject extends ListObject {
        /**
         * This stub drops the card argument; cardslib's DefaultListObject keeps it as the row's
         * parent card.
         */
        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject row);
    }
}
