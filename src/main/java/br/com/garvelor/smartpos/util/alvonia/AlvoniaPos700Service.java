package br.com.garvelor.smartpos.util.alvonia;

import android.content.Context;

import br.com.alvonia.gedi.GEDI;
import br.com.alvonia.gedi.interfaces.IGEDI;
import br.com.alvonia.gedi.interfaces.IPRNTR;

public class AlvoniaPos700Service {

    private Context context;
    private volatile IGEDI iGedi;
    private IPRNTR printer;

    public AlvoniaPos700Service(Context context) {
        this.context = context;
        GEDI.init(context);
        // iGedi is assigned on a background thread, so it stays null until that thread has run;
        // getPrinter fetches it itself when asked before then.
        new Thread(() -> iGedi = GEDI.getInstance(context)).start();
    }

    public IPRNTR getPrinter() {
        if (iGedi == null)
            iGedi = GEDI.getInstance(context);
        printer = iGedi.getPRNTR();
        return printer;
    }
}
