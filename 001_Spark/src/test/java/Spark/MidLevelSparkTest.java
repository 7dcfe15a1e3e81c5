/*
 * Runs MidLevelSpark's jobs against a SparkPrinter that answers on a pseudo-terminal at PORT. Each
 * test first builds the printer, so that the port exists before InitFP2 or InitFP opens it. It
 * then checks three things: the driver's return codes (0 on success, the Error_ constants on a
 * refusal), the values the driver reads back, and the lines the printer printed, which takePrinted
 * hands over and clears. tearDown releases whatever a test left open. A test that already called
 * DeinitFP sets m_Mid to null, so tearDown does not call it a second time.
 */
package Spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import sparkstandin.SparkPrinter;

/**
 * The driver library's jobs, run against the stand-in printer.
 */
class MidLevelSparkTest {

	static final String PORT = "/tmp/ttySPARK1";
	static final String PASSWORD = "000000";

	SparkPrinter m_Printer;
	MidLevelSpark m_Mid;

	/**
	 * Picks the model the printer reports, then connects by port name; InitFP2 has to return 0 for
	 * the test to go on.
	 */
	MidLevelSpark connect(boolean model800) throws Exception {
		m_Printer = new SparkPrinter(PORT);
		m_Printer.setModel800TK(model800);
		m_Mid = new MidLevelSpark();
		assertEquals(0, m_Mid.InitFP2(PORT, PASSWORD));
		return m_Mid;
	}

	@AfterEach
	void tearDown() {
		// The driver is let go before SparkPrinter.close removes the pseudo-terminal and its link.
		if (m_Mid != null) m_Mid.DeinitFP();
		if (m_Printer != null) m_Printer.close();
	}

	@Test
	void connectsByPortNameReadsTheModelAndCloses() throws Exception {
		MidLevelSpark mid = connect(false);
		// The 617TK model string comes back unchanged, with major version 4 and a print line of
		// 35; the 800TK case below gives 6 and 43.
		assertEquals(SparkPrinter.MODEL_617TK, mid.getVersionString());
		assertEquals(4, mid.GetDeviceMajorVersion());
		assertEquals(35, mid.GetPrintLineSize2());
		assertEquals(0, mid.DeinitFP());
		m_Mid = null;
		// Once DeinitFP has returned, the low-level object no longer reports tr_Status.
		assertNotEquals(LowLevelSpark.tr_Status, mid.GetLowLevel().GetStatus());
	}

	@Test
	void connectsByComNumberThroughBothConstructors() throws Exception {
		// InitFP takes a port number rather than a name. CommPortIdentifier.getPortIdentifier
		// turns a name without a leading slash into /dev/NAME, so port 1 is found at /dev/COM1.
		m_Printer = new SparkPrinter("/dev/COM1");
		m_Printer.setModel800TK(true);
		m_Mid = new MidLevelSpark();
		assertEquals(0, m_Mid.InitFP((byte) 1, PASSWORD));
		assertEquals(6, m_Mid.GetDeviceMajorVersion());
		m_Mid.DeinitFP();

		// This constructor opens COM1 itself.
		m_Mid = new MidLevelSpark(new LowLevelSpark(Logger.getLogger("spark")));
		assertEquals(0, m_Mid.InitFP((byte) 1, PASSWORD));
		assertEquals(43, m_Mid.GetPrintLineSize2());
	}

	@Test
	void opensAndClosesTheShiftAndRefusesAWrongPassword() throws Exception {
		MidLevelSpark mid = connect(false);
		assertEquals(0, mid.GetFPOpen());
		// GetFPOpen reads 1 only between SafeOpenFP and CloseFP.
		assertEquals(0, mid.SafeOpenFP((byte) 1, (byte) 1, "Иванова"));
		assertEquals(1, mid.GetFPOpen());
		assertEquals(0, mid.CloseFP());
		assertEquals(0, mid.GetFPOpen());

		// SparkPrinter compares the W command's password with its own and refuses a mismatch with
		// extended code 41. The driver returns that refusal as Error_BadCPsswd and keeps 41 for
		// GetExtendedErrorCode.
		assertEquals(MidLevelSpark.Error_BadCPsswd, mid.SendPassword("123456"));
		assertEquals("Неправильный пароль", mid.GetErrorText(18));
		assertEquals(41, mid.GetExtendedErrorCode());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void sellsAndPaysOnBothModels(boolean model800) throws Exception {
		MidLevelSpark mid = connect(model800);
		assertEquals(0, mid.SafeOpenFP((byte) 1, (byte) 1, "Иванова"));
		assertEquals(0, mid.SetClerk((byte) 1, "Иванова"));
		// Drops the lines printed while the shift opened, so the checks below see only the
		// receipt.
		m_Printer.takePrinted();

		// A price of 2500 and a quantity of 4000 thousandths give 2500 * 4000 / 1000 = 10000
		// kopecks. SparkPrinter's SI reply lays out that total differently per model: the bits of
		// a double on the 617TK, six reordered bytes on the 800TK. Running this test on both
		// models checks that the driver decodes each layout.
		assertEquals(0, mid.SaleItem((byte) 1, 2500, 4000, (byte) 1, "Молоко"));
		assertEquals(0, mid.GetSIInfo());
		assertEquals(10000.0, mid.GetLowLevel().getReceiptTotal());
		// Means 8 is НАЛИЧНЫЕ; paying 20000 against 10000 prints change of 10000 kopecks, the
		// =100.00 checked below.
		assertEquals(0, mid.Pay((byte) 8, 20000));

		assertEquals(0, mid.GetS1Info());
		// The daily total is the shift's sales in kopecks, zero-padded to 16 digits.
		assertEquals("0000000000010000", mid.GetLowLevel().GetDailyTotalString());
		assertEquals("00000001", mid.GetLowLevel().GetDocumentsNumberString());
		assertEquals("00000001", mid.GetLowLevel().GetTotalDocumentsNumberString());
		List<String> printed = m_Printer.takePrinted();
		assertTrue(printed.contains("Молоко"), printed.toString());
		assertTrue(printed.stream().anyMatch(l -> l.startsWith("СДАЧА") && l.endsWith("=100.00")), printed.toString());
	}

	@Test
	void garbledFramesFailTheCommandAndTheLineGoesOn() throws Exception {
		MidLevelSpark mid = connect(false);
		// The next reply frame carries an inverted LRC, which the driver reports as
		// Error_BadRespond.
		m_Printer.garbleNextReply();
		assertEquals(MidLevelSpark.Error_BadRespond, mid.GetS1Info());
		// The next command is taken as garbled, so the printer answers NAK; the driver returns
		// Error_TransferError.
		m_Printer.garbleNextCommand();
		assertEquals(MidLevelSpark.Error_TransferError, mid.SendPassword(PASSWORD));
		// Both kinds of noise last for one frame only, so the following command succeeds.
		assertEquals(0, mid.GetS1Info());
	}

	@Test
	void headerLinesRoundTripInCyrillicAndTellDoubleWidth() throws Exception {
		MidLevelSpark mid = connect(false);
		assertEquals(0, mid.ProgramHeaderLine((byte) 1, "Магазин Ёлочка №1"));
		assertEquals(0, mid.ProgramHeaderLine((byte) 2, "\u0459Ч\u0459Е\u0459К"));

		assertEquals(0, mid.ReadHeaderLine(1));
		// The line reads back with N in place of №.
		assertEquals("Магазин Ёлочка N1", mid.getHeaderLine((byte) 1).trim());
		assertFalse(mid.getHeaderLineBold((byte) 1));
		assertEquals(0, mid.ReadHeaderLine(2));
		assertEquals("ЧЕК", mid.getHeaderLine((byte) 2).trim());
		assertTrue(mid.getHeaderLineBold((byte) 2));
		assertEquals(MidLevelSpark.Error_BadValue, mid.ReadHeaderLine(9));
	}

	@Test
	void refusedCommandsMapToTheirCodes() throws Exception {
		MidLevelSpark mid = connect(false);
		// With no shift open, SparkPrinter refuses a sale with extended code 43, which comes back
		// as Error_BadCommand.
		assertEquals(MidLevelSpark.Error_BadCommand, mid.SaleItem((byte) 1, 1000, 100, (byte) 1, "Хлеб"));
		assertEquals(43, mid.GetExtendedErrorCode());

		assertEquals(0, mid.SafeOpenFP((byte) 1, (byte) 1, "Иванова"));
		// The shift is open but no cashier is signed on, so the sale is refused as
		// Error_NoCashier.
		assertEquals(MidLevelSpark.Error_NoCashier, mid.SaleItem((byte) 1, 1000, 100, (byte) 1, "Хлеб"));
		// SparkPrinter refuses flag programming while a shift is open, with extended code 63.
		assertEquals(MidLevelSpark.Error_BadCommand, mid.ProgramFlag((byte) 5, (byte) 0));
		assertEquals(63, mid.GetExtendedErrorCode());

		// Pushes the shift start back 25 hours. Signing on a clerk still works, but a sale in a
		// shift of 24 hours or more is refused as Error_Z1RptRequired.
		m_Printer.setShiftOverdue();
		assertEquals(0, mid.SetClerk((byte) 1, "Иванова"));
		assertEquals(MidLevelSpark.Error_Z1RptRequired, mid.SaleItem((byte) 1, 1000, 100, (byte) 1, "Хлеб"));
	}
}
