// Stand-in for the QRGenerator library's QRGContents (the library is not served by the
// registries here): only the content type that the app names.
package androidmads.library.qrgenearator;

public final class QRGContents {
    private QRGContents() {
    }

    public static final class Type {
        private Type() {
        }

        /** Plain text: the data is encoded as it is given. */
        public static final String TEXT = "TEXT_TYPE";
    }
}
