/*
 * Takes the device through open, claim and enable, then prints a full sales receipt with item and
 * subtotal adjustments and split payment. Also checks that items and adjustments are refused out
 * of state or with bad values. Fixtures and the print checks come from FiscalPrinterCase.
 */
package com.evvenor.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jpos.FiscalPrinter;
import jpos.FiscalPrinterConst;
import jpos.JposConst;
import sparkstandin.SparkPrinter;

class SalesReceiptTest extends FiscalPrinterCase {

	@Test
	void opensClaimsEnablesAndCloses() throws Exception {
		m_Fp.open("SparkFP");
		// The description is SparkPrinter's model string, read at open, before the device is
		// claimed.
		assertEquals(SparkPrinter.MODEL_617TK, m_Fp.getPhysicalDeviceDescription());
		m_Fp.claim(1000);
		assertFalse(m_Fp.getDayOpened());
		m_Fp.setDeviceEnabled(true);
		assertEquals(JposConst.JPOS_PS_ONLINE, m_Fp.getPowerState());
		m_Fp.release();
		m_Fp.close();
		assertEquals(JposConst.JPOS_S_CLOSED, m_Fp.getState());
	}

	@Test
	void printsASalesReceipt() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		fp.beginFiscalReceipt(true);
		// 2 x 45.50 = 91.00, less 1.00, plus 89.90 and 0.50, gives the 180.40 subtotal. Less 0.40
		// that is 180.00, and 5% of 180.00 takes 9.00 more, so the total is 171.00.
		fp.printRecItem("Хлеб", 0, 2000, 1, 455000, "шт");
		fp.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, "Скидка", 10000, 1);
		fp.printRecItem("Молоко", 899000, 0, 1, 0, "шт");
		fp.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_SURCHARGE, "Надбавка", 5000, 1);
		fp.printRecSubtotal(0);
		fp.printRecSubtotalAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, "Скидка на чек", 4000);
		fp.printRecSubtotalAdjustment(FiscalPrinterConst.FPTR_AT_PERCENTAGE_DISCOUNT, "Скидка 5%", 5);
		fp.printRecMessage("Спасибо за покупку");
		// 100.00 under payment 15 prints as БЕЗНАЛИЧНЫЕ; the next 100.00 in cash overpays 171.00
		// by 29.00, which prints as change.
		fp.printRecTotal(1710000, 1000000, "15");
		fp.printRecTotal(1710000, 1000000, "3");
		fp.endFiscalReceipt(false);

		assertEquals(FiscalPrinterConst.FPTR_PS_MONITOR, fp.getPrinterState());
		assertTrue(fp.getDayOpened());
		String printed = printed();
		assertPrinted(printed, "КАССИР Иванова", "Хлеб\n  2.000 x 45.50", "=91.00", "СКИДКА Скидка", "=-1.00",
				"Молоко\n  1.000 x 89.90", "НАДБАВКА Надбавка", "=0.50", "ПОДИТОГ", "=180.40", "=-0.40",
				"СКИДКА -5.00%", "=-9.00", "0 Спасибо за покупку", "ИТОГ", "=171.00", "БЕЗНАЛИЧНЫЕ", "=100.00",
				"НАЛИЧНЫЕ", "СДАЧА", "=29.00");
		// The unit is not printed.
		assertFalse(printed.contains("шт"), printed);
	}

	@Test
	void refusesItemsOutOfStateAndBadAdjustments() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		// An item before beginFiscalReceipt is refused.
		assertRefused(JposConst.JPOS_E_EXTENDED, 207, () -> fp.printRecItem("Хлеб", 455000, 0, 1, 0, ""));

		fp.beginFiscalReceipt(true);
		fp.printRecItem("Хлеб", 0, 2000, 1, 455000, "шт");
		// A 100.00 discount on a 91.00 item is refused, and so is a discount with an empty
		// description.
		assertRefused(JposConst.JPOS_E_EXTENDED, 214,
				() -> fp.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, "Скидка", 1000000, 1));
		assertRefused(JposConst.JPOS_E_EXTENDED, 215,
				() -> fp.printRecItemAdjustment(FiscalPrinterConst.FPTR_AT_AMOUNT_DISCOUNT, "", 10000, 1));
		// After both refusals the receipt still closes at 91.00, and no discount line is printed.
		fp.printRecTotal(910000, 910000, "3");
		fp.endFiscalReceipt(false);
		assertFalse(printed().contains("СКИДКА"));
	}
}
