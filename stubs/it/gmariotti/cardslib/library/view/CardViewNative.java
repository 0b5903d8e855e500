// Stand-in for the cardslib library, which no registry here serves: the view that shows a card, its header
// first, then one view a row; a tap on a row calls that row's listener.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
    private CardWithList card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CardWithList getCard() {
        return card;
    }

    public void setCard(CardWithList card) {
        this.card = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(card.header.layoutRes, this, false);
        addView(header);
        card.header.setupInnerViewElements(header);
        for (final CardWithList.ListObject row : card.rows) {
            View view = card.setupChildView(row, inflater.inflate(card.getChildLayoutId(), this, false));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.listener != null) {
                        row.listener.onItemClick(row);
                    }
                }
            });
            addView(view);
        }
    }

    /** Replaces the shown card with another. */
    public void replaceCard(CardWithList card) {
        setCard(card);
    }
}
