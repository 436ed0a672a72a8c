package br.com.brirelor.tectoy.service;

/**
 * Ligação serial com um periférico: envia um comando e lê a resposta.
 */
interface ICommunicationDevice {
    void write(byte[] data);

    byte[] read(int interval);
}
