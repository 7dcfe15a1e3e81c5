import jpos.FiscalPrinter;

/**
 * The POS side of one sale: opens the logical device SparkFP of jpos.xml through JavaPOS, prints
 * a sales receipt with two items paid in cash, and lets the device go. Amounts are JavaPOS
 * currency (four decimals), quantities are thousandths.
 */
public class SaleExample {

    public static void main(String[] args) throws Exception {
        FiscalPrinter printer = new FiscalPrinter();
        printer.open("SparkFP");
        printer.claim(1000);
        printer.setDeviceEnabled(true);

        printer.beginFiscalReceipt(true);
        printer.printRecItem("Хлеб", 0, 2000, 1, 455000, "шт");   // 2 x 45.50
        printer.printRecItem("Молоко", 899000, 0, 1, 0, "шт");    // 89.90
        printer.printRecTotal(1809000, 2000000, "3");              // 200.00 in cash (payment line 3)
        printer.endFiscalReceipt(false);

        printer.setDeviceEnabled(false);
        printer.release();
        printer.close();
    }
}
