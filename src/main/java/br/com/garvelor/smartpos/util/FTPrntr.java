package br.com.garvelor.smartpos.util;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.bellevan.apiservice.aidl.IServiceManager;
import com.bellevan.apiservice.aidl.printer.IPrinter;
import com.bellevan.library.smartpos.servicemanager.ServiceManager;

/**
 * Impressora do GPOS800, pelo servico POS bellevan. getInstance busca a impressora no servico ja
 * ligado; cada chamada seguinte vai a ela. Como em SerialPort, servico desligado ou retorno de erro
 * viram IllegalArgumentException.
 */
public class FTPrntr {
    private IPrinter printer;

    public FTPrntr(Context context) {
    }

    public void getInstance(Context context) {
        try {
            IServiceManager serviceManager = ServiceManager.getServiceManager(context);
            printer = serviceManager == null ? null : IPrinter.Stub.asInterface(serviceManager.getPrinter());
        } catch (RemoteException e) {
            printer = null;
        }
    }

    public void open() {
        run("open", IPrinter::open);
    }

    public void startCaching() {
        run("startCaching", IPrinter::startCaching);
    }

    public void setGray(int level) {
        run("setGray", p -> p.setGray(level));
    }

    /** Chaves "font", "size" e "format" (0 normal, 1 negrito, 2 italico). */
    public void setFont(Bundle font) {
        run("setFont", p -> p.setFont(font));
    }

    /** 1 esquerda, 2 centro. */
    public void setAlignStyle(int style) {
        run("setAlignStyle", p -> p.setAlignStyle(style));
    }

    public void printStr(String text) {
        run("printStr", p -> p.printStr(text));
    }

    /** Imprime o que foi guardado desde startCaching. */
    public void print() {
        run("print", IPrinter::print);
    }

    private interface Call {
        int run(IPrinter printer) throws RemoteException;
    }

    private void run(String operation, Call call) {
        if (printer == null) {
            throw new IllegalArgumentException("Service not connected");
        }
        try {
            int result = call.run(printer);
            if (result != 0) {
                throw new IllegalArgumentException(String.format("%s error %x", operation, result));
            }
        } catch (RemoteException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
