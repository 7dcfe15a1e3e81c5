/*
 * Reads the clock, receipt state, counters, identifiers and paper sensors. Sets up the date,
 * header lines, POS id and VAT table while no day is open, and finds them refused once a sale has
 * opened it. Also runs the health checks, clearError and resetPrinter, and a receipt refused in an
 * overdue shift. Paper and shift conditions are set on SparkPrinter directly.
 */
package com.evvenor.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;
import sparkstandin.SparkPrinter;

/**
 * Reading the printer, setting it up, and maintenance.
 */
class SetupAndReadingTest extends FiscalPrinterCase {

	@Test
	void readsStateCountersClockAndPaper() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		String[] date = new String[1];
		fp.getDate(date);
		// The first eight characters are the printer's date as ddMMyyyy, which has to match the
		// host's current date.
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy")), date[0].substring(0, 8));

		String[] data = new String[1];
		fp.beginFiscalReceipt(true);
		assertEquals(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT, fp.getPrinterState());
		fp.printRecItem("Хлеб", 455000, 0, 1, 0, "");
		fp.getData(FiscalPrinterConst.FPTR_GD_CURRENT_TOTAL, null, data);
		assertEquals("455000.0", data[0]);
		// 20.00 of 45.50 leaves the receipt in the total state. The next 30.00 overpays, so the
		// printer closes the document and JavaPOS goes to the ending state until endFiscalReceipt.
		fp.printRecTotal(455000, 200000, "3");
		assertEquals(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL, fp.getPrinterState());
		fp.printRecTotal(455000, 300000, "3");
		assertEquals(FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING, fp.getPrinterState());
		fp.endFiscalReceipt(false);
		assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, fp.getPrinterState());
		assertTrue(fp.getDayOpened());

		fp.getData(FiscalPrinterConst.FPTR_GD_DAILY_TOTAL, null, data);
		// The daily total is 4550 kopecks, zero-padded to 16 digits.
		assertEquals("0000000000004550", data[0]);
		fp.getData(FiscalPrinterConst.FPTR_GD_RECEIPT_NUMBER, null, data);
		assertEquals("00000001", data[0]);
		fp.getData(FiscalPrinterConst.FPTR_GD_Z_REPORT, null, data);
		assertEquals("0000", data[0]);
		fp.getData(FiscalPrinterConst.FPTR_GD_PRINTER_ID, null, data);
		assertEquals("770123456789", data[0]);
		fp.getData(FiscalPrinterConst.FPTR_GD_FIRMWARE, null, data);
		assertEquals("00000000054321", data[0]);
		// The refund total is not among the data this service answers.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.getData(FiscalPrinterConst.FPTR_GD_REFUND, null, data));

		assertFalse(fp.getRecNearEnd() || fp.getJrnNearEnd() || fp.getRecEmpty() || fp.getJrnEmpty());
		// Paper near end raises the near-end properties only; paper out raises the empty ones.
		m_Printer.setPaper(SparkPrinter.PAPER_NEAR_END, SparkPrinter.PAPER_NEAR_END);
		assertTrue(fp.getRecNearEnd() && fp.getJrnNearEnd());
		assertFalse(fp.getRecEmpty() || fp.getJrnEmpty());
		m_Printer.setPaper(SparkPrinter.PAPER_OUT, SparkPrinter.PAPER_OUT);
		assertTrue(fp.getRecEmpty() && fp.getJrnEmpty());
	}

	@Test
	void setsUpThePrinterWhileNoDayIsOpen() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		// The date is ddMMyyyyHHmm and reads back exactly as set.
		fp.setDate("010120271230");
		String[] date = new String[1];
		fp.getDate(date);
		assertEquals("010120271230", date[0]);
		// An impossible day and month are refused, with the driver's extended text in the error
		// string.
		assertRefused(JposConst.JPOS_E_FAILURE, 13001, () -> fp.setDate("321320271230"));
		assertTrue(fp.getErrorString().startsWith("Недопустимое значение Extended error: Некорректный формат"), fp.getErrorString());

		fp.setHeaderLine(1, "Магазин Ёлочка", false);
		fp.setHeaderLine(2, "ЧЕК", true);
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.setHeaderLine(9, "Строка", false));
		int[] line = {1};
		Object[] text = new Object[1];
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_TEXT, line, text);
		assertEquals("Магазин Ёлочка", text[0].toString().trim());
		// The bold answer overwrites the line number in the same int array, so line[0] has to be
		// set again before the next read.
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_BOLD, line, null);
		assertEquals(0, line[0]);
		line[0] = 2;
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_TEXT, line, text);
		assertEquals("ЧЕК", text[0].toString().trim());
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_BOLD, line, null);
		assertEquals(1, line[0]);
		assertRefused(JposConst.JPOS_E_FAILURE, 13000,
				() -> fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_TEXT, new int[] {9}, text));

		// VAT values are read back in the units they were given in.
		fp.setPOSID("5", "Петрова");
		fp.setVatValue(1, "1800");
		fp.setVatValue(2, "1000");
		fp.setVatValue(3, "2000");
		fp.setVatValue(4, "0");
		fp.setVatTable();
		int[] rate = new int[1];
		int[] expected = {1800, 1000, 2000, 0};
		for (int vatID = 1; vatID <= 4; vatID++) {
			fp.getVatEntry(vatID, 0, rate);
			assertEquals(expected[vatID - 1], rate[0]);
		}

		// Clears the output, so the next check sees only the receipt.
		printed();
		sell("Хлеб", 455000);
		// The header lines, POS id 05 and clerk name head the receipt. The stamp carries the clock
		// set above; only its hour and first minute digit are matched, since the clock keeps
		// running.
		assertPrinted(printed(), "Магазин Ёлочка\nЧЕК\nКАССА 05 ДОК N", "01.01.27 12:3", "КАССИР Петрова");
		// Once the sale has opened the day, each setup call is refused.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.setDate("020120271230"));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.setHeaderLine(1, "Магазин", false));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.setPOSID("6", "Петрова"));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.setVatValue(1, "1000"));
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, fp::setVatTable);
	}

	@Test
	void checksHealthClearsErrorsAndResets() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		fp.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertPrinted(printed(), "САМОТЕСТ");
		// An external check opens the shift before the test print, so the day stays open
		// afterwards.
		fp.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertPrinted(printed(), "СМЕНА ОТКРЫТА", "ТЕСТОВАЯ ПЕЧАТЬ", "СМЕНА ОТКРЫТА");
		assertTrue(fp.getDayOpened());
		fp.clearError();
		fp.resetPrinter();
		assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, fp.getPrinterState());
		// An interactive check is refused.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 0, () -> fp.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
	}

	@Test
	void refusesReceiptsInAShiftOver24HoursOld() throws Exception {
		// The shift is opened 25 hours in the past before the device opens. The day reads as open,
		// but a new receipt is refused with the service's overdue-session code.
		m_Printer.setShiftOverdue();
		FiscalPrinter fp = openClaimEnable();
		assertTrue(fp.getDayOpened());
		assertRefused(JposConst.JPOS_E_EXTENDED, FPSparkService.NCR_SESSION_OVERDUE_RESULTCODEEXTENDED,
				() -> fp.beginFiscalReceipt(true));
	}
}
