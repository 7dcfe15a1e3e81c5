/*
 * Drives the service's directIO commands through jpos.FiscalPrinter, with FiscalPrinterCase
 * opening, claiming and enabling the device. Integer commands pass a one-cell int array, whose
 * cell carries the argument in and the answer out. String answers come back in the first cell of
 * an Object array, and commands that set text take the text, or an Object array holding it, as the
 * object argument. Expected values are traced from SparkPrinter's state: its status bytes,
 * free-item and memory counts and S1 counters.
 */
package com.evvenor.jpos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jpos.FiscalPrinter;
import jpos.JposConst;

/**
 * The driver commands of directIO.
 */
class DirectIOTest extends FiscalPrinterCase {

	/**
	 * The service writes the answer into data[0].
	 */
	int read(int command) throws Exception {
		int[] data = new int[1];
		m_Fp.directIO(command, data, null);
		return data[0];
	}

	/**
	 * data[0] carries the argument in and the result out, so a set command's answer overwrites the
	 * value passed.
	 */
	int read(int command, int argument) throws Exception {
		int[] data = {argument};
		m_Fp.directIO(command, data, null);
		return data[0];
	}

	/**
	 * The int argument is null; the answer is expected in result[0].
	 */
	Object readObject(int command) throws Exception {
		Object[] result = new Object[1];
		m_Fp.directIO(command, null, result);
		return result[0];
	}

	@Test
	void readsStatusAndCountsThroughAReceipt() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		byte[] status = new byte[3];
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_STATUS, null, status);
		// SparkPrinter's three status bytes start at 0x60, 0x40, 0x40: no document open, no error,
		// shift closed.
		assertArrayEquals(new byte[] {0x60, 0x40, 0x40}, status);

		fp.beginFiscalReceipt(true);
		fp.printRecItem("Хлеб", 455000, 0, 1, 0, "");
		fp.printRecItem("Молоко", 899000, 0, 1, 0, "");
		// SparkPrinter allows 40 items a document and charges 20 memory units an item from 0xFFF.
		// Two items therefore leave 38 items and 0xFFF - 40.
		assertEquals(2, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_DOCITEMSCOUNT));
		assertEquals(38, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCITEMS));
		assertEquals(0xFFF - 40, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCMEMORY));
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_STATUS, null, status);
		// 0x61 marks an open sales document and 0x41 an open shift, which SparkPrinter shows once
		// the first item has been sold.
		assertArrayEquals(new byte[] {0x61, 0x40, 0x41}, status);
		// 45.50 + 89.90 = 135.40, which is 1354000 in JavaPOS's four-decimal units and 13540
		// kopecks in the counters below.
		fp.printRecTotal(1354000, 1354000, "3");
		fp.endFiscalReceipt(false);

		assertEquals(1, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_NUM_DOCS));
		assertEquals(1, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_NUM_FISCAL_DOCS));
		assertEquals(0, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_NUM_NONFISCAL_DOCS));
		assertEquals("00000001", readObject(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_MR_KPK));
		assertEquals("00000000012345", readObject(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_REGNUMBER));
		assertEquals(35, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_NUM_PRINTABLE_CHARACTERS));
		String[] s1 = new String[10];
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_S1INFO_COMPOSITE, null, s1);
		// The composite follows the fields of the S1 reply: shift sales, fiscal documents, Z
		// reports, non-fiscal documents, all documents, then three fixed numbers. Only the first
		// eight cells are fixed; cells 8 and 9 are the printer's time and ddMMyy date, so only the
		// date's length is checked.
		assertArrayEquals(new String[] {"0000000000013540", "00000001", "0000", "00000000", "00000001", "770123456789",
				"00000000012345", "00000000054321"}, java.util.Arrays.copyOf(s1, 8));
		assertEquals(6, s1[9].length());
	}

	@Test
	void readsAndSetsFlagsAndTheTaxChain() throws Exception {
		openClaimEnable();
		// SparkPrinter starts flag 9 at 0xFF, which comes back as -1.
		assertEquals(-1, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_FLAG, 9));
		assertEquals(0, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_USETAXCHAIN));
		// The tax chain setting is stored in flag 7, which reads 0x20 while it is on. This works
		// here because no shift is open yet, and SparkPrinter refuses flag programming in an open
		// shift.
		read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_USETAXCHAIN, 1);
		assertEquals(1, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_USETAXCHAIN));
		assertEquals(0x20, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_FLAG, 7));
		read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_USETAXCHAIN, 0);
		assertEquals(0, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_USETAXCHAIN));
	}

	@Test
	void setsClerkPosIdAndDescriptor42() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_CLERK_NAME, null, "Сидорова");
		// A clerk name of this length is refused, while the shorter one above is kept.
		assertRefused(JposConst.JPOS_E_FAILURE, 13000,
				() -> fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_CLERK_NAME, null, "Сидорова-Петрова-Иванова-Кузнецова"));
		read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_POS_ID, 7);
		// POS id 100 is refused, while 7 is kept and shows as КАССА 07 on the next receipt.
		assertRefused(JposConst.JPOS_E_ILLEGAL, 13000, () -> read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_POS_ID, 100));
		read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_DESCRIPTOR42_VALUE, 42);
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_PRINT_DESCRIPTOR42, null, null);
		// The descriptor value is printed zero-padded to five digits.
		assertPrinted(printed(), "ДЕСКРИПТОР 42", "00042");

		sell("Хлеб", 455000);
		assertPrinted(printed(), "КАССА 07 ДОК N", "КАССИР Сидорова");
	}

	@Test
	void keepsPortAndPasswordAndReportsTheLastRefusal() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		// The port and password start out as the values named in jpos.xml, and each set call is
		// read back straight away.
		assertEquals("/tmp/ttySPARK0", readObject(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_PORTNAME));
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_PORTNAME, null, new Object[] {"/tmp/ttySPARK9"});
		assertEquals("/tmp/ttySPARK9", readObject(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_PORTNAME));
		assertEquals("000000", readObject(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_PASSWORD));
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_PASSWORD, null, new Object[] {"123456"});
		assertEquals("123456", readObject(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_PASSWORD));

		// With the open-shift check off, the raw text goes out as it is. SparkPrinter knows no Q
		// command and refuses it with extended code 49. The driver keeps that refusal as result
		// code 2 with extended 49, and as JPOS_E_FAILURE with 2049 on the JavaPOS side.
		read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_CHECK_OPEN_FOR_DIRECTIO, 0);
		assertRefused(JposConst.JPOS_E_FAILURE, 2049, () -> fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DEVICE, null, "Q"));
		assertEquals(2, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODE));
		assertEquals(49, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODEEXTENDED));
		assertEquals(JposConst.JPOS_E_FAILURE, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODE));
		assertEquals(2049, read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODEEXTENDED));
	}

	@Test
	void sendsRawDeviceCommandsWithTheDayClosedAndOpen() throws Exception {
		FiscalPrinter fp = openClaimEnable();
		read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_CHECK_OPEN_FOR_DIRECTIO, 0);
		// With the check off, the self test prints and the day stays closed.
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DEVICE, null, "E");
		assertPrinted(printed(), "САМОТЕСТ");
		assertFalse(fp.getDayOpened());

		read(FPSparkService.FPTRDIRECTIO_CMD_DRIVER_SET_CHECK_OPEN_FOR_DIRECTIO, 1);
		// With the check on, the service opens the shift before sending the command, so СМЕНА
		// ОТКРЫТА is printed first.
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DEVICE, null, "E");
		assertPrinted(printed(), "СМЕНА ОТКРЫТА", "САМОТЕСТ");
		assertTrue(fp.getDayOpened());
		// Pt prints one line per tax, lettered from А, with НЕТ for a rate that was never set.
		fp.directIO(FPSparkService.FPTRDIRECTIO_CMD_DEVICE, null, "Pt");
		assertPrinted(printed(), "НАЛОГ А");
	}
}
