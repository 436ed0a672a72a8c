package br.com.alvonia.gedi;

import android.content.Context;

import br.com.alvonia.gedi.interfaces.IGEDI;
import br.com.alvonia.gedi.interfaces.IPRNTR;
import gedi.NativeKms;

/**
 * Ponto de entrada da Gedi. init liga o terminal ao servico wpos; getInstance espera a ligacao e
 * devolve a instancia, por isso deve ser chamado fora da thread principal.
 */
public final class GEDI implements IGEDI {
    private static NativeKms kms;
    private static GEDI instance;

    private final IPRNTR prntr;

    private GEDI(NativeKms kms) {
        prntr = new PRNTR(kms);
    }

    public static synchronized void init(Context context) {
        if (kms == null) {
            kms = new NativeKms(context);
        }
    }

    public static IGEDI getInstance(Context context) {
        init(context);
        kms.awaitSession();
        synchronized (GEDI.class) {
            if (instance == null) {
                instance = new GEDI(kms);
            }
            return instance;
        }
    }

    @Override
    public IPRNTR getPRNTR() {
        return prntr;
    }
}
