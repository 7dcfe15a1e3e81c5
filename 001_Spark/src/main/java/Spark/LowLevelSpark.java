/*
 * Runs a framed serial protocol with one device. PrepareCommand builds STX, the payload, ETX and
 * an XOR checksum, and ExecTransaction writes that frame. AcceptData then reads a single control
 * byte or a whole reply frame, checks the frame's checksum and picks an Accept method by the
 * reply's leading characters; that method acknowledges the reply and copies or parses it into a
 * buffer kept for that kind of reply. The status methods send a single poll byte instead and parse
 * the answer into CT and the extended-status fields. The port and its streams are static, so all
 * instances share one connection. CommandToSend, ReceiveBuffer and iCommandLength are reused by
 * every exchange, so two exchanges must never run at the same time.
 */
package Spark;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LowLevelSpark {

	/**
	 * Set only by the constructor and used without null checks, so it must never be null.
	 */
	private Logger m_Logger;
	/**
	 * These four fields are static, so opening a port through one instance replaces the port that
	 * every instance uses; a null port means none is open, which FP_Present and the status methods
	 * test.
	 */
	static CommPortIdentifier portIdentifier;
	static SerialPort port = null;
	static OutputStream os = null;
	static InputStream is = null;

	/**
	 * Steps stored in TransProgress, set in this order by ExecTransaction; tes_Completed is
	 * reached only when the device answers with ACK.
	 */
	static final int tes_NotStarted = 0;
	static final int tes_Data_Prepared = 1;
	static final int tes_DevicePresent = 2;
	static final int tes_DataSent = 3;
	static final int tes_DevicePresent2 = 4;
	static final int tes_Completed = 5;

	/**
	 * Size of CommandToSend; a payload of n characters takes n + 3 bytes, so at most 297
	 * characters fit.
	 */
	static int MAX_COMMAND_LENGTH = 300;
	/**
	 * Size of ReceiveBuffer; the read loops in AcceptData stop at index 119 even when no ETX has
	 * arrived.
	 */
	static int MAX_DATA_BUFFER_LENGTH = 120;

	/**
	 * Holds both whole frames and single control bytes; SendChar and the ENQ branch of AcceptData
	 * overwrite index 0.
	 */
	byte[] CommandToSend;
	/**
	 * Index 0 holds the first byte read, the ETX sits at iCommandLength and the LRC follows it.
	 */
	byte[] ReceiveBuffer;
	/**
	 * When sending, it is the payload length plus one, which is the index of the ETX; after a
	 * reply it is the index of the received ETX. CalcLRC reads it, so it must be set before each
	 * checksum.
	 */
	int iCommandLength;
	/**
	 * CT[0] and CT[1] come from the ENQ status reply and CT[2] and CT[3] from the ENQ2 reply,
	 * while an extended status overwrites CT[0..2]. ExecTransaction treats bit 2 of CT[0] as busy.
	 */
	byte[] CT;
	/**
	 * Filled by extended-status and Se replies; the two counters stay at -1 until the first
	 * extended status arrives.
	 */
	public int ExtendedStatus_ErrorCode = 0;
	public int ExtendedStatus_FreeDocItems = -1;
	public int ExtendedStatus_FreeDocMemory = -1;

	/**
	 * Picks the expected reply lengths in AcceptS3, AcceptSI, AcceptStatus and AcceptData, and a
	 * value of 3 or more makes the ENQ branch of AcceptData also request an extended status.
	 */
	int DeviceMajorVersion = 3;
	int DeviceMinorVersion = 0;
	int PrintLineSize = 35;
	int PrintLineSize2 = 35;
	/**
	 * Each Accept method copies its frame without the leading STX, so for example S1Data[0] holds
	 * the 'S' of the reply.
	 */
	byte[] S1Data;
	byte[] SeData;
	byte[] S3Data;
	byte[] SQuotaData;
	byte[] SIData;
	/**
	 * Index 0 stays unused; AcceptS3 fills indexes 1 to 20, 21 or 22 depending on
	 * DeviceMajorVersion.
	 */
	public byte[] S3Flags;
	public int[] iS3Flags;
	public byte[] TaxRates;

	/**
	 * Last receipt total parsed by AcceptSI, and 0.0 until an SI reply has been read.
	 */
	private double m_dSI_ReceiptTotal = 0.0;

	static final int bit_0 = 1;
	static final int bit_1 = 2;
	static final int bit_2 = 4;
	static final int bit_3 = 8;
	static final int bit_4 = 16;
	static final int bit_5 = 32;
	static final int bit_6 = 64;
	static final int bit_7 = 128;
	/**
	 * Same masks as bit_0 to bit_7, indexed by bit number.
	 */
	static final int[] bits = {1, 2, 4, 8, 16, 32, 64, 128};

	/**
	 * Negative codes are transport failures and others name the kind of reply; tr_Ok and tr_Ack
	 * are both 0, so a plain ACK reads as success.
	 */
	public static final int tr_ProtocolError = -5;
	public static final int tr_RxTimeOut = -4;
	public static final int tr_TxTimeOut = -3;
	public static final int tr_NoDevice = -2;
	public static final int tr_PortNotAvailable = -1;
	public static final int tr_Ok = 0;
	public static final int tr_Ack = 0;
	public static final int tr_Nak = 1;
	public static final int tr_Status = 2;
	public static final int tr_S1 = 3;
	public static final int tr_S9 = 4;
	public static final int tr_Status2 = 5;
	public static final int tr_S2 = 6;
	public static final int tr_S3 = 7;
	public static final int tr_ST = 8;
	public static final int tr_Version = 9;
	public static final int tr_Se = 10;
	public static final int tr_SI = 11;
	public static final int tr_Sf = 12;
	public static final int tr_Sg = 13;
	public static final int tr_Sh = 14;
	public static final int tr_Si = 15;
	public static final int tr_StatusT = 16;
	public static final int tr_SQuota = 17;
	public static final int tr_Header = 18;
	public static final int tr_SNZ1 = 19;
	public static final int tr_SNZ2 = 20;
	public static final int tr_SX = 21;
	public static final int tr_SM = 22;
	public static final int tr_SR = 23;
	public static final int tr_SY = 24;

	public double getReceiptTotal() {
		return m_dSI_ReceiptTotal;
	}

	/**
	 * Returns the field itself rather than a copy, so the caller sees every later AcceptS1
	 * overwrite.
	 */
	public byte[] GetS1Data() {
		return S1Data;
	}

	/**
	 * Error_UnknownError has the same value -1 as tr_PortNotAvailable, and Error_NoErrors the same
	 * value 0 as tr_Ok, so callers can't tell these pairs apart by number.
	 */
	static int Error_UnknownError = -1;
	static int Error_NoErrors = 0;
	static final byte STX       = (byte)0x02;
	static final byte ETX       = (byte)0x03;
	static final byte EOT       = (byte)0x04;
	static final byte ENQ       = (byte)0x05;
	static final byte ACK       = (byte)0x06;
	/**
	 * ENQ2 and ENQT are the polls that GetStatus2 and GetStatusT send in place of ENQ.
	 */
	static final byte ENQ2      = (byte)0x11;
	static final byte NAK       = (byte)0x15;
	static final byte ENQT      = (byte)0x1A;
	/**
	 * The value InputStream.read returns at end of stream.
	 */
	static final int NoData = -1;

	int TransProgress = 0;
	/**
	 * Set to true after ExecTransaction writes a frame and to false after GetStatus or
	 * GetStatusNoPresenceCheck has polled.
	 */
	boolean bCommandSent_Status = true;

	int Busy_Counter = 0;
	/**
	 * ExecTransaction sends a busy command at most this many times in total before it gives up.
	 */
	int Busy_RetryCounts = 30;
	int Busy_RetryIdleTime = 330; // 1/3 of a second


	/**
	 * Removes sign extension, so the byte 0xC8, which Java holds as -56, becomes 200.
	 */
	public int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}
	
	public long unsignedByteToLong(byte b) {
		return b & 0xFF;
	}

	/**
	 * NumByte 1 to 3 selects CT[0] to CT[2]; any other value gives 0, so CT[3] can't be read here.
	 */
	public byte GetStatusByte(byte NumByte) {
		byte btRes;
		switch (NumByte) {
		case 1: {
			btRes = CT[0];
			break;
		}
		case 2: {
			btRes = CT[1];
			break;
		}
		case 3:
			btRes = CT[2];
			break;
		default:
			btRes = 0;
			break;
		};
		return btRes;
	}

	/**
	 * Checks only that a port is open and exchanges no bytes; a successful call returns tr_Ok,
	 * which ExecTransaction needs before each send, and every call clears the extended error code.
	 */
	public int FP_Present() {
		ExtendedStatus_ErrorCode = 0;
		int res;

		if (port == null) {
			System.out.println("port is not available");
			res = tr_PortNotAvailable;
		}
		else {
			System.out.println("device present always");
			res = 0;
		}
		return res;
	}


	/**
	 * Returns 0 only when an ENQ poll comes back as tr_Status, and tr_NoDevice for any other reply.
	 */
	public int FP_PresentStatus() {
		System.out.println("FP_PresentStatus");
		int res;
		ExtendedStatus_ErrorCode = 0;

		if (port == null) {
			System.out.println("port is not available");
			res = tr_PortNotAvailable;
		}
		else {
			// This sends a real ENQ poll, unlike FP_Present, so it fails when the line is open but
			// the device doesn't answer.
			int tRes=GetStatusNoPresenceCheck();
			if (tRes==tr_Status) {
				res = 0;
			}
			else {
				res = tr_NoDevice;
			}
		}
		return res;

	}

	/**
	 * Zeroes the whole buffer before each read, so bytes left from a longer earlier frame can't be
	 * taken as part of the new one.
	 */
	private void ClearReceiveBuffer() {
		for (int i = 0; i < MAX_DATA_BUFFER_LENGTH; i++) {
			ReceiveBuffer[i] = 0;
		}

	}

	/**
	 * iStatusType is the fStatus value passed to AcceptData; a type other than 1, 2 or 3 returns
	 * Error_UnknownError and changes nothing.
	 */
	private int AcceptStatus(int iStatusType) {
		int iResult;
		iResult = Error_UnknownError;

		switch (iStatusType) {

			case 1: {

				// A basic status frame is STX, two status bytes and ETX.
				CT[0] = ReceiveBuffer[1];
				CT[1] = ReceiveBuffer[2];
				iResult = tr_Status;
				break;
			}
			case 2: {

				CT[2] = ReceiveBuffer[1];
				CT[3] = ReceiveBuffer[2];
				iResult = tr_Status2;
				break;
			}

			case 3: {

				// An extended status frame starts with three status bytes and carries its digit
				// fields after them.
				CT[0] = ReceiveBuffer[1];
				CT[1] = ReceiveBuffer[2];
				CT[2] = ReceiveBuffer[3];

				int iBytesToRead;
				// The frame is 25 bytes long before version 5 and 26 from version 5 on, matching
				// the length test in AcceptData.
				if (DeviceMajorVersion >= 5) {
					iBytesToRead = 26;
				} else {
					iBytesToRead = 25;
				}

				// SeData[i] takes ReceiveBuffer[i + 2] from index 2 on, so SeData[4] comes from
				// ReceiveBuffer[6] and SeData[0..1] keep their old contents.
				for (int i = 2; i < iBytesToRead; i++) {
					SeData[i] = ReceiveBuffer[i + 2];
				}

				// Each byte is an ASCII digit minus 48 and the first is weighted by 16, so '1','2'
				// gives 1 * 16 + 2 = 18.
				ExtendedStatus_ErrorCode = ((SeData[4] - 48) * 16 + SeData[5] - 48);
				ExtendedStatus_FreeDocItems = unsignedByteToInt(SeData[10]) - 48;
				// Three digits weighted 256, 16 and 1, so '1','0','2' gives 256 + 0 + 2 = 258.
				ExtendedStatus_FreeDocMemory = ((unsignedByteToInt(SeData[7])-48) * 256 + (unsignedByteToInt(SeData[8])-48) * 16
						+ (unsignedByteToInt(SeData[9])-48));
				if (ExtendedStatus_ErrorCode != 0) {
					m_Logger.log(Level.SEVERE, "Extended error code: " + ExtendedStatus_ErrorCode);
				}

				// Each session start field is one ASCII digit minus 48, taken from
				// ReceiveBuffer[18..23].
				StartSessionYear = (byte) (ReceiveBuffer[18 + 2] - 48);
				StartSessionMonth = (byte) (ReceiveBuffer[17 + 2] - 48);
				StartSessionDay = (byte) (ReceiveBuffer[16 + 2] - 48);
				StartSessionHour = (byte) (ReceiveBuffer[19 + 2] - 48);
				StartSessionMin = (byte) (ReceiveBuffer[20 + 2] - 48);
				StartSessionSec = (byte) (ReceiveBuffer[21 + 2] - 48);

				iResult = tr_StatusT;
				break;
			}

		}
		return iResult;
	}
	
	// Maps the device's character codes back to Windows-1251
	private byte GetDecodedByte(byte in) {
		byte btRes;
	    switch (in) {
	    case -128: { btRes=-64; break; }
	    case -127: { btRes=-63; break; }
	    case -126: { btRes=-62; break; }
	    case -125: { btRes=-61; break; }
	    case -124: { btRes=-60; break; }
	    case -123: { btRes=-59; break; }
	    case -122: { btRes=-88; break; }
	    case -121: { btRes=-58; break; }
	    case -120: { btRes=-57; break; }
	    case -119: { btRes=-56; break; }
	    case -118: { btRes=-55; break; }
	    case -117: { btRes=-54; break; }
	    case -116: { btRes=-53; break; }
	    case -115: { btRes=-52; break; }
	    case -114: { btRes=-51; break; }
	    case -113: { btRes=-50; break; }
	    case -112: { btRes=-49; break; }
	    case -111: { btRes=-48; break; }
	    case -110: { btRes=-47; break; }
	    case -109: { btRes=-46; break; }
	    case -108: { btRes=-45; break; }
	    case -107: { btRes=-44; break; }
	    case -106: { btRes=-43; break; }
	    case -105: { btRes=-42; break; }
	    case -104: { btRes=-41; break; }
	    case -103: { btRes=-40; break; }
	    case -102: { btRes=-39; break; }
	    case -101: { btRes=-38; break; }
	    case -100: { btRes=-37; break; }
	    case -99: { btRes=-36; break; }
	    case -98: { btRes=-35; break; }
	    case -97: { btRes=-34; break; }
	    case -96: { btRes=-33; break; }
	    case -95: { btRes=-86; break; }
	    case -94: { btRes=-70; break; }
	    case -93: { btRes=32; break; }
	    case -92: { btRes=32; break; }
	    case -91: { btRes=32; break; }
	    case -90: { btRes=46; break; }
	    case -89: { btRes=32; break; }
	    case -88: { btRes=-80; break; }
	    case -87: { btRes=-56; break; }
	    case -86: { btRes=-46; break; }
	    case -85: { btRes=-50; break; }
	    case -84: { btRes=-61; break; }
	    case -83: { btRes=32; break; }
	    case -82: { btRes=-106; break; }
	    case -81: { btRes=-105; break; }
	    case -80: { btRes=-32; break; }
	    case -79: { btRes=-31; break; }
	    case -78: { btRes=-30; break; }
	    case -77: { btRes=-29; break; }
	    case -76: { btRes=-28; break; }
	    case -75: { btRes=-27; break; }
	    case -74: { btRes=-72; break; }
	    case -73: { btRes=-26; break; }
	    case -72: { btRes=-25; break; }
	    case -71: { btRes=-24; break; }
	    case -70: { btRes=-23; break; }
	    case -69: { btRes=-22; break; }
	    case -68: { btRes=-21; break; }
	    case -67: { btRes=-20; break; }
	    case -66: { btRes=-19; break; }
	    case -65: { btRes=-18; break; }
	    case -64: { btRes=-17; break; }
	    case -63: { btRes=-16; break; }
	    case -62: { btRes=-15; break; }
	    case -61: { btRes=-14; break; }
	    case -60: { btRes=-13; break; }
	    case -59: { btRes=-12; break; }
	    case -58: { btRes=-11; break; }
	    case -57: { btRes=-10; break; }
	    case -56: { btRes=-9; break; }
	    case -55: { btRes=-8; break; }
	    case -54: { btRes=-7; break; }
	    case -53: { btRes=-6; break; }
	    case -52: { btRes=-5; break; }
	    case -51: { btRes=-4; break; }
	    case -50: { btRes=-3; break; }
	    case -49: { btRes=-2; break; }
	    case -48: { btRes=-1; break; }
	    case -47: { btRes=32; break; }
	    case -46: { btRes=48; break; }
	    case -45: { btRes=49; break; }
	    case -44: { btRes=50; break; }
	    case -43: { btRes=51; break; }
	    case -42: { btRes=52; break; }
	    case -41: { btRes=53; break; }
	    case -40: { btRes=54; break; }
	    case -39: { btRes=55; break; }
	    case -38: { btRes=56; break; }
	    case -37: { btRes=57; break; }
	    case -36: { btRes=48; break; }
	    case -35: { btRes=49; break; }
	    case -34: { btRes=50; break; }
	    case -33: { btRes=51; break; }
	    case -32: { btRes=52; break; }
	    case -31: { btRes=53; break; }
	    case -30: { btRes=54; break; }
	    case -29: { btRes=55; break; }
	    case -28: { btRes=56; break; }
	    case -27: { btRes=57; break; }
	    case -26: { btRes=32; break; }
	    case -25: { btRes=32; break; }
	    case -24: { btRes=32; break; }
	    case -23: { btRes=32; break; }
	    case -22: { btRes=32; break; }
	    case -21: { btRes=-85; break; }
	    case -20: { btRes=-69; break; }
	    case -19: { btRes=32; break; }
	    case -18: { btRes=32; break; }
	    case -17: { btRes=32; break; }
	    case -16: { btRes=61; break; }
	    case -15: { btRes=32; break; }
	    case -14: { btRes=32; break; }
	    case -13: { btRes=32; break; }
	    case -12: { btRes=32; break; }
	    case -11: { btRes=32; break; }
	    case -10: { btRes=32; break; }
	    case -9: { btRes=32; break; }
	    case -8: { btRes=32; break; }
	    case -7: { btRes=32; break; }
	    case -6: { btRes=32; break; }
	    case -5: { btRes=32; break; }
	    case -4: { btRes=-71; break; }
	    case -3: { btRes=32; break; }
	    case -2: { btRes=32; break; }
	    case -1: { btRes=32; break; }
	    case 127: { btRes=32; break; }
	    // Bytes 0 to 126 have no case and come back unchanged.
	    default:
	    {
	        btRes=in;
	    	break;
	    	}
	    }

		return btRes;
	}

	/**
	 * Rewrites the bytes in place, so StartByte + Count must not exceed 120, the length of
	 * ReceiveBuffer.
	 */
	public void DecodeReceiveBuffer(int StartByte, int Count)
	{
	    int Index;

	    for (Index = 0; Index < Count; Index+=1)
	    {
	        ReceiveBuffer[StartByte + Index] = GetDecodedByte(ReceiveBuffer[StartByte + Index]);
	    }
	}    

	/**
	 * Sends ACK first and then copies the frame so that SQuotaData[k] = ReceiveBuffer[k + 1],
	 * putting the "0215" prefix at SQuotaData[0..3]; an exception from the write or from the copy
	 * gives tr_ProtocolError.
	 */
	private int AcceptSQuota() {
		int iResult;

		iResult = Error_UnknownError;

		System.out.println("AcceptSQuota: iCommandLength");
		System.out.println(iCommandLength);

		try {
			CommandToSend[0] = ACK;
			os.write(CommandToSend,0,1);
			for (int i = 1; i < iCommandLength; i++) {
				SQuotaData[i - 1] = ReceiveBuffer[i];
			}

			iResult = tr_SQuota;
		} catch (Exception e) {
			iResult = tr_ProtocolError;
			System.out.println(e.toString());
		}
		return iResult;
	}

	/**
	 * Only acknowledges the reply and returns tr_Header, so the header bytes stay in ReceiveBuffer
	 * until the next read clears it.
	 */
	private int AcceptSK() {
		int iResult;
		iResult = Error_UnknownError;
		System.out.println("AcceptSK: iCommandLength");
		System.out.println(iCommandLength);
		try {
			CommandToSend[0] = ACK;
			os.write(CommandToSend,0,1);
			iResult = tr_Header;
		} catch (Exception e) {
			iResult = tr_ProtocolError;
			System.out.println(e.toString());
		}

		return iResult;
	}

	/**
	 * Takes a 37- or 38-byte frame and decodes everything between "SV" and the ETX in place; with
	 * 37 bytes that is indexes 3 to 36, with the ETX at 37.
	 */
	private int AcceptSV() {
		int iResult;

		iResult = Error_UnknownError;
		if (iCommandLength == 37) {
			try {
				CommandToSend[0] = ACK;
				os.write(CommandToSend,0,1);
			}
			catch (Exception e) {
				iResult = tr_ProtocolError;
				System.out.println(e.toString());
			}
			DecodeReceiveBuffer(3,34);
		}
		else if (iCommandLength == 38) {
			try {
				CommandToSend[0] = ACK;
				os.write(CommandToSend,0,1);
			}
			catch (Exception e) {
				iResult = tr_ProtocolError;
				System.out.println(e.toString());
			}
			DecodeReceiveBuffer(3,35);
		}
		else {
			iResult = tr_ProtocolError;
		}

		// A failed ACK write still decodes the reply, but the result stays tr_ProtocolError.
		if (iResult != tr_ProtocolError) iResult = tr_Version;

		return iResult;
	}

	/**
	 * The expected frame length and flag count grow with the version: 64 bytes and 20 flags before
	 * version 5, 66 and 21 at version 5, and 68 and 22 from version 6 on.
	 */
	private int AcceptS3() {
		int iResult;

		iResult = Error_UnknownError;
		int iNumFlags = 20;
		int iDataSize=64;
		if (DeviceMajorVersion== 5){
			iDataSize = 66;
			iNumFlags =21; 
		}
		else if (DeviceMajorVersion>= 6) {
		    iDataSize = 68;
		    iNumFlags = 22;
		}
		else {
		    iDataSize = 64;
		    iNumFlags = 20;
		}
		if (iCommandLength ==iDataSize) {
		    
		    try {
		        CommandToSend[0]=ACK;
		        os.write(CommandToSend,0,1);
		        m_Logger.log(Level.FINER, ">> ACK [06]");
		      } // try
		    catch (Exception e) {
		      iResult=tr_ProtocolError; // ошибка протокола
		      m_Logger.log(Level.SEVERE, e.toString());
		    } // catch

		    // S3Data[k] = ReceiveBuffer[k + 1], so index 0 holds the 'S'.
		    for (int i=1; i<iCommandLength;i++)
		        S3Data[i-1]=ReceiveBuffer[i];
		    
		    String sLog = "Flags: ";
		    // Each flag is two hex characters starting at S3Data[22]; flag 1 from "1F" becomes 31,
		    // and the last of 22 flags comes from S3Data[64..65].
		    for (int i=1; i<=iNumFlags; i++) {
		    	String sTmp = new String(S3Data, 22+(i-1)*2, 2);
		    	Integer i2 = Integer.valueOf(sTmp, 16);
		        S3Flags[i] = i2.byteValue();
		        iS3Flags[i] = i2;
				sLog = sLog + String.format("F%02d: %02X  ", i, S3Flags[i]);
		    }
			m_Logger.log(Level.FINER, sLog);
		    
		    
		    // Each tax rate is four decimal characters every 5 bytes from S3Data[2]. "FFFF" is
		    // read as 0, and "0010" gives 10, which byteValue then narrows to a byte.
		    for (int i=1; i<=4; i++) {
		    	String sTmp = new String(S3Data, 2+(i-1)*5, 4);
				if (sTmp.equalsIgnoreCase("FFFF")) {
					sTmp="0000";
				}
				Integer i2 = Integer.valueOf(sTmp);
		        TaxRates[i-1] = i2.byteValue();
		    }
		    
		    if (iResult != tr_ProtocolError) iResult=tr_S3;
		}
		else {
		    iResult=tr_ProtocolError; // ошибка протокола
		}

		return iResult;

	}

	/**
	 * Takes only a 24-byte frame and copies it so that SeData[k] = ReceiveBuffer[k + 1];
	 * AcceptStatus(3) shifts by 2 instead, so the same SeData index holds a different byte
	 * depending on which reply filled it.
	 */
	private int AcceptSe() {
		int iResult;

		iResult = Error_UnknownError;
		if (iCommandLength == 24) {
			try {
				CommandToSend[0] = ACK;
				os.write(CommandToSend,0,1);
				m_Logger.log(Level.FINER, ">> ACK [06]");
			}
			catch (Exception e) {
				iResult = tr_ProtocolError;
				System.out.println(e.toString());
			}
			for (int i = 1; i < iCommandLength;i++) {
				SeData[i - 1] = ReceiveBuffer[i];
			}
			ExtendedStatus_ErrorCode = ((SeData[4] - 48) * 16 + SeData[5] - 48);
			// The session start comes from SeData[16..21], one digit each, minus 48.
			StartSessionYear = (byte) (SeData[18] - 48);
			StartSessionMonth = (byte) (SeData[17] - 48);
			StartSessionDay = (byte) (SeData[16] - 48);
			StartSessionHour = (byte) (SeData[19] - 48);
			StartSessionMin = (byte) (SeData[20] - 48);
			StartSessionSec = (byte) (SeData[21] - 48);
			if (iResult != tr_ProtocolError) iResult = tr_Se;
		}
		else {
			iResult = tr_ProtocolError;
		}
		return iResult;
	}

	/**
	 * Takes only a 111-byte frame and copies its 110 bytes before the ETX into S1Data[0..109],
	 * which the Get...String methods below read.
	 */
	private int AcceptS1() {
		int iResult;

		iResult = Error_UnknownError;
		if (iCommandLength == 111) {
			try {
				CommandToSend[0] = ACK;
				os.write(CommandToSend,0,1);
				m_Logger.log(Level.FINER, ">> ACK [06]");
			}
			catch (Exception e) {
				iResult = tr_ProtocolError;
				m_Logger.log(Level.SEVERE, e.toString());
			}
			for (int i = 1; i < iCommandLength;i++) {
				S1Data[i - 1] = ReceiveBuffer[i];
			}
			if (iResult != tr_ProtocolError) iResult = tr_S1;
		}
		else {
			iResult = tr_ProtocolError;
		}
		return iResult;
	}

	/**
	 * Builds a 48-bit value, most significant first, in the byte order 1, 0, 5, 4, 3, 2 of
	 * DataBytes, so the result is ((((D1 * 256 + D0) * 256 + D5) * 256 + D4) * 256 + D3) * 256 +
	 * D2.
	 */
	private double getDoubleFromSpark800I6(long[] DataBytes) {
		double dResult = 0;
		int i;
		for (i = 1; i >= 0; i--) {
			dResult = dResult * 256 + DataBytes[i];
		}

		for (i = 3; i >= 0; i--) {
			dResult = dResult * 256 + DataBytes[i+2];
		}
		// Reads the value as signed 48-bit two's complement: above 2^47 - 1 it subtracts 2^48, so
		// six 0xFF bytes give 2^48 - 1, which becomes -1.
		if (dResult > 140737488355327L) {
			dResult -= 281474976710656L;
		}
		return dResult;
	}

	/**
	 * The expected frame length is 39 bytes before version 5 and 31 from version 5 on.
	 */
	private int AcceptSI() {
		int iResult;
		iResult = Error_UnknownError;
		System.out.println("AcceptSI iCommandLength " + iCommandLength);

		int iDataLength = 39;
		if (DeviceMajorVersion >= 5){
			iDataLength = 31;
		}

		if (iCommandLength == iDataLength) {
			try {
				CommandToSend[0] = ACK;
				os.write(CommandToSend,0,1);
		        m_Logger.log(Level.FINER, ">> ACK [06]");
			}
			catch (Exception e) {
				iResult = tr_ProtocolError;
				m_Logger.log(Level.SEVERE, e.toString());
			}

			for (int i = 1; i < iCommandLength;i++) {
				SIData[i - 1] = ReceiveBuffer[i];
			}
			if (iResult != tr_ProtocolError) iResult = tr_SI;

			// Version 4 sends the total as the eight bytes of a double.
			if (DeviceMajorVersion == 4) {
			
				m_dSI_ReceiptTotal=0.;
				long ll=0;
				byte bt = 0;
				for(int i=8; i>=1; --i) {
					// Pairs are read from i = 8 down to 1, and each shift moves earlier bytes up,
					// so the pair at ReceiveBuffer[17..18] ends up as the top byte and the pair at
					// [3..4] as the lowest; each pair is two digits weighted 16 and 1.
					bt = (byte)((unsignedByteToInt( ReceiveBuffer[2*i+1]) - 48)*16 + (unsignedByteToInt( ReceiveBuffer[2*i+2]) - 48));
					ll = ll << 8;
					ll|=unsignedByteToLong(bt);
				}
				// The assembled 64 bits are taken as IEEE 754 double bits.
				m_dSI_ReceiptTotal=Double.longBitsToDouble(ll);

			}
			else {
				m_dSI_ReceiptTotal = 0;
				long DataBytes[] = new long[8];

				// Other versions send six two-character bytes starting at ReceiveBuffer[3], read
				// from indexes 3 to 14.
				byte startindex = 3;
				long l1=0, l2=0;
				for (int i=0; i <6; ++i){
					l1 = ReceiveBuffer[startindex+2*i];
					l2 = ReceiveBuffer[startindex+2*i+1];
					// Equal to (l1 - 48) * 16 + (l2 - 48), so '1','2' gives 16 + 2 = 18.
					DataBytes[i] = (l1-48)*16L-48 + l2;
				}
				m_dSI_ReceiptTotal = getDoubleFromSpark800I6(DataBytes);

				System.out.println(m_dSI_ReceiptTotal);


			}
		}
		else {
			iResult = tr_ProtocolError;
		}
		return iResult;
	}

	/**
	 * fStatus names what was sent: 0 for a command frame, 1 for ENQ, 2 for ENQ2 and 3 for ENQT. It
	 * decides how ACK, ENQ and status frames are handled, and the method can call itself once or
	 * twice from the ENQ branch.
	 */
	private int AcceptData(int fStatus) 
	{
		int iResult;

		iResult=tr_ProtocolError;

		ClearReceiveBuffer(); 
		try { 
			int iAvailable=0;
			int i; 
			int iCheckCount = 0;


			// Checks up to 21 times with a 300 ms sleep after each empty check, so it waits at
			// most about 6.3 seconds for the first byte.
			do {
				iAvailable=is.available();
				if (iAvailable<=0) {
					Thread.sleep(300);
				} //else

				iCheckCount++;
			} 
			while ((iAvailable<=0) && (iCheckCount <= 20));

			// The exception is caught at the end of this method, which keeps tr_RxTimeOut for
			// the caller.
			if (iAvailable <=0) {
				iResult = tr_RxTimeOut;
				throw new Exception("Read time out " + iCheckCount);
			}

			// The first byte decides the kind of reply: a frame, a device poll, ACK or NAK.
			int iFirst=is.read();
			switch (iFirst) {
			case NoData: 
			{
				m_Logger.log(Level.FINER, "No data");
				iResult = tr_ProtocolError;
				return iResult;
			}
			case STX: 
			{
				// Collects bytes until ETX, end of stream or index 119; when nothing is waiting it
				// sleeps 500 ms before the blocking read.
				i = 0;
				ReceiveBuffer[i]=STX;
				do {
					i++;
					int ia=is.available();
					if (ia==0) {
					    Thread.sleep(500);
					}  
					iFirst=is.read(); 
					ReceiveBuffer[i]=(byte)iFirst;
			    }
			    while ((i < MAX_DATA_BUFFER_LENGTH-1) && (ReceiveBuffer[i]!=ETX) && (iFirst!=-1)); //do  

			    boolean bBrokenFrame = false;
			    if (iFirst ==-1) {
			        bBrokenFrame = true;
			    }
			    else {
			    // сохранить длину ответа
			    iCommandLength=i;
			    // The LRC byte after the ETX is compared with the XOR of ReceiveBuffer[1..ETX],
			    // the same rule CalcLRC uses on the send side.
			    i += 1; 
			    ReceiveBuffer[i]=(byte)is.read(); // LRC
			    if (ReceiveBuffer[i]!=CalcLRC((byte)1)) bBrokenFrame = true;
			    
			    }   // else
				
				String sLog = "<< ";
				int ii = 0;
				for (ii = 0; ii <= i; ii++) sLog = sLog + String.format("%02X ", ReceiveBuffer[ii]);
				m_Logger.log(Level.FINER, sLog);
				// A frame cut short or with a wrong LRC is refused as it is, without an ACK.
				if (bBrokenFrame) return tr_ProtocolError;
				
			    	// Replies beginning with 'S' are told apart by their second character; each
			    	// Accept method checks its own length and sends the ACK.
			    	if (ReceiveBuffer[1]=='S') {
					switch (ReceiveBuffer[2]) {
					case '1':
						iResult=AcceptS1();
						break;
					case 'I':
						iResult=AcceptSI();
						break;
					case 'V':
						iResult=AcceptSV();
						break;
					case '3':
						iResult=AcceptS3();
						break;
					case 'K':
						iResult=AcceptSK();
						break;
					case 'e':
						iResult=AcceptSe();
						break;
					default:
						iResult=tr_ProtocolError;	
					}  //switch case S
			    	} //if S
				else if (ReceiveBuffer[1]=='0' && ReceiveBuffer[2] =='2' && ReceiveBuffer[3] =='1' && ReceiveBuffer[4]=='5') {
					// A payload starting with the characters 0215 is a quota reply.
					iResult = AcceptSQuota();
					return iResult;
				} //else if

				else if (iCommandLength==3 && (ReceiveBuffer[1]&0xC0)==0x40 && (ReceiveBuffer[2]&0xC0)==0x40){
					// Two status bytes with the top bits 01, i.e. 0x40..0x7F.
					iResult = AcceptStatus(fStatus);
					return iResult;
				}

				else if (fStatus==3) {	
					int iBytesToRead = 25;
					if (DeviceMajorVersion >= 5) {
						iBytesToRead = 26;
					}
					if (iCommandLength == iBytesToRead) {
						iResult = AcceptStatus(fStatus);
						return iResult;
					}	
				} //else if
				// Still tr_ProtocolError when no rule matched, and the frame is not acknowledged.
				return iResult;  
			} //case STX
			// The device sent ENQ in answer to a command, so the host acknowledges it and reads
			// the status it then sends.
			case ENQ: 
			{
				if (fStatus == 0) {
				    m_Logger.log(Level.FINER, "<< ENQ [05]");
				    CommandToSend[0] = ACK;
				    os.write(CommandToSend,0,1);
			        m_Logger.log(Level.FINER, ">> ACK [06]");
					iResult = AcceptData(1);
					if (iResult == tr_Status) {
						CommandToSend[0] = ACK;
						os.write(CommandToSend, 0, 1);
						m_Logger.log(Level.FINER, ">> ACK [06]");
						// From version 3 on, after ACKing the status, it asks for the extended
						// status with ENQT, waiting 500 ms before and after.
						if (DeviceMajorVersion >= 3) {
						    Thread.sleep(500);
							CommandToSend[0] = ENQT;
							os.write(CommandToSend, 0, 1);
							m_Logger.log(Level.FINER, ">> ENQT [1A]");
							Thread.sleep(500);
							iResult = AcceptData(3);
							if (iResult == tr_StatusT) {
								CommandToSend[0] = ACK;
								os.write(CommandToSend, 0, 1);
								m_Logger.log(Level.FINER, ">> ACK [06]");
							};
						};
					    // Returns tr_Status whatever the extended read gave, so ExecTransaction
					    // tests the busy bit in CT[0], which an extended status may have
					    // refreshed.
					    iResult = tr_Status;
					};
				}
				else {
				    m_Logger.log(Level.FINER, "<< ENQ [05]");
				    iResult=tr_ProtocolError;
				}
				return iResult;
			}
			case ACK: {
				// An ACK is success only as the answer to a command frame; after a poll it is a
				// protocol error.
				if (fStatus == 0 ) 
				iResult = Error_NoErrors;
				else {
				    iResult = tr_ProtocolError;
				}
				m_Logger.log(Level.FINER, "<< ACK [06]");
				return iResult;
			}
			case NAK: {
				// The device could not read the frame; ExecTransaction fails the command on tr_Nak.
				m_Logger.log(Level.FINER, "<< NAK [15]");
				iResult = tr_Nak;
				return iResult;
			}
			default:
			{
				// Reads the rest of the unexpected reply so it can be logged, then reports
				// tr_ProtocolError.
				m_Logger.log(Level.SEVERE, "Unexpected respond");
				i = 0;
				int ia=0;
				ReceiveBuffer[i] = (byte)iFirst;
				do {
					i++;
					ia=is.available();
					if (ia==0) {
					    Thread.sleep(500);
					}
					iFirst=is.read(); 
					ReceiveBuffer[i]=(byte)iFirst;
					
			    }
			    while ((i < MAX_DATA_BUFFER_LENGTH-1) && (ReceiveBuffer[i]!=ETX) && (iFirst!=-1)); //do
				if(ReceiveBuffer[i]==ETX) {
					ia=is.available();
					// iCommandLength is updated only when exactly one byte, the LRC, is waiting
					// after the ETX.
					if (ia==1) {
						// сохранить длину ответа
						iCommandLength = i;
					};
					ReceiveBuffer[++i] = (byte)is.read(); // LRC
				};

				String sLog = "<< ";
				int ii = 0;
				for (ii = 0; ii <= i; ii++) sLog = sLog + String.format("%02X ", ReceiveBuffer[ii]);
				m_Logger.log(Level.FINER, sLog);

				iResult=tr_ProtocolError; // ошибка протокола
				return iResult;
			}	
		}// switch case p
	} // try
	catch (Exception e) {
		// Any failure other than the read timeout becomes Error_UnknownError (-1), which callers
		// see as the same number as tr_PortNotAvailable.
		if (iResult != tr_RxTimeOut) iResult = Error_UnknownError;
		m_Logger.log(Level.SEVERE, e.toString());
		System.out.println(e.toString());
	    }
	return iResult;
	}

	/**
	 * Opens COM1 at 9600 baud with the settings of OpenSerial. Returns 1 on failure where OpenSerial
	 * returns -1.
	 */
	public int LowLevelInit() {
	    int iResult = 1;
	    try {
	      portIdentifier = CommPortIdentifier.getPortIdentifier("COM1");
	      port = (SerialPort)portIdentifier.open("LowLevelSpark", 1000);
	      port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
	      os = port.getOutputStream();
	      is = port.getInputStream();
	      iResult = 0;
	    }
	    catch (Exception e) {
	      System.out.println(e.toString());
	    }
	    return iResult;
	}

	/**
	 * Closes both streams and gets new ones from the same open port; a null port or a failing
	 * close gives -1.
	 */
	private int ResetPort() {
		int iRes;

		iRes = 0;

		try {
			is.close();
			os.close();
			os = port.getOutputStream();
			is = port.getInputStream();
		} catch (Exception E) {
			iRes = -1;
		}
		return iRes;
	}



	/**
	 * PortNum 3 opens "COM3" at 9600 baud, 8 data bits, 1 stop bit and even parity, waiting up to
	 * 1000 ms for the port; it returns 0 or -1.
	 */
	public int OpenSerial(byte PortNum) {
		int iRes=-1;
		try {
			String s= "COM" + String.valueOf(PortNum);
			portIdentifier = CommPortIdentifier.getPortIdentifier(s);
			port = (SerialPort)portIdentifier.open("LowLevelSpark", 1000);
			port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
			os = port.getOutputStream();
			is = port.getInputStream();
			iRes=Error_NoErrors;
		}
		catch (Exception e) {
			System.out.println(e.toString());
			iRes=-1;
		}
		return iRes;
	}



	/**
	 * Same settings as OpenSerial, but the port name is used as given instead of being built as
	 * COMn.
	 */
	public int OpenSerial2(String PortName) {
		m_Logger.log(Level.FINE, "Enter");
		m_Logger.log(Level.FINE, "PortName = " + PortName);
		int iRes=-1;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(PortName);
			port = (SerialPort)portIdentifier.open("LowLevelSpark", 1000);
			port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
			os = port.getOutputStream();
			is = port.getInputStream();
			iRes=Error_NoErrors;
		}
		catch (Exception e) {
			m_Logger.log(Level.SEVERE, e.toString());
			iRes=-1;
		}
		m_Logger.log(Level.FINE, "return " + iRes);
		return iRes;
	}

	/**
	 * Error_NoErrors is set before port.close, so a failing close still returns
	 * Error_UnknownError; with no port open the null port fails here too.
	 */
	public int CloseSerial() {
		m_Logger.log(Level.FINE, "Enter");
		int iRes;
		iRes=Error_UnknownError;
		try {
			if (is != null) is.close();
			if (os != null) os.close();
			iRes = Error_NoErrors;
			port.close();
		}
		catch (Exception E) {
			m_Logger.log(Level.SEVERE, E.toString());
			iRes = Error_UnknownError;
		}
		m_Logger.log(Level.FINE, "return " + iRes);
		return iRes;
	}

	/**
	 * Waits one second after a successful stream reset before returning; ExecTransaction calls it
	 * on every protocol error.
	 */
	private int ResetSerial() {
		int iRes;
		
		try {
			iRes = ResetPort();
			if (iRes == 0) {
				Thread.sleep(1000);
			}
		} // try
		catch (Exception E) {
			iRes = -1;
		} // catch
		return iRes;
	}

	/**
	 * Sends one command and reads the reply. ReadDelay is the delay in ms between sending and
	 * reading; a negative value reads straight away. On an exception the method returns whatever
	 * iResult last held, e.g. tr_PortNotAvailable or the failing reply code.
	 */
	public int ExecTransaction(String sCommand, int ReadDelay) {


		System.out.println("ET: " + sCommand);
		m_Logger.log(Level.FINER, "ET: [" + sCommand + "]");

		// When PrepareCommand rejects a character before the loop, this 1 is what gets returned,
		// which is the same number as tr_Nak.
		int iResult=1;
		boolean bRetry = false;

		try { 

			ExtendedStatus_ErrorCode = 0; 
			TransProgress = tes_NotStarted;

			if (port == null) {
				iResult=tr_PortNotAvailable;
				throw new Exception("Port not available");
			} 

			// STX, ETX and LRC take three more bytes of the buffer
			if (sCommand.length() > MAX_COMMAND_LENGTH - 3) {
				iResult=tr_ProtocolError;
				throw new Exception("Too long command");
			}

			// The first build throws on an unmapped character before anything is written.
			PrepareCommand(sCommand);
			TransProgress = tes_Data_Prepared;

			int Busy_RetryCnt= Busy_RetryCounts;

			do { 
				iResult = FP_Present();
				if (iResult!=tr_Ok) {
				    m_Logger.log(Level.FINER, "FP_Present returned " + iResult);
				    return iResult;
				}
				TransProgress = tes_DevicePresent;
				// Rebuilt before every send because AcceptData overwrites CommandToSend[0] and
				// iCommandLength, and the write below relies on both.
				PrepareCommand(sCommand);
				// Writes STX, the payload, ETX and LRC: iCommandLength + 2 bytes, which for "AB"
				// is 5.
				os.write(CommandToSend, 0, iCommandLength + 2);
				bCommandSent_Status = true;
				TransProgress = tes_DataSent;

				String sLog = ">> ";
				int ii = 0;
				for (ii = 0; ii < iCommandLength + 2; ii++) sLog = sLog + String.format("%02X ", CommandToSend[ii]);
				m_Logger.log(Level.FINER, sLog);

				// A negative ReadDelay reads at once; AcceptData still waits up to about 6.3
				// seconds for a reply.
				if (ReadDelay < 0) {
					TransProgress = tes_DevicePresent2;
				} 
				else {
					Thread.sleep(ReadDelay);
					TransProgress = tes_DevicePresent2;
				} 

				iResult = AcceptData(0);

				switch (iResult) {
				case tr_ProtocolError: {
					// Resets the streams and then leaves through the catch below, so
					// tr_ProtocolError is returned.
					ResetSerial();
					throw new Exception("ProtocolError");
				} 
				case tr_Ack: {
					TransProgress = tes_Completed;
					bRetry = false;
					break;
				} 
				case tr_Nak: {
					throw new Exception("Nak");
				} 
				case tr_Status: {
					boolean bIsBusy;
					// Bit 2 of the first status byte marks the device as busy.
					if ((CT[0] & bit_2) == bit_2) bIsBusy = true;
					else                bIsBusy = false;

					if (bIsBusy) {
						// With 30 allowed, the 30th busy reply leaves the count at 0 and stops, so
						// there are 30 sends with a 330 ms pause between them; the last busy reply
						// is returned as tr_Status.
						bRetry = ((--Busy_RetryCnt) > 0);
						if (bRetry)  Thread.sleep(Busy_RetryIdleTime);
					} // if busy
					else {
						bRetry = false;
					}
					break;
				}
				case tr_RxTimeOut: {
					throw new Exception("RxTimeout");
				}
				case tr_TxTimeOut: {
					throw new Exception("TxTimeout");
				}
				// Replies such as tr_S1 or tr_SI were already acknowledged in AcceptData and are
				// returned without a retry.
				default: {
				}
				} // iResult

			} while (bRetry); // do while retry

		} // own try
		catch (Exception e) {
			 m_Logger.log(Level.SEVERE, e.toString());
		}
		return iResult;
	}


	/**
	 * Closes only the port, not the streams, and leaves the static field set; with no port open
	 * the exception is caught and 1 is returned.
	 */
	public int LowLevelDone() {
	    int iResult = 1;
	    try {
	      port.close();
	      iResult = 0;
	    }
	    catch (Exception e) {
	      System.out.println(e.toString());
	    }
	    return iResult;
	}

	/**
	 * XORs indexes 1 to iCommandLength, so the leading STX is skipped and the ETX is included. For
	 * "AB", iCommandLength is 3, and 0x41 ^ 0x42 ^ 0x03 gives 0x00; a source other than 0 or 1
	 * throws.
	 */
	private byte CalcLRC(byte source) throws Exception {

		byte Checksum = 0;
		int len = iCommandLength;
		int index=0;
		byte[] Buffer; 

		if (source == 0) Buffer = CommandToSend;
		else if (source == 1) Buffer = ReceiveBuffer; 
		else throw new Exception ("Not defined data pointer"); 

		while (len-->0) { 
			index++;
			Checksum ^= Buffer[index];
		} // while
		return Checksum;
	} // fn




	/**
	 * Lays out STX at 0, one byte per character at 1..len, ETX at len + 1 and LRC at len + 2; it
	 * fails with an exception on the first character it has no mapping for.
	 */
	private int PrepareCommand(String s) throws Exception {
	    int i,len;

	    len=s.length();
	    iCommandLength=len+1;
	    CommandToSend[0]=STX; //Prepare data to send

	    for (i=0; i<len; i++) {
	        char c= s.charAt(i);
	        switch(c) {
	        // Printable ASCII 32 to 126 is copied as its own code.
	        case 32: { CommandToSend[i+1]=32; break;} //" " space
	        case 33: { CommandToSend[i+1]=33; break;} //"!" exclamation mark
	        case 34: { CommandToSend[i+1]=34; break;} // quotation mark
	        case 35: { CommandToSend[i+1]=35; break;} // #" number sign
	        case 36: { CommandToSend[i+1]=36; break;} //"$" number dollar sign
	        case 37: { CommandToSend[i+1]=37; break;} //%" number percent
	        case 38: { CommandToSend[i+1]=38; break;} //"&" number ampercent
	        case 39: { CommandToSend[i+1]=39; break;} //"'" apostrophe
	        case 40: { CommandToSend[i+1]=40; break;} // number open bracket
	        case 41: { CommandToSend[i+1]=41; break;} // number close bracket
	        case 42: { CommandToSend[i+1]=42; break;} //"*" number star
	        case 43: { CommandToSend[i+1]=43; break;} // number plus
	        case 44: { CommandToSend[i+1]=44; break;} //"," comma
	        case 45: { CommandToSend[i+1]=45; break;} // number minus
	        case 46: { CommandToSend[i+1]=46; break;} // number full stop
	        case 47: { CommandToSend[i+1]=47; break;}  //"/"
	        case 48:{ CommandToSend[i+1]=48;break;}
	        case 49:{ CommandToSend[i+1]=49;break;}
	        case 50:{ CommandToSend[i+1]=50;break;}
	        case 51:{ CommandToSend[i+1]=51;break;}
	        case 52:{ CommandToSend[i+1]=52;break;}
	        case 53:{ CommandToSend[i+1]=53;break;}
	        case 54:{ CommandToSend[i+1]=54;break;}
	        case 55:{ CommandToSend[i+1]=55;break;}
	        case 56:{ CommandToSend[i+1]=56;break;}
	        case 57:{ CommandToSend[i+1]=57;break;}
	        case 58:{ CommandToSend[i+1]=58;break;} //":"
	        case 59:{ CommandToSend[i+1]=59;break;} //";"
	        case 60:{ CommandToSend[i+1]=60;break;} //"<"
	        case 61:{ CommandToSend[i+1]=61;break;} //"="
	        case 62:{ CommandToSend[i+1]=62;break;} //">"
	        case 63:{ CommandToSend[i+1]=63;break;} //"?"
	        case 64:{ CommandToSend[i+1]=64;break;} //"@"
	        case 65:{ CommandToSend[i+1]=65;break;}
	        case 66:{ CommandToSend[i+1]=66;break;}
	        case 67:{ CommandToSend[i+1]=67;break;}
	        case 68:{ CommandToSend[i+1]=68;break;}
	        case 69:{ CommandToSend[i+1]=69;break;}
	        case 70:{ CommandToSend[i+1]=70;break;}
	        case 71:{ CommandToSend[i+1]=71;break;}
	        case 72:{ CommandToSend[i+1]=72;break;}
	        case 73:{ CommandToSend[i+1]=73;break;}
	        case 74:{ CommandToSend[i+1]=74;break;}
	        case 75:{ CommandToSend[i+1]=75;break;}
	        case 76:{ CommandToSend[i+1]=76;break;}
	        case 77:{ CommandToSend[i+1]=77;break;}
	        case 78:{ CommandToSend[i+1]=78;break;}
	        case 79:{ CommandToSend[i+1]=79;break;}
	        case 80:{ CommandToSend[i+1]=80;break;}
	        case 81:{ CommandToSend[i+1]=81;break;}
	        case 82:{ CommandToSend[i+1]=82;break;}
	        case 83:{ CommandToSend[i+1]=83;break;}
	        case 84:{ CommandToSend[i+1]=84;break;}
	        case 85:{ CommandToSend[i+1]=85;break;}
	        case 86:{ CommandToSend[i+1]=86;break;}
	        case 87:{ CommandToSend[i+1]=87;break;}
	        case 88:{ CommandToSend[i+1]=88;break;}
	        case 89:{ CommandToSend[i+1]=89;break;}
	        case 90:{ CommandToSend[i+1]=90;break;}
	        case 91:{ CommandToSend[i+1]=91;break;} //"["
	        case 92:{ CommandToSend[i+1]=92;break;} //"\"
	        case 93:{ CommandToSend[i+1]=93;break;} //"]"
	        case 94:{ CommandToSend[i+1]=94;break;} //"^"
	        case 95:{ CommandToSend[i+1]=95;break;} //"_"
	        case 96:{ CommandToSend[i+1]=96;break;} //"`"
	        case 97:{ CommandToSend[i+1]=97;break;} //a
	        case 98:{ CommandToSend[i+1]=98;break;}
	        case 99:{ CommandToSend[i+1]=99;break;}
	        case 100:{ CommandToSend[i+1]=100;break;}
	        case 101:{ CommandToSend[i+1]=101;break;}
	        case 102:{ CommandToSend[i+1]=102;break;}
	        case 103:{ CommandToSend[i+1]=103;break;}
	        case 104:{ CommandToSend[i+1]=104;break;}
	        case 105:{ CommandToSend[i+1]=105;break;}
	        case 106:{ CommandToSend[i+1]=106;break;}
	        case 107:{ CommandToSend[i+1]=107;break;}
	        case 108:{ CommandToSend[i+1]=108;break;}
	        case 109:{ CommandToSend[i+1]=109;break;}
	        case 110:{ CommandToSend[i+1]=110;break;}
	        case 111:{ CommandToSend[i+1]=111;break;}
	        case 112:{ CommandToSend[i+1]=112;break;}
	        case 113:{ CommandToSend[i+1]=113;break;}
	        case 114:{ CommandToSend[i+1]=114;break;}
	        case 115:{ CommandToSend[i+1]=115;break;}
	        case 116:{ CommandToSend[i+1]=116;break;}
	        case 117:{ CommandToSend[i+1]=117;break;}
	        case 118:{ CommandToSend[i+1]=118;break;}
	        case 119:{ CommandToSend[i+1]=119;break;}
	        case 120:{ CommandToSend[i+1]=120;break;}
	        case 121:{ CommandToSend[i+1]=121;break;}
	        case 122:{ CommandToSend[i+1]=122;break;}
	        case 123:{ CommandToSend[i+1]=123;break;} // "{"
	        case 124:{ CommandToSend[i+1]=124;break;} // "|"
	        case 125:{ CommandToSend[i+1]=125;break;} // "}"
	        case 126:{ CommandToSend[i+1]=126;break;} // "~"
	        // Each listed character above 126 becomes a single device byte, so the frame still
	        // takes one byte per character and the length check in ExecTransaction stays valid.
	        case 1025:{ CommandToSend[i+1]=-122; break;} // Ё со всякими крякозяблами.
	        case 1040:{ CommandToSend[i+1]=-128; break;} // А со всякими крякозяблами.
	        case 1041:{ CommandToSend[i+1]=-127; break;} // Б со всякими крякозяблами.
	        case 1042:{ CommandToSend[i+1]=-126; break;} // В со всякими крякозяблами.
	        case 1043:{ CommandToSend[i+1]=-125; break;} // Г со всякими крякозяблами.
	        case 1044:{ CommandToSend[i+1]=-124; break;} // Д со всякими крякозяблами.
	        case 1045:{ CommandToSend[i+1]=-123; break;} // Е со всякими крякозяблами.
	        case 1046:{ CommandToSend[i+1]=-121; break;} // Ж со всякими крякозяблами.
	        case 1047:{ CommandToSend[i+1]=-120; break;} // З со всякими крякозяблами.
	        case 1048:{ CommandToSend[i+1]=-119; break;} // И со всякими крякозяблами.
	        case 1049:{ CommandToSend[i+1]=-118; break;} // Й со всякими крякозяблами.
	        case 1050:{ CommandToSend[i+1]=-117; break;} // К со всякими крякозяблами.
	        case 1051:{ CommandToSend[i+1]=-116; break;} // Л со всякими крякозяблами.
	        case 1052:{ CommandToSend[i+1]=-115; break;} // М со всякими крякозяблами.
	        case 1053:{ CommandToSend[i+1]=-114; break;} // Н со всякими крякозяблами.
	        case 1054:{ CommandToSend[i+1]=-113; break;} // О со всякими крякозяблами.
	        case 1055:{ CommandToSend[i+1]=-112; break;} // П со всякими крякозяблами.
	        case 1056:{ CommandToSend[i+1]=-111; break;} // Р со всякими крякозяблами.
	        case 1057:{ CommandToSend[i+1]=-110; break;} // С со всякими крякозяблами.
	        case 1058:{ CommandToSend[i+1]=-109; break;} // Т со всякими крякозяблами.
	        case 1059:{ CommandToSend[i+1]=-108; break;} // У со всякими крякозяблами.
	        case 1060:{ CommandToSend[i+1]=-107; break;} // Ф со всякими крякозяблами.
	        case 1061:{ CommandToSend[i+1]=-106; break;} // Х со всякими крякозяблами.
	        case 1062:{ CommandToSend[i+1]=-105; break;} // Ц со всякими крякозяблами.
	        case 1063:{ CommandToSend[i+1]=-104; break;} // Ч со всякими крякозяблами.
	        case 1064:{ CommandToSend[i+1]=-103; break;} // Ш со всякими крякозяблами.
	        case 1065:{ CommandToSend[i+1]=-102; break;} // Щ со всякими крякозяблами.
	        case 1066:{ CommandToSend[i+1]=-101; break;} // Ъ со всякими крякозяблами.
	        case 1067:{ CommandToSend[i+1]=-100; break;} // Ы со всякими крякозяблами.
	        case 1068:{ CommandToSend[i+1]=-99;  break;} // Ь со всякими крякозяблами.
	        case 1069:{ CommandToSend[i+1]=-98;  break;} // Э со всякими крякозяблами.
	        case 1070:{ CommandToSend[i+1]=-97;  break;} // Ю со всякими крякозяблами.
	        case 1071:{ CommandToSend[i+1]=-96;  break;} // Я со всякими крякозяблами.
	        case 1072:{ CommandToSend[i+1]=-80;  break;}
	        case 1073:{ CommandToSend[i+1]=-79;  break;}
	        case 1074:{ CommandToSend[i+1]=-78;  break;}
	        case 1075:{ CommandToSend[i+1]=-77;  break;}
	        case 1076:{ CommandToSend[i+1]=-76;  break;}
	        case 1077:{ CommandToSend[i+1]=-75;  break;}
	        case 1078:{ CommandToSend[i+1]=-73;  break;}
	        case 1079:{ CommandToSend[i+1]=-72;  break;}
	        case 1080:{ CommandToSend[i+1]=-71;  break;}
	        case 1081:{ CommandToSend[i+1]=-70;  break;}
	        case 1082:{ CommandToSend[i+1]=-69;  break;}
	        case 1083:{ CommandToSend[i+1]=-68;  break;}
	        case 1084:{ CommandToSend[i+1]=-67;  break;}
	        case 1085:{ CommandToSend[i+1]=-66;  break;}
	        case 1086:{ CommandToSend[i+1]=-65;  break;}
	        case 1087:{ CommandToSend[i+1]=-64;  break;}
	        case 1088:{ CommandToSend[i+1]=-63;  break;}
	        case 1089:{ CommandToSend[i+1]=-62;  break;}
	        case 1090:{ CommandToSend[i+1]=-61;  break;}
	        case 1091:{ CommandToSend[i+1]=-60;  break;}
	        case 1092:{ CommandToSend[i+1]=-59;  break;}
	        case 1093:{ CommandToSend[i+1]=-58;  break;}
	        case 1094:{ CommandToSend[i+1]=-57;  break;}
	        case 1095:{ CommandToSend[i+1]=-56;  break;}
	        case 1096:{ CommandToSend[i+1]=-55;  break;}
	        case 1097:{ CommandToSend[i+1]=-54;  break;}
	        case 1098:{ CommandToSend[i+1]=-53;  break;}
	        case 1099:{ CommandToSend[i+1]=-52;  break;}
	        case 1100:{ CommandToSend[i+1]=-51;  break;}
	        case 1101:{ CommandToSend[i+1]=-50;  break;}
	        case 1102:{ CommandToSend[i+1]=-49;  break;}
	        case 1103:{ CommandToSend[i+1]=-48;  break;}
	        case 1105:{ CommandToSend[i+1]=-74;  break;}
	        case 1108:{ CommandToSend[i+1]=-92;  break;}
	        case 1113:{ CommandToSend[i+1]=127;  break;}
	        case 1168:{ CommandToSend[i+1]=-91;  break;}
	        case 8470:{ CommandToSend[i+1]= 78;  break;} // знак №
	        case 8224:{ CommandToSend[i+1]=-32;  break;} // знак †
	        case 8225:{ CommandToSend[i+1]=-28;  break;} // знак ‡
	        case 8226:{ CommandToSend[i+1]=-90;  break;} // знак •
	        case 8364:{ CommandToSend[i+1]=-93;  break;} // знак евро
	        case 167 :{ CommandToSend[i+1]=-89;  break;} // знак §

	        case 171:{ CommandToSend[i+1]=-95; break;} // знак «
	        case 176:{ CommandToSend[i+1]=-88; break;} // знак градуса
	        case 187:{ CommandToSend[i+1]=-94; break;} // знак »
	        // Control characters below 32, such as tab or newline, also end up here.
	        default  :
	        	{throw new Exception("Undefined symbol transformation: "+c);
	        }
	      } // switch
	    } // for

	    // The ETX must be written before the LRC is computed, because CalcLRC includes the byte at
	    // iCommandLength.
	    CommandToSend[len+1]=ETX; //Insert ETX code
	    CommandToSend[len+2]=CalcLRC((byte)0); //Insert checksum
	    return tr_Ok;

	}


	/**
	 * Writes one byte through CommandToSend[0], overwriting any frame start there, and returns 0
	 * or Error_UnknownError.
	 */
	private int SendChar(byte bt) {
		int iResult;

		iResult = Error_UnknownError;

		try {

			if (port == null) throw new Exception("Port not available");

			CommandToSend[0] = bt;
			os.write(CommandToSend,0, 1);
			String sLog = String.format(">> [%02X]", bt);
		
			m_Logger.log(Level.FINER, sLog);
			 
			iResult = Error_NoErrors;

		} // try
		catch (Exception e) {
			iResult = Error_UnknownError;
		}
		return iResult;
	}

	/**
	 * Sends ENQ2 and expects a basic two-byte status, stored in CT[2..3]; any other reply becomes
	 * tr_ProtocolError, and the loop runs once because bRetry stays false.
	 */
	public int GetStatus2() {

		int iResult;
		iResult = Error_UnknownError;
		boolean bRetry = false; 

		try {  

			if (port == null) {
				iResult=tr_PortNotAvailable;
				throw new Exception("Port not available");
			}

			do { 
				iResult = FP_Present();
				if (iResult != 0) return iResult;

				iResult = SendChar(ENQ2);
				if (iResult != 0 )  return iResult;
				iResult = AcceptData(2);

				if (iResult != tr_Status2) 
					iResult = tr_ProtocolError;
			} while (bRetry);  
		} // try
		catch (Exception e) {
			System.out.println(e.toString());
		}
		return iResult;
	}

	/**
	 * Sends ENQ and stores the two status bytes in CT[0..1]; any other reply becomes
	 * tr_ProtocolError.
	 */
	public int GetStatus() {

		int iResult=Error_UnknownError;
		boolean bRetry=false;

		try {
			if (port == null) { 
				iResult=tr_PortNotAvailable;
				throw new Exception("Port not available");
			}

			do { 
				iResult = FP_Present();
				if (iResult !=0) return iResult;

				iResult = SendChar(ENQ);
				if (iResult != 0 )  return iResult;
				iResult = AcceptData(1);

				if (iResult != tr_Status) {
					iResult = tr_ProtocolError;
				}

				bCommandSent_Status = false;
			} while (bRetry); 
		} // try

		catch (Exception e) {
			System.out.println(e.toString()); 
		}

		return iResult;

	}

	/**
	 * Same as GetStatus without the FP_Present call; a failed send leaves the loop with break
	 * instead of returning, so the final log line is still printed.
	 */
	public int GetStatusNoPresenceCheck() {

	    	System.out.println("GetStatusNoPresenceCheck");

    		int iResult=Error_UnknownError;
   		boolean bRetry=false;

		try {
			if (port == null) { 
				iResult=tr_PortNotAvailable;
				throw new Exception("Port not available");
			}

			do {  
				iResult = SendChar(ENQ);
				if (iResult != 0 )  break;
				iResult = AcceptData(1);

				if (iResult != tr_Status) {
					iResult = tr_ProtocolError;
				}

				bCommandSent_Status = false;

				System.out.println("iResult = " + iResult);

			} while (bRetry); 

		} // try

		catch (Exception e) {
		    	System.out.println(e.toString());
		}

	    	System.out.println("GetStatusNoPresenceCheck ret " + iResult);
		return iResult;

	}


	/**
	 * Sends ENQT, waits 500 ms and expects an extended status frame, which AcceptStatus(3) parses
	 * into CT, SeData, the extended-status fields and the session start.
	 */
	public int GetStatusT() {

		int iResult=Error_UnknownError;
		boolean bRetry=false;

		try {
			if (port == null) { 
				iResult=tr_PortNotAvailable;
				throw new Exception("Port not available");
			}

			do { 
				iResult = FP_Present();
				if (iResult != 0)  return iResult;

				iResult = SendChar(ENQT);
				if (iResult != 0)  return iResult;

				Thread.sleep(500);
				iResult = AcceptData(3);

				if (iResult != tr_StatusT) {
					iResult = tr_ProtocolError;
				}
			} while (bRetry); 
		} 
		catch (Exception e) { 
		    	System.out.println(e.toString());
		}  
		return iResult;
	}

	/**
	 * The logger must not be null. The buffer sizes cover the largest accepted frames: 110 bytes
	 * for S1Data, 67 for S3Data and 38 for SIData.
	 */
	public LowLevelSpark(Logger logger)
	    {
			m_Logger = logger;
			m_Logger.log(Level.FINE, "LowLevelSpark enter");

	        iCommandLength = -1;
	        CommandToSend = new byte[MAX_COMMAND_LENGTH];
	        ReceiveBuffer = new byte[MAX_DATA_BUFFER_LENGTH];
	        S1Data = new byte[116];
	        SeData = new byte[30];
	        S3Data = new byte[72];
	        S3Flags= new byte[26];
	        iS3Flags= new int[26];
	        TaxRates= new byte[4];
	        SQuotaData = new byte[55];
	        SIData  = new byte[43];
	        CT = new byte[4];
			m_Logger.log(Level.FINE, "LowLevelSpark exit");
	    } //LowLevelSpark  

		/**
		 * Tells whether the last exchange was a command frame from ExecTransaction (true) or a
		 * status poll (false).
		 */
		public boolean GetCommandSent_Status()
		{
	        return bCommandSent_Status;
		}



	    /**
	     * One decoded digit each, from the latest Se reply or extended status.
	     */
	    byte StartSessionYear;
	    byte StartSessionMonth;
	    byte StartSessionDay;
	    byte StartSessionHour;
	    byte StartSessionMin;
	    byte StartSessionSec;

	    /**
	     * Reads S1Data[104..109]; all S1Data offsets count the leading 'S' of the reply as index
	     * 0, and the bytes are decoded with the platform's default charset.
	     */
	    public String GetDateString()
	    {  
	        return new String(S1Data, 104, 6);
	    }

	    public String GetTimeString()
	    {  
	        // Reads S1Data[97..102].
	        return new String(S1Data, 97, 6);
	    }

	    public String GetDailyTotalString()
	    {
	        // Sixteen characters from S1Data[5..20].
	        return new String(S1Data, 5, 16);
	    }
	    
	    public String GetEKLZ_MRKPKString()
	    {   
	        // Reads SQuotaData[26..33], where index 0 is the '0' of the "0215" prefix.
	        return new String(SQuotaData, 26, 8);
	    }
	    
	    public String GetFPSerialNumberString()
	    {
	        // Fourteen characters from S1Data[82..95].
	        return new String(S1Data, 82, 14);
	    }

	    public String GetFPRegNumberString()
	    {
	        // Fourteen characters from S1Data[67..80].
	        return new String(S1Data, 67, 14);
	    }
	    
	    public String GetFPINNString()
	    {
	        // Twelve characters from S1Data[54..65].
	        return new String(S1Data, 54, 12);
	    }

	    public String GetDocumentsNumberString()
	    {
	        // Eight characters from S1Data[22..29].
	        return new String(S1Data, 22, 8);
	    }

	    public String GetNonfiscalDocumentsNumberString()
	    {
	        // Eight characters from S1Data[36..43].
	        return new String(S1Data, 36, 8);
	    }

	    public String GetZReportsCountString()
	    {
	        // Four characters from S1Data[31..34].
	        return new String(S1Data, 31, 4);
	    }

	    public String GetTotalDocumentsNumberString()
	    {
	        // Eight characters from S1Data[45..52].
	        return new String(S1Data, 45, 8);
	    }


}
