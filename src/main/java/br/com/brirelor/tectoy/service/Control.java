package br.com.brirelor.tectoy.service;

import android.content.Context;

/**
 * Ligação com a impressora embutida do K2.
 */
interface Control {
    void connect(Context context, ConnectCallback callback);

    /** @return quantidade de bytes enviados, ou -1 sem ligação */
    int sendData(byte[] dados);

    /** @return quantidade de bytes recebidos, ou -1 sem ligação */
    int recvData(byte[] buffer);
}
