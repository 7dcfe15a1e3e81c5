package Spark;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MidLevelSpark
{
	private Logger m_Logger;

	private String m_VersionString;
	private char chWin1251[]=null;
	
	private LowLevelSpark m_LowLevel;
	

	private int ReadInfoSI() {
		int iRes = -999;
		try
		{
			String sCommand = "SI";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);
			// Only a transaction result of 11 counts as success here. Any other result above 2
			// becomes -5, results of 2 or below pass through unchanged, and -999 means an
			// exception was thrown.
			if (iRes == 11) { //Correct Answer
				iRes = 0;
			} else if (iRes > 2){
				iRes = -5;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}

	private int ReadInfo1() {
		int iRes = -999;
		try
		{
			String sCommand = "S1";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

			// Success is a result of 3 for this command; the other results are mapped as in
			// ReadInfoSI.
			if (iRes == 3) { //Correct Answer
				iRes = 0;
			} else if (iRes > 2){
				iRes = -5;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}

	private char CharFromWin1251(byte btData) {
		char chRes = ' ';
		// Masking maps negative bytes to 128..255 so they index the table instead of going below
		// zero; chWin1251 starts null and must hold 256 entries before this is called.
		int i = (int)((int)btData & 0xFF);
		chRes = chWin1251[i];
		return chRes;
	}
	
	private String GetStringFromBuffer1251(byte pData[], int iOffset, int nBytes) {
		String sRes = "";
		// Reads pData[iOffset] to pData[iOffset + nBytes - 1]; nBytes of 0 gives "".
		for (int i=0; i < nBytes; ++i){
			sRes = sRes + CharFromWin1251(pData[iOffset + i]);
		}
		return sRes;
	}
	
	private int ReadInfoSV() {
		int iRes = -999;
		try
		{
			String sCommand = "SV";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

			// The version text is read only on success, as 35 bytes starting at offset 3 of
			// ReceiveBuffer (bytes 3 to 37).
			if (iRes == 9) { //Correct Answer
				iRes = 0;
				m_VersionString = GetStringFromBuffer1251(m_LowLevel.ReceiveBuffer, 3, 35);
			} else if (iRes > 2){
				iRes = -5;
			}
		}
		catch (Exception e)
		{
			m_Logger.log(Level.SEVERE, e.toString());
			System.out.println(e.toString());
		}
		return iRes;  
	}

	public int GetSVInfo() {
		int iRes = -999;
		try {
		    iRes = ReadInfoSV();
			iRes = GetMidLevelErrorCode(iRes);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
			
		return iRes;
	}
	
	private int ReadInfoSQuota() {
		int iRes = -999;
		try
		{
			String sCommand = "S\"";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

			if (iRes == 17) { //Correct Answer
				iRes = 0;
			} else if (iRes > 2){
				iRes = -5;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}

	public int GetSQuotaInfo() {
		int iRes = -999;
		try {
			iRes = ReadInfoSQuota();
			iRes = GetMidLevelErrorCode(iRes);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		
		return iRes; 
	}

	public int GetS1Info() 
	{
		int iRes = -999;
		try
		{
			iRes = ReadInfo1();
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}
    
	public int GetSIInfo() 
	{
		int iRes = -999;
		try
		{
			iRes = ReadInfoSI();
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}

	
	public int PrintLine(String Line, boolean isLast) {
		int iRes = -999;
		try
		{
			String sCommand = "8";
			if (isLast)
				sCommand += "1";
			else
				sCommand += "0";
			// The command is "8", a last-line flag ("1" or "0"), the text after RPad to
			// PrintLineSize, then a closing "0".
			String s = RPad(Line, m_LowLevel.PrintLineSize, ' ');
			sCommand += s;
			sCommand += "0";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);
			iRes = GetMidLevelErrorCode(iRes);
			// The 3 s pause after the last line runs whether or not the command succeeded.
			if (isLast) {
				Thread.sleep(3000);
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int Z1Report() {
		int iRes = -999;
		try
		{
			String sCommand = "I\u2020Z";
			iRes = m_LowLevel.ExecTransaction(sCommand, 4000);
			iRes = GetMidLevelErrorCode(iRes);
			// The wait happens only on success: 6.6 s for major version 4, and 3.3 s for any other
			// version.
			if (iRes == 0) {
				switch (m_LowLevel.DeviceMajorVersion)
				{
				case 3:
					Thread.sleep(3300);
					break;
				case 4:
					Thread.sleep(6600);
					break;
				default: 
					Thread.sleep(3300);
					break;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int ProgramHeaderLine(byte NumLine, String Text) {
		int iRes = -999;
		try
		{
			String sCommand = "PH";
			
			sCommand += Integer.toString(NumLine); 
			sCommand += Text;
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int ProgramDate(byte dd, byte mm, byte yy) {
		
		int iRes = -999;
		try
		{
			String sCommand = "PG";
			
			// Each field is the value mod 100, padded to two digits, e.g. 5, 3, 24 gives
			// "PG050324".
			String s = Integer.toString(dd % 100);
			s = LPad(s, 2, '0');
			sCommand += s;
			s = Integer.toString(mm % 100);
			s = LPad(s, 2, '0');
			sCommand += s;
			s = Integer.toString(yy % 100);
			s = LPad(s, 2, '0');
			sCommand += s;
			iRes = m_LowLevel.ExecTransaction(sCommand, -2);
			// A result of 2 causes exactly one resend of the same command; the second result is
			// the one mapped.
			if (iRes == 2)
				iRes = m_LowLevel.ExecTransaction(sCommand, -2);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int ProgramTime(byte hh, byte mm, byte ss) {
		
		int iRes = -999;
		try
		{
			String sCommand = "PF";
			
			String s = Integer.toString(hh % 100);
			s = LPad(s, 2, '0');
			sCommand += s;
			s = Integer.toString(mm % 100);
			s = LPad(s, 2, '0');
			sCommand += s;
			s = Integer.toString(ss % 100);
			s = LPad(s, 2, '0');
			sCommand += s;
			iRes = m_LowLevel.ExecTransaction(sCommand, -2);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int SetTaxRates(byte Rate1, byte Rate2, byte Rate3, byte Rate4) {
		int iRes = -999;
		try
		{
			String sCommand = "PT";
			String s;
			// Each rate takes two characters, and 0 is written as "00", e.g. 20, 10, 0, 5 gives
			// "PT20100005".
			if (Rate1 == 0)
				s = "00";
			else {
				s = Integer.toString(Rate1);
				s = LPad(s, 2, '0');
			}
			sCommand += s;
			if (Rate2 == 0)
				s = "00";
			else {
				s = Integer.toString(Rate2);
				s = LPad(s, 2, '0');
			}
			sCommand += s;
			if (Rate3 == 0)
				s = "00";
			else {
				s = Integer.toString(Rate3);
				s = LPad(s, 2, '0');
			}
			sCommand += s;
			if (Rate4 == 0)
				s = "00";
			else {
				s = Integer.toString(Rate4);
				s = LPad(s, 2, '0');
			}
			sCommand += s;
			
			System.out.println("SetTaxRates: " + sCommand);
			
			iRes = m_LowLevel.ExecTransaction(sCommand, -2);
			iRes = GetMidLevelErrorCode(iRes);
			CheckResultCode(iRes, 0);
			
			// "Pt" is sent after the "PT" result has been checked; only its own result is
			// returned.
			sCommand = "Pt";
			iRes = m_LowLevel.ExecTransaction(sCommand, -2);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int PrintSubtotal() {
		
		int iRes = -999;
		try
		{
			String sCommand = "3";
			
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			CheckResultCode(iRes, 0);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int MoneyIn(byte PayId, long Amount) {
		int iRes = -999;
		try
		{
			String sCommand = "91";
			String s = Integer.toString(PayId);
			sCommand += s;
			// The amount is zero-padded to 10 digits, e.g. PayId 2 and Amount 1500 give
			// "9120000001500".
			s = Long.toString(Amount);
			s = LPad(s, 10, '0');
			sCommand += s;
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			CheckResultCode(iRes, 0);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int MoneyOut(byte PayId, long Amount) {
		int iRes = -999;
		try
		{
			String sCommand = "90";
			String s = Integer.toString(PayId);
			sCommand += s;
			// The layout is the same as MoneyIn, with the prefix "90".
			s = Long.toString(Amount);
			s = LPad(s, 10, '0');
			sCommand += s;
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			CheckResultCode(iRes, 0);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int MoneyInOutTotal() {
		int iRes = -999;
		try
		{
			String sCommand = "t";
			
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			CheckResultCode(iRes, 0);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int X1Report() {
		int iRes = -999;
		try
		{
			String sCommand = "I\u2020X";
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			// The 3 s pause comes before CheckResultCode, so it happens even on failure.
			Thread.sleep(3000);
			CheckResultCode(iRes, 0);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int GetDeviceMajorVersion() {
		int iRes;
		// Returns 0 when there is no low-level link.
		if ( m_LowLevel != null) {
			iRes = m_LowLevel.DeviceMajorVersion;
		} else { 
			iRes = 0;
		}
			
		return iRes;  
	}

	public int GetDeviceMinorVersion() {
		int iRes;
		if ( m_LowLevel != null ) {
			iRes = m_LowLevel.DeviceMinorVersion;
		} else { 
			iRes = 0;
		}
			
		return iRes;  
	}

	public int GetPrintLineSize() {
		int iRes = 0;
		if ( m_LowLevel != null) {
			iRes = m_LowLevel.PrintLineSize;
		}
	
		return iRes;  
	}

	public int GetPrintLineSize2() {
		int iRes = 0;
		if ( m_LowLevel != null) {
			iRes = m_LowLevel.PrintLineSize2;
		}
	
		return iRes;  
	}

	public int GetPSTATUS() {
		
		int iRes = 0;
		int ByteNum = 14;
		
		int hb, lb;
		
		// two ASCII digits at SeData[14..15] form one byte value
		hb = 16 * (((int)(m_LowLevel.SeData[ByteNum  ] & 0xFF)) - 0x30);
		lb = (((int)(m_LowLevel.SeData[ByteNum+1] & 0xFF)) - 0x30);
		
		// Worked example: SeData[14]='3' and SeData[15]='7' give 16*3 + 7 = 55.
		iRes = hb + lb;
		
		return iRes;
	}

	public int KKMTest() {
		int iRes = -999;
		try
		{
			String sCommand = "E";
			
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			Thread.sleep(3000);
			CheckResultCode(iRes, 0);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int FullTestPrint() {
		int iRes = -999;
		try
		{
			String sCommand = "x";
			
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			Thread.sleep(3000);
			CheckResultCode(iRes, 0);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

}
