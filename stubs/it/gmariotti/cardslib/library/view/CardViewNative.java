// Stand-in for the cardslib library (no published package has these names): the view that shows a card, its
// header first, then one view a row; a tap on a row calls that row's listener.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
    private a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public a_2 getCard() {
        return card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(card.header.layoutRes, this, false);
        addView(header);
        card.header.a(header);
        for (final a_2.c_2 row : card.rows) {
            View view = card.a(row, inflater.inflate(card.d(), this, false));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.listener != null) {
                        row.listener.a(row);
                    }
                }
            });
            addView(view);
        }
    }

    /** Replaces the shown card with another. */
    public void a(a_2 card) {
        setCard(card);
    }
}
