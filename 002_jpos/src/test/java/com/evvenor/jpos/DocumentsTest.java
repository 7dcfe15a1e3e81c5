/*
 * Covers the documents besides a plain sale: voiding an item and then the whole receipt, a refund
 * receipt, cash in and out, non-fiscal text and the X and Z reports. Each case is checked three
 * ways: the printer state, getData answers, and the lines SparkPrinter printed.
 */
package com.evvenor.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;

/**
 * Voids, refunds, cash in and out, non-fiscal text and the X and Z reports.
 */
class DocumentsTest extends FiscalPrinterCase {

	@Test
	void voidsAnItemAndThenTheWholeReceipt() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		fp.beginFiscalReceipt(true);
		fp.printRecItem("Хлеб", 0, 2000, 1, 455000, "");
		fp.printRecItem("Молоко", 899000, 0, 1, 0, "");
		// A refund line is refused inside a sales receipt.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.printRecRefund("Хлеб", 455000, 1));
		// Voiding 2.000 of Хлеб at 45.50 prints -91.00. That leaves 91.00 + 89.90 - 91.00 = 89.90,
		// or 899000 as the current total.
		fp.printRecVoidItem("Хлеб", 455000, 2000, 0, 0, 1);
		String[] data = new String[1];
		fp.getData(FiscalPrinterConst.FPTR_GD_CURRENT_TOTAL, null, data);
		assertEquals("899000.0", data[0]);
		assertPrinted(printed(), "СТОРНО Хлеб\n  2.000 x 45.50", "=-91.00");

		// A voided receipt ends without a payment, so nothing is added to the shift's sales and
		// the daily total stays zero.
		fp.printRecVoid("Отмена");
		fp.endFiscalReceipt(false);
		assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, fp.getPrinterState());
		assertPrinted(printed(), "ЧЕК АННУЛИРОВАН");
		fp.getData(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL, null, data);
		assertEquals("0000000000000000", data[0]);
	}

	@Test
	void printsARefundReceipt() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		fp.beginFiscalReceipt(true);
		// 45.50 + 89.90 - 45.50 leaves 89.90 to refund, paid in full below.
		fp.printRecRefund("Хлеб", 455000, 1);
		fp.printRecRefund("Молоко", 899000, 1);
		fp.printRecRefundVoid("Хлеб", 455000, 1);
		// A subtotal is refused in a refund receipt.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.printRecSubtotal(0));
		fp.printRecTotal(899000, 899000, "3");
		fp.endFiscalReceipt(false);

		assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, fp.getPrinterState());
		assertPrinted(printed(), "ВОЗВРАТ", "Хлеб\n  1.000 x 45.50", "СТОРНО Хлеб", "Молоко",
				"ИТОГ ВОЗВРАТА", "=89.90", "НАЛИЧНЫЕ", "------");
	}

	@Test
	void depositsAndWithdrawsCash() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		fp.setFiscalReceiptType(FiscalPrinterConst.FPTR_RT_CASH_IN);
		fp.beginFiscalReceipt(true);
		// 1000000 in JavaPOS units is 100.00. The document prints its title, then the means name
		// and the amount, and closes at printRecTotal.
		fp.printRecCash(1000000);
		fp.printRecTotal(1000000, 1000000, "3");
		fp.endFiscalReceipt(false);
		assertPrinted(printed(), "ВНЕСЕНИЕ\nНАЛИЧНЫЕ", "=100.00");

		fp.setFiscalReceiptType(FiscalPrinterConst.FPTR_RT_CASH_OUT);
		fp.beginFiscalReceipt(true);
		fp.printRecCash(500000);
		fp.printRecTotal(500000, 500000, "3");
		fp.endFiscalReceipt(false);
		assertPrinted(printed(), "ВЫПЛАТА\nНАЛИЧНЫЕ", "=50.00");
		assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, fp.getPrinterState());

		fp.setFiscalReceiptType(FiscalPrinterConst.FPTR_RT_SALES);
		fp.beginFiscalReceipt(true);
		// printRecCash is refused once the receipt type is back to sales.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.printRecCash(100000));
	}

	@Test
	void printsNonFiscalTextShortenedAndWrapped() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		// Plain text outside a non-fiscal document is refused.
		assertRefused(JposConst.JPOS_E_EXTENDED, 207, () -> fp.printNormal(FiscalPrinterConst.FPTR_S_RECEIPT, "Текст"));
		fp.beginNonFiscal();
		fp.printNormal(FiscalPrinterConst.FPTR_S_RECEIPT, "Добро пожаловать");
		// 7 + 30 + 7 = 44 characters; the run of spaces is cut to 21, so the line fills the
		// 617TK's width of 35.
		fp.printNormal(FiscalPrinterConst.FPTR_S_RECEIPT, "Кассир:" + " ".repeat(30) + "Иванова");
		// Runs of spaces shrink to one and the text is split at spaces over three lines;
		// endNonFiscal then adds an empty line and the separator.
		fp.printNormal(FiscalPrinterConst.FPTR_S_RECEIPT, "Акция:   скидка   10%   на   весь   ассортимент   до   конца   недели");
		fp.endNonFiscal();

		assertPrinted(printed(), "Добро пожаловать\nКассир:" + " ".repeat(21) + "Иванова\n"
				+ "Акция: скидка 10% на весь\nассортимент до конца\nнедели\n\n------");
		assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, fp.getPrinterState());
	}

	@Test
	void printsXAndZReports() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		// A Z report is refused while no day is open, but an X report prints.
		assertRefused(JposConst.JPOS_E_EXTENDED, 207, fp::printZReport);
		fp.printXReport();
		assertPrinted(printed(), "X-ОТЧЕТ");

		sell("Хлеб", 455000);
		String[] data = new String[1];
		// The Z report count is 0000 before the report and 0001 after it, and the day is closed
		// again.
		fp.getData(FiscalPrinterConst.FPTR_GD_Z_REPORT, null, data);
		assertEquals("0000", data[0]);
		printed();
		fp.printZReport();
		assertPrinted(printed(), "Z-ОТЧЕТ", "ПРОДАЖИ ЗА СМЕНУ", "=45.50", "Z-ОТЧЕТ N");
		assertFalse(fp.getDayOpened());
		fp.getData(FiscalPrinterConst.FPTR_GD_Z_REPORT, null, data);
		assertEquals("0001", data[0]);
	}
}
