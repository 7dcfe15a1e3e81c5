package com.evvenor.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

import jpos.FiscalPrinter;
import jpos.JposConst;
import jpos.JposException;
import sparkstandin.SparkPrinter;

/**
 * Drives the service as a POS application does: jpos.FiscalPrinter, the shipped jpos.xml, and the
 * stand-in printer on the port that jpos.xml names.
 */
abstract class FiscalPrinterCase {

	SparkPrinter m_Printer;
	FiscalPrinter m_Fp = new FiscalPrinter();

	@BeforeAll
	static void registry() {
		System.setProperty("jpos.config.regPopulatorClass", "jpos.config.simple.xml.SimpleXmlRegPopulator");
		System.setProperty("jpos.config.populatorFile", "jpos.xml");
	}

	@BeforeEach
	void startPrinter() throws Exception {
		m_Printer = new SparkPrinter("/tmp/ttySPARK0");
	}

	@AfterEach
	void stopPrinter() throws Exception {
		try {
			if (m_Fp.getState() != JposConst.JPOS_S_CLOSED) m_Fp.close();
		} finally {
			m_Printer.close();
		}
	}

	FiscalPrinter openClaimEnable() throws JposException {
		m_Fp.open("SparkFP");
		m_Fp.claim(1000);
		m_Fp.setDeviceEnabled(true);
		m_Printer.takePrinted();
		return m_Fp;
	}

	/** A sales receipt of one item paid in cash, which also opens the day. */
	void sell(String name, long price) throws JposException {
		m_Fp.beginFiscalReceipt(true);
		m_Fp.printRecItem(name, price, 0, 1, 0, "");
		m_Fp.printRecTotal(price, price, "3");
		m_Fp.endFiscalReceipt(false);
	}

	/** What the printer printed since the last call, one string a line. */
	String printed() {
		List<String> lines = m_Printer.takePrinted();
		return String.join("\n", lines);
	}

	static void assertPrinted(String printed, String... lines) {
		for (String line : lines) assertTrue(printed.contains(line), "no \"" + line + "\" in\n" + printed);
	}

	static void assertRefused(int code, int extended, Executable call) {
		JposException e = assertThrows(JposException.class, call);
		assertEquals(code, e.getErrorCode(), e.getMessage());
		assertEquals(extended, e.getErrorCodeExtended(), e.getMessage());
	}
}
