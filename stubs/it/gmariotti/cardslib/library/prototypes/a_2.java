// Stand-in for the cardslib library (no published package has these names): a card with a header and a
// list of rows. w() builds it: the header from a(), then b(), then the rows from c().
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
    public i header;
    public List<c_2> rows;
    protected boolean flag;

    public a_2(Context context) {
        super(context);
    }

    public void w() {
        header = a();
        b();
        rows = c();
    }

    public void a(boolean flag) {
        this.flag = flag;
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c_2> c();

    /** Binds a row into a view inflated from d(). */
    public abstract View a(c_2 row, View view);

    public abstract int d();

    /** A row; a tap on it calls its listener. */
    public static class c_2 {
        public d_2 listener;
    }

    public static class a_3 extends c_2 {
        public a_3(b_2 card) {
        }

        public void a(d_2 listener) {
            this.listener = listener;
        }
    }

    public interface d_2 {
        void a(c_2 row);
    }
}
