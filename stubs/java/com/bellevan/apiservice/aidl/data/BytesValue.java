package com.bellevan.apiservice.aidl.data;

/** Stand-in for the bellevan POS service's byte holder, filled by the service's read. */
public class BytesValue {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
