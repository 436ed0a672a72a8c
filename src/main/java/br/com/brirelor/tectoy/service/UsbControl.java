/*
 * Connects to the K2 printer over USB and keeps the open connection and its bulk endpoints, so
 * sendData and recvData can move bytes. Until connect succeeds, both transfer methods return -1.
 * Each connect call ends in exactly one callback: onSuccess on the first interface that qualifies,
 * or onfailed after every device and interface has been tried.
 */
package br.com.brirelor.tectoy.service;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Impressora embutida do K2 pela USB: a primeira interface de classe impressora que abre, com seus
 * endpoints bulk de saída e de entrada.
 */
class UsbControl implements Control {
    /**
     * Milliseconds each bulkTransfer call waits before it returns a negative result.
     */
    private static final int TIMEOUT = 3000;
    /**
     * Stays null until connect succeeds, so it serves as the connected flag for both transfer
     * methods.
     */
    private UsbDeviceConnection conexao;
    private UsbEndpoint saida;
    private UsbEndpoint entrada;

    @Override
    public void connect(Context context, ConnectCallback callback) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Devices and interfaces are tried in the order the manager lists them.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                UsbDeviceConnection connection = usbManager.openDevice(device);
                // The true flag forces a kernel driver off the interface; an interface that cannot
                // be opened or claimed is skipped.
                if (connection == null || !connection.claimInterface(usbInterface, true)) continue;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    // Any bulk endpoint whose direction is not OUT is taken as the input endpoint.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) saida = endpoint;
                    else entrada = endpoint;
                }
                // Only an output endpoint is required, so sendData can work while recvData still
                // returns -1.
                if (saida != null) {
                    conexao = connection;
                    callback.onSuccess();
                    return;
                }
            }
        }
        callback.onfailed();
    }

    @Override
    public int sendData(byte[] dados) {
        if (conexao == null) return -1;
        // The result is the byte count transferred, or a negative value on failure or timeout.
        return conexao.bulkTransfer(saida, dados, dados.length, TIMEOUT);
    }

    @Override
    public int recvData(byte[] buffer) {
        if (conexao == null || entrada == null) return -1;
        return conexao.bulkTransfer(entrada, buffer, buffer.length, TIMEOUT);
    }
}
