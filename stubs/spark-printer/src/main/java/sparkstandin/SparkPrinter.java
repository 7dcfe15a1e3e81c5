package sparkstandin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Spark fiscal printer, a device that is not rebuilt here. It makes a
 * pseudo-terminal pair with socat, leaves the host side at the given path for the driver to open,
 * and answers the driver's protocol on the device side with just enough state (shift, cashiers,
 * the open document, counters, flags, tax rates, header lines, payment means, a clock) for every
 * reply to be computed from the commands it was sent. What the printer would print goes to
 * standard output and is kept for a test to read.
 */
public class SparkPrinter implements Closeable {

	public static final String MODEL_617TK = "ФР  С П А Р К - 6 1 7 Т К вер. 3.20";
	public static final String MODEL_800TK = "ФР  С П А Р К - 8 0 0 Т К вер. 1.0 ";

	/** Paper status nibbles of the ENQT reply, for setPaper. */
	public static final int PAPER_OK = 0x0;
	public static final int PAPER_NEAR_END = 0x4;
	public static final int PAPER_OUT = 0xE;

	static final byte STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, ENQ2 = 0x11, NAK = 0x15, ENQT = 0x1A;

	// S1 error group and code: bad value 13, no cashier 11, bad command 10.
	static final int ERR_BAD_VALUE = 0x10, ERR_NO_CASHIER = 0x18, ERR_BAD_COMMAND = 0x1C;

	static final int DOC_NONE = 0, DOC_SALE = 1, DOC_REFUND = 2, DOC_CASH = 3, DOC_TEXT = 4;
	static final int MAX_DOC_ITEMS = 40;

	/** Device code page to Unicode; 0 where the printer has no character. */
	static final char[] DECODE = new char[256];
	static final Map<Character, Integer> ENCODE = new HashMap<>();
	static {
		for (int b = 32; b < 127; b++) DECODE[b] = (char) b;
		for (int b = 0x80; b <= 0x85; b++) DECODE[b] = (char) ('А' + b - 0x80);
		DECODE[0x86] = 'Ё';
		for (int b = 0x87; b <= 0xA0; b++) DECODE[b] = (char) ('Ж' + b - 0x87);
		for (int b = 0xB0; b <= 0xB5; b++) DECODE[b] = (char) ('а' + b - 0xB0);
		DECODE[0xB6] = 'ё';
		for (int b = 0xB7; b <= 0xD0; b++) DECODE[b] = (char) ('ж' + b - 0xB7);
		String signs = "«»€єҐ•§°";
		for (int i = 0; i < signs.length(); i++) DECODE[0xA1 + i] = signs.charAt(i);
		DECODE[0xE0] = '†';
		DECODE[0xE4] = '‡';
		for (int b = 0; b < 256; b++) if (DECODE[b] != 0) ENCODE.put(DECODE[b], b);
	}

	private final String m_HostPath;
	private final File m_Dir;
	private final Process m_Socat;
	private final InputStream m_In;
	private final OutputStream m_Out;
	private final Thread m_Thread;

	// settings and the conditions a till meets
	private String m_Password = "000000";
	private String m_Model = MODEL_617TK;
	private int m_ReceiptPaper = PAPER_OK;
	private int m_JournalPaper = PAPER_OK;
	private Duration m_ClockOffset = Duration.ZERO;

	// protocol state
	private int m_ErrorBits = 0;
	private int m_ExtendedError = 0;
	private boolean m_StatusPending = false;
	// line noise on the next frame in or out
	private boolean m_GarbleCommand = false;
	private boolean m_GarbleReply = false;

	// fiscal state
	private int m_PosNumber = 0;
	private final Map<Integer, String[]> m_Cashiers = new HashMap<>();
	private int m_CashierOn = 0;
	private boolean m_ShiftOpen = false;
	private LocalDateTime m_ShiftStart;
	private final int[] m_Flags = new int[23];
	private final int[] m_TaxRates = {-1, -1, -1, -1};
	private final byte[][] m_HeaderLines = new byte[9][];
	private final String[] m_MeanNames = new String[10];

	// the open document
	private int m_Doc = DOC_NONE;
	private int m_DocNumber;
	private int m_DocItems;
	private long m_DocTotal;
	private long m_DocPaid;
	private boolean m_TotalPrinted;

	// counters
	private long m_ShiftSales;
	private int m_ShiftFiscalDocs;
	private int m_ShiftNonFiscalDocs;
	private int m_ZReports;
	private int m_AllDocs;
	private int m_LastFiscalDoc;

	private final List<String> m_Printed = new ArrayList<>();

	/**
	 * Starts socat and the device; the driver opens hostPath (e.g. /tmp/ttySPARK0 or /dev/COM1).
	 */
	public SparkPrinter(String hostPath) throws IOException {
		m_HostPath = hostPath;
		m_Dir = Files.createTempDirectory("sparkstandin").toFile();
		File device = new File(m_Dir, "device");
		new File(hostPath).delete();
		m_Socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostPath, "pty,raw,echo=0,link=" + device)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 100 && !(device.exists() && new File(hostPath).exists()); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		if (!device.exists()) {
			m_Socat.destroy();
			throw new IOException("socat made no pseudo-terminal at " + hostPath);
		}
		m_In = new FileInputStream(device);
		m_Out = new FileOutputStream(device);
		m_Flags[9] = 0xFF;
		for (int i = 1; i <= 7; i++) m_MeanNames[i] = "ПЛАТЕЖ " + i;
		m_MeanNames[8] = "НАЛИЧНЫЕ";
		m_Thread = new Thread(this::serve, "spark-standin");
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	/** Usage: SparkPrinter [hostPath] [--800tk] [--password P] */
	public static void main(String[] args) throws Exception {
		String host = "/tmp/ttySPARK0";
		boolean model800 = false;
		String password = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--800tk")) model800 = true;
			else if (args[i].equals("--password")) password = args[++i];
			else host = args[i];
		}
		SparkPrinter printer = new SparkPrinter(host);
		printer.setModel800TK(model800);
		if (password != null) printer.setPassword(password);
		System.out.println("Spark stand-in " + printer.m_Model.trim() + " on " + host);
		Runtime.getRuntime().addShutdownHook(new Thread(printer::close));
		printer.m_Thread.join();
	}

	public synchronized void setModel800TK(boolean model800) {
		m_Model = model800 ? MODEL_800TK : MODEL_617TK;
	}

	public synchronized void setPassword(String password) {
		m_Password = password;
	}

	public synchronized void setPaper(int receipt, int journal) {
		m_ReceiptPaper = receipt;
		m_JournalPaper = journal;
	}

	/** Opens the shift as if it had been opened 25 hours ago, so a Z report is due. */
	public synchronized void setShiftOverdue() {
		m_ShiftOpen = true;
		m_ShiftStart = now().minusHours(25);
	}

	/** Line noise: the next command arrives garbled, so the printer answers NAK. */
	public synchronized void garbleNextCommand() {
		m_GarbleCommand = true;
	}

	/** Line noise: the next frame the printer sends arrives with a wrong LRC. */
	public synchronized void garbleNextReply() {
		m_GarbleReply = true;
	}

	/** The lines printed since the last call. */
	public synchronized List<String> takePrinted() {
		List<String> lines = new ArrayList<>(m_Printed);
		m_Printed.clear();
		return lines;
	}

	@Override
	public void close() {
		m_Socat.destroy();
		try {
			m_In.close();
			m_Out.close();
		} catch (IOException e) {
			// the device is gone with socat
		}
		new File(m_Dir, "device").delete();
		m_Dir.delete();
		new File(m_HostPath).delete();
	}

	private void serve() {
		try {
			int b;
			while ((b = m_In.read()) >= 0) {
				if (b == STX) {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					int lrc = ETX;
					while ((b = m_In.read()) >= 0 && b != ETX) {
						text.write(b);
						lrc ^= b;
					}
					if (m_In.read() != lrc || garbled()) {
						m_Out.write(NAK);
					} else {
						command(text.toByteArray());
					}
				} else {
					status(b);
				}
			}
		} catch (IOException e) {
			// socat ended
		}
	}

	private synchronized void status(int b) throws IOException {
		switch (b) {
		case ENQ:
			send(new byte[] {(byte) s0(), (byte) s1()});
			break;
		case ENQ2:
			send(new byte[] {(byte) s2(), 0x40});
			break;
		case ENQT:
			send(enqtText());
			break;
		case ACK:
			// The host ACKs every frame; only the one after a refusal asks for the status frame.
			if (m_StatusPending) {
				m_StatusPending = false;
				send(new byte[] {(byte) s0(), (byte) s1()});
			}
			break;
		default:
			break;
		}
	}

	private int s0() {
		int s = 0x60;
		if (m_Doc == DOC_SALE) s |= 0x01;
		else if (m_Doc != DOC_NONE) s |= 0x02;
		return s;
	}

	private int s1() {
		return 0x40 | m_ErrorBits | (m_ReceiptPaper == PAPER_OUT ? 0x01 : 0);
	}

	private int s2() {
		return 0x40 | (m_ShiftOpen ? 0x01 : 0) | (overdue() ? 0x20 : 0);
	}

	private boolean major6() {
		return m_Model.equals(MODEL_800TK);
	}

	private boolean overdue() {
		return m_ShiftOpen && Duration.between(m_ShiftStart, now()).toHours() >= 24;
	}

	private LocalDateTime now() {
		return LocalDateTime.now().plus(m_ClockOffset);
	}

	private byte[] enqtText() {
		byte[] t = new byte[major6() ? 25 : 24];
		java.util.Arrays.fill(t, (byte) '0');
		t[0] = (byte) s0();
		t[1] = (byte) s1();
		t[2] = (byte) s2();
		t[5] = (byte) ('0' + (m_ExtendedError >> 4));
		t[6] = (byte) ('0' + (m_ExtendedError & 0x0F));
		int memory = 0xFFF - 20 * m_DocItems;
		t[8] = (byte) ('0' + (memory >> 8));
		t[9] = (byte) ('0' + ((memory >> 4) & 0x0F));
		t[10] = (byte) ('0' + (memory & 0x0F));
		t[11] = (byte) ('0' + MAX_DOC_ITEMS - m_DocItems);
		t[15] = (byte) ('0' + m_ReceiptPaper);
		t[16] = (byte) ('0' + m_JournalPaper);
		if (m_ShiftOpen) {
			int[] start = {m_ShiftStart.getDayOfMonth(), m_ShiftStart.getMonthValue(), m_ShiftStart.getYear() % 100,
					m_ShiftStart.getHour(), m_ShiftStart.getMinute(), m_ShiftStart.getSecond()};
			for (int i = 0; i < 6; i++) t[17 + i] = (byte) ('0' + start[i]);
		}
		return t;
	}

	private synchronized boolean garbled() {
		boolean garbled = m_GarbleCommand;
		m_GarbleCommand = false;
		return garbled;
	}

	private void send(byte[] text) throws IOException {
		byte[] frame = new byte[text.length + 3];
		frame[0] = STX;
		int lrc = ETX;
		for (int i = 0; i < text.length; i++) {
			frame[i + 1] = text[i];
			lrc ^= text[i];
		}
		frame[text.length + 1] = ETX;
		frame[text.length + 2] = (byte) (m_GarbleReply ? ~lrc : lrc);
		m_GarbleReply = false;
		m_Out.write(frame);
		m_Out.flush();
	}

	static String decode(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			// 0x7F only marks the next character as double width
			if (b != 0x7F) s.append(DECODE[b] != 0 ? DECODE[b] : '?');
		}
		return s.toString();
	}

	static byte[] encode(String s) {
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < s.length(); i++) bytes[i] = (byte) (int) ENCODE.getOrDefault(s.charAt(i), (int) '?');
		return bytes;
	}

	/** A refused command: the S1 error and extended code the host reads back. */
	static class Refusal extends Exception {
		final int m_Bits;
		final int m_Extended;

		Refusal(int bits, int extended) {
			super(null, null, false, false);
			m_Bits = bits;
			m_Extended = extended;
		}
	}

	private synchronized void command(byte[] raw) throws IOException {
		String c = decode(raw);
		try {
			byte[] reply = execute(c, raw);
			m_ErrorBits = 0;
			m_ExtendedError = 0;
			if (reply != null) send(reply);
			else m_Out.write(ACK);
		} catch (Refusal r) {
			m_ErrorBits = r.m_Bits;
			m_ExtendedError = r.m_Extended;
			m_StatusPending = true;
			m_Out.write(ENQ);
		} catch (RuntimeException e) {
			// a field that does not parse
			m_ErrorBits = ERR_BAD_VALUE;
			m_ExtendedError = 1;
			m_StatusPending = true;
			m_Out.write(ENQ);
		}
		m_Out.flush();
	}

	/** Carries out one command; returns the reply frame's text, or null for a plain ACK. */
	private byte[] execute(String c, byte[] raw) throws Refusal {
		char first = c.isEmpty() ? 0 : c.charAt(0);
		if (first >= ' ' && first <= '(') {
			saleLine(DOC_SALE, c, 1);
			return null;
		}
		if ("Я«»€єҐ•§°".indexOf(first) >= 0) {
			saleLine(DOC_SALE, c, -1);
			return null;
		}
		switch (first) {
		case 'S':
			return info(c);
		case 'W':
			if (!c.substring(3).equals(m_Password)) throw new Refusal(ERR_BAD_VALUE, 41);
			return null;
		case 'P':
			program(c, raw);
			return null;
		case '5':
			for (Map.Entry<Integer, String[]> cashier : m_Cashiers.entrySet()) {
				if (cashier.getValue()[0].equals(c.substring(1))) {
					m_CashierOn = cashier.getKey();
					return null;
				}
			}
			throw new Refusal(ERR_BAD_VALUE, 41);
		case '6':
			m_CashierOn = 0;
			return null;
		case 'o':
			if (m_ShiftOpen) throw new Refusal(ERR_BAD_COMMAND, 68);
			m_ShiftOpen = true;
			m_ShiftStart = now();
			print("СМЕНА ОТКРЫТА " + stamp());
			return null;
		case 'z':
			requireShift();
			m_ShiftOpen = false;
			print("СМЕНА ЗАКРЫТА " + stamp());
			return null;
		case 'd':
			saleLine(DOC_REFUND, c, 1);
			return null;
		case '‡':
			saleLine(DOC_REFUND, c, -1);
			return null;
		case 'q':
			requireDoc(DOC_SALE);
			correction(Long.parseLong(c.substring(2, 12)) * (c.charAt(1) == '-' ? -1 : 1), c.substring(12));
			return null;
		case 'p':
			requireDoc(DOC_SALE);
			long percent = Long.parseLong(c.substring(2, 6)) * (c.charAt(1) == '-' ? -1 : 1);
			correction(Math.round(m_DocTotal * percent / 10000.0), String.format("%s%d.%02d%%", percent < 0 ? "-" : "+", Math.abs(percent) / 100, Math.abs(percent) % 100));
			return null;
		case '3':
			requireDoc(DOC_SALE);
			print(line("ПОДИТОГ", money(m_DocTotal)));
			return null;
		case 'g':
			print(line("ДЕСКРИПТОР 42", c.substring(1)));
			return null;
		case '2':
		case '1':
			requireDoc(DOC_SALE);
			if (overdue()) throw new Refusal(ERR_BAD_COMMAND, 63);
			int mean = c.charAt(1) - '0';
			payment(mean, first == '2' ? Long.parseLong(c.substring(2, 12)) : Math.max(m_DocTotal - m_DocPaid, 0));
			return null;
		case 'f':
			requireDoc(DOC_REFUND);
			if (overdue()) throw new Refusal(ERR_BAD_COMMAND, 63);
			payment(c.charAt(1) - '0', Long.parseLong(c.substring(2, 12)));
			return null;
		case '7':
			if (m_Doc != DOC_SALE && m_Doc != DOC_REFUND) throw new Refusal(ERR_BAD_COMMAND, 47);
			print("ЧЕК АННУЛИРОВАН");
			closeDoc();
			return null;
		case '9':
			cash(c);
			return null;
		case 't':
			requireDoc(DOC_CASH);
			print(line("ИТОГ", money(m_DocTotal)));
			m_ShiftFiscalDocs++;
			m_LastFiscalDoc = m_DocNumber;
			closeDoc();
			return null;
		case '8':
			if (m_Doc == DOC_NONE) openDoc(DOC_TEXT, null);
			requireDoc(DOC_TEXT);
			print(c.substring(2, c.length() - 1).stripTrailing());
			if (c.charAt(1) == '1') {
				m_ShiftNonFiscalDocs++;
				closeDoc();
			}
			return null;
		case 'I':
			report(c.charAt(2));
			return null;
		case 'E':
			print("САМОТЕСТ " + m_Model.trim() + ": НОРМА");
			return null;
		case 'x':
			print("ТЕСТОВАЯ ПЕЧАТЬ " + m_Model.trim());
			print("НОМЕР КАССЫ " + m_PosNumber + "  СМЕНА " + (m_ShiftOpen ? "ОТКРЫТА" : "ЗАКРЫТА"));
			for (int i = 0; i < 4; i++) print("НАЛОГ " + (i + 1) + ": " + (m_TaxRates[i] < 0 ? "НЕТ" : m_TaxRates[i] + "%"));
			print("ТЕСТ ЗАВЕРШЕН");
			return null;
		case 'e':
			return null;
		default:
			throw new Refusal(ERR_BAD_COMMAND, 49);
		}
	}

	private byte[] info(String c) throws Refusal {
		switch (c.substring(1)) {
		case "V":
			return concat(encode("SV"), encode(m_Model));
		case "1":
			LocalDateTime t = now();
			return encode(String.format("S1%02d %016d %08d %04d %08d %08d %s %s %s %s %s", m_CashierOn, m_ShiftSales,
					m_ShiftFiscalDocs, m_ZReports, m_ShiftNonFiscalDocs, m_AllDocs, "770123456789", "00000000012345",
					"00000000054321", t.format(DateTimeFormatter.ofPattern("HHmmss")),
					t.format(DateTimeFormatter.ofPattern("ddMMyy"))));
		case "3":
			StringBuilder s = new StringBuilder("S3");
			for (int rate : m_TaxRates) s.append(rate < 0 ? "FFFF" : String.format("%04d", rate)).append(' ');
			for (int i = 1; i <= (major6() ? 22 : 20); i++) s.append(String.format("%02X", m_Flags[i]));
			return encode(pad(s.toString(), major6() ? 67 : 63, '0'));
		case "I":
			return encode(pad("SI" + receiptTotalNibbles(), major6() ? 30 : 38, '0'));
		case "\"":
			return encode(pad("0215", 26, '0') + String.format("%08d", m_LastFiscalDoc));
		default:
			if (c.charAt(1) == 'K') {
				int n = c.charAt(2) - '0';
				byte[] line = m_HeaderLines[n] == null ? new byte[0] : m_HeaderLines[n];
				byte[] padded = encode(pad("", major6() ? 42 : 48, ' '));
				System.arraycopy(line, 0, padded, 0, Math.min(line.length, padded.length));
				return concat(encode(c.substring(0, 3)), padded);
			}
			throw new Refusal(ERR_BAD_COMMAND, 49);
		}
	}

	/** The open receipt's total in kopecks, laid out as each model sends it. */
	private String receiptTotalNibbles() {
		long total = (m_Doc == DOC_SALE || m_Doc == DOC_REFUND) ? m_DocTotal : 0;
		int[] bytes = new int[8];
		if (major6()) {
			int[] shift = {32, 40, 0, 8, 16, 24};
			for (int i = 0; i < 6; i++) bytes[i] = (int) ((total >> shift[i]) & 0xFF);
		} else {
			long bits = Double.doubleToLongBits(total);
			for (int i = 0; i < 8; i++) bytes[i] = (int) ((bits >> (8 * i)) & 0xFF);
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < (major6() ? 6 : 8); i++) s.append((char) ('0' + (bytes[i] >> 4))).append((char) ('0' + (bytes[i] & 0x0F)));
		return s.toString();
	}

	private void program(String c, byte[] raw) throws Refusal {
		switch (c.charAt(1)) {
		case 'N':
			m_PosNumber = Integer.parseInt(c.substring(2));
			break;
		case 'C':
			m_Cashiers.put(Integer.parseInt(c.substring(2, 4)), new String[] {c.substring(4, 9), c.substring(9)});
			break;
		case 'E':
			m_MeanNames[c.charAt(2) - '0'] = c.substring(4).trim();
			break;
		case 'J':
			if (m_ShiftOpen) throw new Refusal(ERR_BAD_COMMAND, 63);
			m_Flags[Integer.parseInt(c.substring(2, 4))] = Integer.parseInt(c.substring(4, 6), 16);
			break;
		case 'T':
			for (int i = 0; i < 4; i++) m_TaxRates[i] = Integer.parseInt(c.substring(2 + 2 * i, 4 + 2 * i));
			break;
		case 't':
			for (int i = 0; i < 4; i++) print(line("НАЛОГ " + (char) ('А' + i), m_TaxRates[i] < 0 ? "НЕТ" : m_TaxRates[i] + "%"));
			break;
		case 'H':
			int n = c.charAt(2) - '0';
			if (n < 1 || n > 8) throw new Refusal(ERR_BAD_VALUE, 1);
			m_HeaderLines[n] = java.util.Arrays.copyOfRange(raw, 3, raw.length);
			break;
		case 'G':
			LocalDate date = LocalDate.of(2000 + Integer.parseInt(c.substring(6, 8)), Integer.parseInt(c.substring(4, 6)), Integer.parseInt(c.substring(2, 4)));
			m_ClockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.of(date, now().toLocalTime()));
			break;
		case 'F':
			LocalTime time = LocalTime.of(Integer.parseInt(c.substring(2, 4)), Integer.parseInt(c.substring(4, 6)), Integer.parseInt(c.substring(6, 8)));
			m_ClockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.of(now().toLocalDate(), time));
			break;
		default:
			throw new Refusal(ERR_BAD_COMMAND, 49);
		}
	}

	private void requireShift() throws Refusal {
		if (!m_ShiftOpen) throw new Refusal(ERR_BAD_COMMAND, 43);
	}

	/** Sales, refunds and cash need a cashier in an open shift that is not over 24 hours old. */
	private void requireCashierInShift() throws Refusal {
		requireShift();
		if (m_CashierOn == 0) throw new Refusal(ERR_NO_CASHIER, 46);
		if (overdue()) throw new Refusal(ERR_BAD_COMMAND, 63);
	}

	private void requireDoc(int doc) throws Refusal {
		if (m_Doc != doc) throw new Refusal(ERR_BAD_COMMAND, 47);
	}

	/** A sale or refund line (sign 1) or its cancellation (sign -1): price, quantity, section, name. */
	private void saleLine(int doc, String c, int sign) throws Refusal {
		requireCashierInShift();
		if (m_Doc != DOC_NONE && m_Doc != doc) throw new Refusal(ERR_BAD_COMMAND, 47);
		long price = Long.parseLong(c.substring(1, 9));
		long quantity = Long.parseLong(c.substring(9, 17));
		String name = c.substring(19);
		if (m_Doc == DOC_NONE) openDoc(doc, doc == DOC_REFUND ? "ВОЗВРАТ" : "ПРОДАЖА");
		if (m_DocItems >= MAX_DOC_ITEMS) throw new Refusal(ERR_BAD_COMMAND, 48);
		long amount = sign * price * quantity / 1000;
		m_DocTotal += amount;
		m_DocItems++;
		if (price == 0) {
			print(name);
		} else {
			print((sign < 0 ? "СТОРНО " : "") + name);
			print(line(String.format("  %d.%03d x %s", quantity / 1000, quantity % 1000, money(price).substring(1)), money(amount)));
		}
	}

	private void correction(long amount, String text) {
		m_DocTotal += amount;
		print(line((amount < 0 ? "СКИДКА " : "НАДБАВКА ") + text, money(amount)));
	}

	private void payment(int mean, long amount) {
		if (!m_TotalPrinted) {
			print(line(m_Doc == DOC_REFUND ? "ИТОГ ВОЗВРАТА" : "ИТОГ", money(m_DocTotal)));
			m_TotalPrinted = true;
		}
		m_DocPaid += amount;
		print(line(m_MeanNames[mean], money(amount)));
		if (m_DocPaid >= m_DocTotal) {
			if (m_DocPaid > m_DocTotal) print(line("СДАЧА", money(m_DocPaid - m_DocTotal)));
			if (m_Doc == DOC_SALE) m_ShiftSales += m_DocTotal;
			m_ShiftFiscalDocs++;
			m_LastFiscalDoc = m_DocNumber;
			closeDoc();
		}
	}

	private void cash(String c) throws Refusal {
		requireCashierInShift();
		if (m_Doc != DOC_NONE) throw new Refusal(ERR_BAD_COMMAND, 47);
		long amount = Long.parseLong(c.substring(3, 13));
		openDoc(DOC_CASH, c.charAt(1) == '1' ? "ВНЕСЕНИЕ" : "ВЫПЛАТА");
		m_DocTotal = amount;
		print(line(m_MeanNames[c.charAt(2) - '0'], money(amount)));
	}

	private void report(char kind) throws Refusal {
		if (m_Doc != DOC_NONE) throw new Refusal(ERR_BAD_COMMAND, 47);
		if (kind == 'Z') requireShift();
		else if (kind != 'X') throw new Refusal(ERR_BAD_COMMAND, 49);
		openDoc(DOC_TEXT, kind + "-ОТЧЕТ");
		print(line("ПРОДАЖИ ЗА СМЕНУ", money(m_ShiftSales)));
		print(line("ФИСКАЛЬНЫХ ДОКУМЕНТОВ", String.valueOf(m_ShiftFiscalDocs)));
		print(line("НЕФИСКАЛЬНЫХ ДОКУМЕНТОВ", String.valueOf(m_ShiftNonFiscalDocs)));
		if (kind == 'Z') {
			m_ZReports++;
			print(line("Z-ОТЧЕТ N", String.valueOf(m_ZReports)));
			m_ShiftOpen = false;
			m_ShiftSales = 0;
			m_ShiftFiscalDocs = 0;
			m_ShiftNonFiscalDocs = 0;
		}
		closeDoc();
	}

	private void openDoc(int doc, String title) {
		m_Doc = doc;
		m_DocNumber = m_AllDocs + 1;
		m_DocItems = 0;
		m_DocTotal = 0;
		m_DocPaid = 0;
		m_TotalPrinted = false;
		for (int i = 1; i <= 8; i++) {
			String header = m_HeaderLines[i] == null ? "" : decode(m_HeaderLines[i]).strip();
			if (!header.isEmpty()) print(header);
		}
		print(line(String.format("КАССА %02d ДОК N %04d", m_PosNumber, m_DocNumber), stamp()));
		if (m_CashierOn != 0) print("КАССИР " + m_Cashiers.get(m_CashierOn)[1].strip());
		if (title != null) print(title);
	}

	private void closeDoc() {
		m_Doc = DOC_NONE;
		m_DocItems = 0;
		m_AllDocs++;
		print("------------------------------");
	}

	private void print(String line) {
		m_Printed.add(line);
		System.out.println("[SPARK] " + line);
	}

	private String stamp() {
		return now().format(DateTimeFormatter.ofPattern("dd.MM.yy HH:mm"));
	}

	private String line(String left, String right) {
		int width = major6() ? 47 : 35;
		return left + " ".repeat(Math.max(1, width - left.length() - right.length())) + right;
	}

	static String money(long kopecks) {
		return (kopecks < 0 ? "=-" : "=") + Math.abs(kopecks) / 100 + "." + String.format("%02d", Math.abs(kopecks) % 100);
	}

	static String pad(String s, int length, char c) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < length) b.append(c);
		return b.toString();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
