package Spark;
import java.util.logging.Logger;

public class MidLevelSpark {

	private Logger m_Logger;

	
	public static final int Error_UnknownError = -999;
	public static final int Error_NoErrors = 0;
	public static final int Error_NoPortAccess = 1;
	public static final int Error_NoDevice = 2;
	public static final int Error_TxTimeOut = 3;
	public static final int Error_RxTimeOut = 4;
	public static final int Error_BadRespond = 5;
	public static final int Error_TransferError = 6;
	public static final int Error_FiscalMemoryFull = 7;
	public static final int Error_FiscalMemoryError = 8;
	public static final int Error_FiscalError = 9;
	public static final int Error_BadCommand = 10;
	public static final int Error_NoCashier = 11;
	public static final int Error_WrongTax = 12;
	public static final int Error_BadValue = 13;
	public static final int Error_PrinterFailure = 14;
	public static final int Error_EndOfPaper = 15;
	public static final int Error_PrinterBusy = 16;
	public static final int Error_UnexpectedRespond = 17;
	public static final int Error_BadCPsswd = 18;
	public static final int Error_BadPOS_Id = 19;
	public static final int Error_Z1RptRequired = 20;
	public static final int Error_BadHeaderLineNum = 21;
	public static final int Error_BadClerkNum = 22;
	public static final int Error_HandRstRequired = 23;
	public static final int Error_BadTaxGroupId = 24;
	public static final int Error_ItemAmountOverflow = 25;
	public static final int Error_ClerkNotProgrammed = 26;
	public static final int Error_BadClerkSecret = 27;
	public static final int Error_POSIdNotProgrammed = 28;
	public static final int Error_BadTenderMedia = 29;
	
	public static final int Error_FeatureNotSupported = 35;

	
	private String m_ControlPassword = "";					//Control password
	private boolean m_bCashierSet = false;			//True if succesfully go into cashier's report session
	private String m_VersionString = "";

	private char[] chWin1251 = null;

	public boolean getHeaderLineBold(byte btLineNumber)
	{
		// Line numbers are 1-based, 1..8.
		return HeaderLineBold[btLineNumber-1];
	}

	public String getHeaderLine(byte btLineNumber)
	{
		return HeaderLines[btLineNumber-1];
	}


	public String getVersionString()
	{
		return m_VersionString;
	}
	
	public int ReadHeaderLine(int LineNumber)
	{
		int iRes = -999;

		try
		{
			// Header lines are numbered 1..8; 13 is Error_BadValue.
			if ((LineNumber<1) || (LineNumber>8)){
				iRes = 13;
				CheckResultCode(iRes, 0);
			}
			
			// Line number goes in as decimal text, e.g. "SK3".
			String sCommand = "SK" + LineNumber;
			
			//send
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			// Low-level transaction results are translated before the result is checked.
			iRes = GetMidLevelErrorCode(iRes);
			CheckResultCode(iRes,0);

			//48 symbols per line; 42 symbols in Spark 6
			int iStringLen=48;
			// Major version 6 devices send 42 symbols per line instead of 48.
			if (m_LowLevel.DeviceMajorVersion==6){
				iStringLen = 42;
			}

			
			/*
			 * //BOLD CHECK begin
			 */
			//Check if HeaderLine boldness
			int iLastCharIndex;	
			// Boldness is judged on the buffer as it is before DecodeReceiveBuffer is called on
			// the payload range.
			boolean bIsBold = true;
			
			
			//find last non-blank symbol
			iLastCharIndex=3+iStringLen;
			// Scans back from the last payload byte (index 3+iStringLen) past trailing spaces, 127
			// and 0 bytes. For a 48-symbol line the payload is indices 4..51.
			while ((m_LowLevel.ReceiveBuffer[iLastCharIndex]==(byte)' ')||
				   (m_LowLevel.ReceiveBuffer[iLastCharIndex]==(byte)127)||
				   (m_LowLevel.ReceiveBuffer[iLastCharIndex]==(byte)0)){
				iLastCharIndex--;
			}
			//process
			if ((iLastCharIndex<=3)||((iLastCharIndex%2)==0)){
				bIsBold=false;
			}else{
				// Every pair must be a 127 marker followed by a non-zero byte; one pair that
				// breaks this makes the whole line plain.
				for (int i=4;i<=iLastCharIndex;i+=2){
					if ((m_LowLevel.ReceiveBuffer[i]!=(byte)127)||
				        (m_LowLevel.ReceiveBuffer[i+1]==0)){
						bIsBold=false;
						break;
					}
				}	
			}			
			HeaderLineBold[LineNumber-1]=bIsBold;
			/*
			 * //BOLD CHECK end
			 */

			
			//begin payload processing
			m_LowLevel.DecodeReceiveBuffer(4,iStringLen);
			
			HeaderLines[LineNumber-1] = GetStringFromBuffer1251(m_LowLevel.ReceiveBuffer, 4, iStringLen);

			//if text is bold delete all unprintables
			if (bIsBold){
				String s="";
				int slen = HeaderLines[LineNumber-1].length();
				// Keeps only the second symbol of each pair, dropping the markers. A 48-symbol
				// bold line becomes 24 symbols: positions 1,3,...,47.
				for (int i=1;i<slen;i+=2){
					s+=HeaderLines[LineNumber-1].charAt(i);
				}
				HeaderLines[LineNumber-1]=s;
				return iRes;
			}else{
				return iRes;
			}
			
		}
		catch(Exception e)
		{
			// The exception is only printed. The caller gets the last code set, or -999
			// (Error_UnknownError) if none was set yet.
			System.out.println(e.toString());
		}

		return iRes;
	}
	

	private int GetStatusErrors() 
	{
		int iRes = 0;

		// Checks run from lowest to highest priority and each match overwrites iRes. A busy
		// printer wins over a Z1 report demand, which wins over the status groups, end of paper
		// and printer failure.
		if ((m_LowLevel.CT[1] & 2) != 0) {
			
			iRes = MidLevelSpark.Error_PrinterFailure;
		}
		if ((m_LowLevel.CT[1] & 1) != 0) {
			
			iRes = MidLevelSpark.Error_EndOfPaper;
		}
		
		// Bits 4-5 (mask 48) pick the error group and bits 2-3 (mask 12) the code inside it. Group
		// 16 holds command and data errors.
		if ((m_LowLevel.CT[1] & 48) == 16) {
			switch (m_LowLevel.CT[1] & 12) {
			case 0:
				iRes = MidLevelSpark.Error_BadValue;
				break;
			case 4:
				iRes = MidLevelSpark.Error_WrongTax;
				break;
			case 8:
				iRes = MidLevelSpark.Error_NoCashier;
				break;
			case 12:
				iRes = MidLevelSpark.Error_BadCommand;
				break;
			}	
		}

		// Group 32 holds fiscal errors. Sub-code 8 has no case here, so the earlier result is
		// kept.
		if ((m_LowLevel.CT[1] & 48) == 32) {
			switch (m_LowLevel.CT[1] & 12) {
			case 0:
				iRes = MidLevelSpark.Error_FiscalError;
				break;
			case 4:
				iRes = MidLevelSpark.Error_FiscalMemoryError;
				break;
			case 12:
				iRes = MidLevelSpark.Error_FiscalMemoryFull;
				break;
			}	
		}
		
		if ((m_LowLevel.CT[2] & 32) != 0) 
		{			
			iRes = Error_Z1RptRequired;
		}

		if ((m_LowLevel.CT[0] & 4) != 0)
		{
			iRes = Error_PrinterBusy;
		}
		return iRes;
	}

	public int GetMidLevelErrorCode(int LowLevelTransactionResult)
	{
		int iRes = 0;
		
		// Negative low-level results are negated into mid-level codes, e.g. -3 becomes 3
		// (Error_TxTimeOut). 1 means a transfer error, 2 means the status bytes must be decoded,
		// and any other value, including 0, gives Error_NoErrors.
		if (LowLevelTransactionResult<0) 
		{
			iRes = -LowLevelTransactionResult;
		} else if (LowLevelTransactionResult == 1) 
		{
			iRes = Error_TransferError;
		} else if (LowLevelTransactionResult == 2) 
		{
			iRes = GetStatusErrors();
		}

		return iRes;
	}

	//LowLevel interface
	///////////
	private LowLevelSpark m_LowLevel;
	public LowLevelSpark GetLowLevel(){
		return m_LowLevel;
	}
	public void SetLowLevel(LowLevelSpark LowLevelObject) {
		// Only the first non-null assignment sticks; the constructor already sets it, so later
		// calls change nothing.
		if(m_LowLevel==null){
			m_LowLevel=LowLevelObject;
		}
	}
	///////////
	
	
	
	//header lines
	String[] HeaderLines;
	boolean[] HeaderLineBold;

	//Constructor///////////////////////////////////////////////////////////////////////////////
	public MidLevelSpark (LowLevelSpark LowLevel) {

		// One entry per unsigned byte value, indexed by the byte itself. Codes without a printable
		// match, including 0..32 and 127, map to a space.
		chWin1251 = new char[256];
		for(int i =0;i<33;i++){
			chWin1251[i] = ' ';
		}
		chWin1251[33] = '!';
		chWin1251[34] = '\"';
		chWin1251[35] = '#';
		chWin1251[36] = '$';
		chWin1251[37] = '%';
		chWin1251[38] = '&';
		chWin1251[39] = '\'';
		chWin1251[40] = '(';
		chWin1251[41] = ')';
		chWin1251[42] = '*';
		chWin1251[43] = '+';
		chWin1251[44] = ',';
		chWin1251[45] = '-';
		chWin1251[46] = '.';
		chWin1251[47] = '/';
		chWin1251[48] = '0';
		chWin1251[49] = '1';
		chWin1251[50] = '2';
		chWin1251[51] = '3';
		chWin1251[52] = '4';
		chWin1251[53] = '5';
		chWin1251[54] = '6';
		chWin1251[55] = '7';
		chWin1251[56] = '8';
		chWin1251[57] = '9';
		chWin1251[58] = ':';
		chWin1251[59] = ';';
		chWin1251[60] = '<';
		chWin1251[61] = '=';
		chWin1251[62] = '>';
		chWin1251[63] = '?';
		//to 127
		chWin1251[64] = '@';
		chWin1251[65] = 'A';
		chWin1251[66] = 'B';
		chWin1251[67] = 'C';
		chWin1251[68] = 'D';
		chWin1251[69] = 'E';
		chWin1251[70] = 'F';
		chWin1251[71] = 'G';
		chWin1251[72] = 'H';
		chWin1251[73] = 'I';
		chWin1251[74] = 'J';
		chWin1251[75] = 'K';
		chWin1251[76] = 'L';
		chWin1251[77] = 'M';
		chWin1251[78] = 'N';
		chWin1251[79] = 'O';
		chWin1251[80] = 'P';
		chWin1251[81] = 'Q';
		chWin1251[82] = 'R';
		chWin1251[83] = 'S';
		chWin1251[84] = 'T';
		chWin1251[85] = 'U';
		chWin1251[86] = 'V';
		chWin1251[87] = 'W';
		chWin1251[88] = 'X';
		chWin1251[89] = 'Y';
		chWin1251[90] = 'Z';
		chWin1251[91] = '[';
		chWin1251[92] = '\\';
		chWin1251[93] = ']';
		chWin1251[94] = '^';
		chWin1251[95] = '_';
		chWin1251[96] = '`';
		chWin1251[97] = 'a';
		chWin1251[98] = 'b';
		chWin1251[99] = 'c';
		chWin1251[100] = 'd';
		chWin1251[101] = 'e';
		chWin1251[102] = 'f';
		chWin1251[103] = 'g';
		chWin1251[104] = 'h';
		chWin1251[105] = 'i';
		chWin1251[106] = 'j';
		chWin1251[107] = 'k';
		chWin1251[108] = 'l';
		chWin1251[109] = 'm';
		chWin1251[110] = 'n';
		chWin1251[111] = 'o';
		chWin1251[112] = 'p';
		chWin1251[113] = 'q';
		chWin1251[114] = 'r';
		chWin1251[115] = 's';
		chWin1251[116] = 't';
		chWin1251[117] = 'u';
		chWin1251[118] = 'v';
		chWin1251[119] = 'w';
		chWin1251[120] = 'x';
		chWin1251[121] = 'y';
		chWin1251[122] = 'z';
		chWin1251[123] = '{';
		chWin1251[124] = '|';
		chWin1251[125] = '}';
		chWin1251[126] = '~';		
		chWin1251[127] = ' ';
		chWin1251[128] = ' ';
		chWin1251[129] = ' ';
		chWin1251[130] = ' ';
		chWin1251[131] = ' ';
		chWin1251[132] = ' ';
		chWin1251[133] = ' ';
		chWin1251[134] = ' ';
		chWin1251[135] = ' ';
		chWin1251[136] = ' ';
		chWin1251[137] = ' ';
		chWin1251[138] = ' ';
		chWin1251[139] = '<';
		chWin1251[140] = ' ';
		chWin1251[141] = ' ';
		chWin1251[142] = ' ';
		chWin1251[143] = ' ';
		chWin1251[144] = ' ';
		chWin1251[145] = '\'';
		chWin1251[146] = '\'';
		chWin1251[147] = '\"';
		chWin1251[148] = '\"';
		chWin1251[149] = ' ';
		chWin1251[150] = ' ';
		chWin1251[151] = ' ';
		chWin1251[152] = ' ';
		chWin1251[153] = ' ';
		chWin1251[154] = ' ';
		chWin1251[155] = ' ';
		chWin1251[156] = ' ';
		chWin1251[157] = ' ';
		chWin1251[158] = ' ';
		chWin1251[159] = ' ';
		chWin1251[160] = ' ';
		chWin1251[161] = ' ';
		chWin1251[162] = ' ';
		chWin1251[163] = ' ';
		chWin1251[164] = ' ';
		chWin1251[165] = ' ';
		chWin1251[166] = ' ';
		chWin1251[167] = ' ';
		chWin1251[168] = 'Ё';
		chWin1251[184] = 'ё';

		chWin1251[169] = ' ';
		chWin1251[170] = ' ';
		chWin1251[171] = '«';
		chWin1251[172] = ' ';
		chWin1251[173] = ' ';
		chWin1251[174] = ' ';
		chWin1251[175] = ' ';
		chWin1251[176] = ' ';
		chWin1251[177] = ' ';
		chWin1251[178] = ' ';
		chWin1251[179] = ' ';
		chWin1251[180] = ' ';
		chWin1251[181] = ' ';
		chWin1251[182] = ' ';
		chWin1251[183] = ' ';
		chWin1251[185] = ' ';
		chWin1251[186] = ' ';
		chWin1251[187] = '»';
		chWin1251[188] = ' ';
		chWin1251[189] =  ' ';
		chWin1251[190] =  ' ';
		chWin1251[191] =  ' ';
		chWin1251[192] =  'А';
		chWin1251[193] =  'Б';
		chWin1251[194] =  'В';
		chWin1251[195] =  'Г';
		chWin1251[196] =  'Д';
		chWin1251[197] =  'Е';
		chWin1251[198] =  'Ж';
		chWin1251[199] = 'З';
		chWin1251[200] = 'И';
		chWin1251[201] = 'Й';
		chWin1251[202] = 'К';
		chWin1251[203] = 'Л';
		chWin1251[204] = 'М';
		chWin1251[205] = 'Н';
		chWin1251[206] =  'О';
		chWin1251[207] = 'П';
		chWin1251[208] = 'Р';
		chWin1251[209] = 'С';
		chWin1251[210] = 'Т';
		chWin1251[211] = 'У';
		chWin1251[212] = 'Ф';
		chWin1251[213] = 'Х';
		chWin1251[214] = 'Ц';
		chWin1251[215] = 'Ч';
		chWin1251[216] = 'Ш';
		chWin1251[217] = 'Щ';
		chWin1251[218] = 'Ъ';
		chWin1251[219] = 'Ы';
		chWin1251[220] = 'Ь';
		chWin1251[221] = 'Э';
		chWin1251[222] = 'Ю';
		chWin1251[223] = 'Я';
		chWin1251[224] = 'а';
		chWin1251[225] = 'б';
		chWin1251[226] = 'в';
		chWin1251[227] = 'г';
		chWin1251[228] = 'д';
		chWin1251[229] = 'е';
		chWin1251[230] = 'ж';
		chWin1251[231] = 'з';
		chWin1251[232] = 'и';
		chWin1251[233] = 'й';
		chWin1251[234] = 'к';
		chWin1251[235] = 'л';
		chWin1251[236] =  'м';
		chWin1251[237] =  'н';
		chWin1251[238] =  'о';
		chWin1251[239] = 'п';
		chWin1251[240] = 'р';
		chWin1251[241] = 'с';
		chWin1251[242] = 'т';
		chWin1251[243] = 'у';
		chWin1251[244] = 'ф';
		chWin1251[245] = 'х';
		chWin1251[246] = 'ц';
		chWin1251[247] = 'ч';
		chWin1251[248] = 'ш';
		chWin1251[249] = 'щ';
		chWin1251[250] = 'ъ';
		chWin1251[251] = 'ы';
		chWin1251[252] = 'ь';
		chWin1251[253] = 'э';
		chWin1251[254] = 'ю';
		chWin1251[255] = 'я';
		
		//initialize
		HeaderLines = new String[8];
		HeaderLineBold = new boolean[8];
		for(int i=0; i<8; i++){
			HeaderLines[i] = "";
			HeaderLineBold[i] = false;
		}
		
		
		//low level init
		m_LowLevel = LowLevel;	
		// A non-zero init result is only reported; the object is still constructed.
		int iRes = m_LowLevel.LowLevelInit();		

		if (iRes != 0) 
		{
			System.out.println("Error initializing at low level");
		}

	}

	
}
