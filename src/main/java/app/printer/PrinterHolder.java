package app.printer;

/**
 * 静态持有打印机实例，供 PrinterWriter / PrintTools 共用。
 */
public final class PrinterHolder {
    /**
     * Stays null until initPrinter runs; until then writers skip all output.
     */
    public static SerialPrinter printer;
}
