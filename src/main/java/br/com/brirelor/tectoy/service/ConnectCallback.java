package br.com.brirelor.tectoy.service;

/**
 * Resultado de Control.connect.
 */
interface ConnectCallback {
    void onSuccess();

    void onfailed();
}
