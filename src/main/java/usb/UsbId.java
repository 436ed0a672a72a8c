package usb;

public final class UsbId {
    public final int vendorId;
    public final int productId;

    /**
     * Creates an ID with vendor and product both 0.
     */
    @SuppressWarnings("UnusedDeclaration")
    public UsbId() {
        vendorId = 0;
        productId = 0;
    }

    public UsbId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UsbId)) {
            return false;
        }

        UsbId usbId = (UsbId) o;

        // Two IDs are equal only when both the vendor and product IDs match.
        return vendorId == usbId.vendorId && productId == usbId.productId;
    }

    @Override
    public final int hashCode() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String toString() {
        // Each ID prints as four zero-padded lowercase hex digits, so 1027 becomes "0403".
        return "Vendor: " + String.format("%04x", vendorId) + ", Product: " + String.format("%04x", productId);
    }
}
