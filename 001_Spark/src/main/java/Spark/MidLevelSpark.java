package Spark;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * No method here is synchronized, and each result is read from the low-level object's shared
 * fields (CT, ReceiveBuffer, the extended status values) after the transaction that filled them.
 */
public class MidLevelSpark {

	/**
	 * Named logger "spark"; java.util.logging returns the same logger object for the same name, so
	 * every instance shares it. Only the no-argument constructor attaches a file handler,
	 * appending to spark.log, and each such construction adds one more handler to that shared
	 * logger.
	 */
	private Logger m_Logger;

	
	/**
	 * Result codes returned by most public methods. Zero is success and the positive values are
	 * device or protocol errors. GetMidLevelErrorCode makes a positive code from a negative
	 * low-level result by negating it, so -4 becomes 4, which equals Error_RxTimeOut. -999 is the
	 * starting value in most methods and stays when a failure happens before any code is stored,
	 * for example SaleItem with a TaxGroup above 8.
	 */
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
	
	/**
	 * Codes 30 to 34 have no constant here, although GetErrorText still has a text for each of
	 * them.
	 */
	public static final int Error_FeatureNotSupported = 35;

	
	/**
	 * Set by SendPassword to the password it sent when the final code is 0, and cleared to an
	 * empty string on any other code; InitFP and InitFP2 also set it before ResetFP. ReturnItem,
	 * SafeOpenFP, OpenFP, CloseFP and SetClerk resend this value, so after a rejected password
	 * they send the empty string.
	 */
	private String m_ControlPassword = "";					//Control password
	/**
	 * Only LogOn sets it, and only on a mapped 0; DeinitFP reads it to decide whether to call
	 * LogOffClerk, and LogOffClerk itself leaves it unchanged.
	 */
	private boolean m_bCashierSet = false;			//True if succesfully go into cashier's report session
	/**
	 * Holds the 35 characters that ReadInfoSV decodes from a tr_Version reply; a failed read keeps
	 * the previous value. FixDeviceVersion compares it, spaces included, against fixed strings.
	 */
	private String m_VersionString = "";

	/**
	 * Lookup table from a byte code 0..255 to the character used when decoding replies. Both
	 * constructors assign every index, using a space wherever no other character is given.
	 */
	private char[] chWin1251 = null;

	/**
	 * Returns the boldness that ReadHeaderLine cached for line numbers 1 to 8, without contacting
	 * the device. A number outside 1..8 throws ArrayIndexOutOfBoundsException, and before any read
	 * every line reports false.
	 */
	public boolean getHeaderLineBold(byte btLineNumber)
	{
		return HeaderLineBold[btLineNumber-1];
	}

	/**
	 * Returns the text cached by ReadHeaderLine, already reduced to every second character for
	 * bold lines. The constructors start every line as an empty string, and numbers outside 1..8
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public String getHeaderLine(byte btLineNumber)
	{
		return HeaderLines[btLineNumber-1];
	}


	/**
	 * Stays empty until a successful GetSVInfo, which FixDeviceVersion runs, has stored the
	 * decoded version.
	 */
	public String getVersionString()
	{
		return m_VersionString;
	}
	
	/**
	 * Reads header line LineNumber with the command "SK" plus the number, caches its text and
	 * boldness, and returns 0 or an Error_ code. The payload width depends on DeviceMajorVersion,
	 * so FixDeviceVersion (run by ResetFP) must already have run for a version-6 device to be read
	 * as 42 characters instead of 48.
	 */
	public int ReadHeaderLine(int LineNumber)
	{
		int iRes = Error_UnknownError;

		try
		{
			// Header lines are numbered 1..8.
			if ((LineNumber<1) || (LineNumber>8)){
				iRes = Error_BadValue;
				// CheckResultCode always throws here because iRes is non-zero, so the catch prints
				// the exception and the method returns Error_BadValue without sending anything.
				CheckResultCode(iRes, 0);
			}
			
			String sCommand = "SK" + LineNumber;
			
			//send
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			iRes = GetMidLevelErrorCode(iRes);
			// A non-zero mapped result throws, and the catch returns that code; the cached line
			// and boldness then keep their previous values.
			CheckResultCode(iRes,0);

			//48 symbols per line; 42 symbols in Spark 6
			int iStringLen=48;
			// FixDeviceVersion assigns 6 for two of its six known version strings; every other
			// device keeps the 48-character width.
			if (m_LowLevel.DeviceMajorVersion==6){
				iStringLen = 42;
			}

			
			/*
			 * //BOLD CHECK begin
			 */
			//Check if HeaderLine boldness
			int iLastCharIndex;	
			boolean bIsBold = true;
			
			
			//find last non-blank symbol
			iLastCharIndex=3+iStringLen;
			// Starting at the last payload byte, index 3+iStringLen (51 for a 48-character line),
			// the loop walks back past trailing spaces, 127 bytes and zeros, so iLastCharIndex
			// ends on the last meaningful byte. The test runs on the bytes as received, before
			// DecodeReceiveBuffer is called.
			while ((m_LowLevel.ReceiveBuffer[iLastCharIndex]==(byte)' ')||
				   (m_LowLevel.ReceiveBuffer[iLastCharIndex]==(byte)127)||
				   (m_LowLevel.ReceiveBuffer[iLastCharIndex]==(byte)0)){
				iLastCharIndex--;
			}
			//process
			if ((iLastCharIndex<=3)||((iLastCharIndex%2)==0)){
				bIsBold=false;
			}else{
				// Every pair must be a 127 byte followed by a non-zero byte. Example: payload
				// bytes 127,'A',127,'B' at indexes 4..7 followed by spaces give iLastCharIndex 7,
				// the pairs (4,5) and (6,7) both pass, and the line is marked bold.
				for (int i=4;i<=iLastCharIndex;i+=2){
					if ((m_LowLevel.ReceiveBuffer[i]!=(byte)127)||
				        (m_LowLevel.ReceiveBuffer[i+1]==0)){
						bIsBold=false;
						break;
					}
				}	
			}			
			// Boldness is stored before the text is converted, so it is updated even if a later
			// step throws.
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
			// Exceptions from CheckResultCode and from array indexes land here; iRes still holds
			// the code stored before the failure, and that is what the method returns.
			System.out.println(e.toString());
		}

		return iRes;
	}
	

	/**
	 * Turns the CT bytes left by the last transaction into one Error_ code. Checks run in a fixed
	 * order and each match overwrites the earlier one, so the last match wins: printer busy beats
	 * the CT[2] report flag, which beats the CT[1] field codes, which beat end of paper, which
	 * beats printer failure. Example: CT[1]=0x19 first gives end of paper (bit 0); then bits 4-5
	 * equal 16 and bits 2-3 equal 8, so the result is Error_NoCashier unless the CT[2] or CT[0]
	 * bit is set.
	 */
	private int GetStatusErrors() 
	{
		int iRes = 0;

		if ((m_LowLevel.CT[1] & 2) != 0) {
			
			iRes = MidLevelSpark.Error_PrinterFailure;
		}
		if ((m_LowLevel.CT[1] & 1) != 0) {
			
			iRes = MidLevelSpark.Error_EndOfPaper;
		}
		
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

		// When bits 4-5 equal 32 and bits 2-3 equal 8, no case matches, so the code from the
		// earlier checks, or 0, stays.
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

	/**
	 * Maps a low-level result: negative values are negated, tr_Nak becomes Error_TransferError,
	 * tr_Status is resolved from the CT bytes through GetStatusErrors, and every other
	 * non-negative value becomes 0. Readers that expect a specific reply code, such as ReadInfoSV
	 * with tr_Version, replace that code with 0 before calling this, so it is not taken for an
	 * error.
	 */
	public int GetMidLevelErrorCode(int LowLevelTransactionResult)
	{
		int iRes = 0;
		
		if (LowLevelTransactionResult<0) 
		{
			iRes = -LowLevelTransactionResult;
		} else if (LowLevelTransactionResult == LowLevelSpark.tr_Nak) 
		{
			iRes = Error_TransferError;
		} else if (LowLevelTransactionResult == LowLevelSpark.tr_Status) 
		{
			iRes = GetStatusErrors();
		}

		return iRes;
	}

	//LowLevel interface
	///////////
	private LowLevelSpark m_LowLevel;
	/**
	 * Gives callers direct access to the low-level object, including the version and line-width
	 * fields that FixDeviceVersion writes.
	 */
	public LowLevelSpark GetLowLevel(){
		return m_LowLevel;
	}
	/**
	 * Assigns the object only while none is held. Both constructors store one, so a later call
	 * leaves the current object in place unless the constructor was given null.
	 */
	public void SetLowLevel(LowLevelSpark LowLevelObject) {
		if(m_LowLevel==null){
			m_LowLevel=LowLevelObject;
		}
	}
	///////////
	
	
	
	//header lines
	String[] HeaderLines;
	/**
	 * Caches filled by ReadHeaderLine, eight entries each, indexed by line number minus one; both
	 * constructors set every entry to an empty string and false.
	 */
	boolean[] HeaderLineBold;

	//Constructor///////////////////////////////////////////////////////////////////////////////
	public MidLevelSpark (LowLevelSpark LowLevel) {
		// Constructor for an existing low-level object. It only fetches the shared "spark" logger
		// without adding a file handler, builds the decode table and header caches, then calls
		// LowLevelInit on the given object. A non-zero LowLevelInit result is only printed and
		// construction goes on, leaving later transactions to report their own errors.
		m_Logger = Logger.getLogger("spark");
		// Codes 0..32 become spaces, 33..126 their ASCII characters, and the upper half holds the
		// characters listed below, with a space wherever nothing else is assigned.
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
		// Codes 168 and 184 are set out of numeric order, before the run from 169 onward; together
		// with the other runs every index from 0 to 255 is still assigned.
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
		// Every cached line starts as a non-null empty string, so getHeaderLine never returns null
		// before ReadHeaderLine has run.
		for(int i=0; i<8; i++){
			HeaderLines[i] = "";
			HeaderLineBold[i] = false;
		}
		
		
		//low level init
		m_LowLevel = LowLevel;	
		// LowLevelInit is called only in this constructor; the no-argument constructor does not
		// call it on the object it creates.
		int iRes = m_LowLevel.LowLevelInit();		

		if (iRes != 0) 
		{
			System.out.println("Error initializing at low level");
		}

	}

	
    	
  /**
   * Constructor that creates its own LowLevelSpark with this logger and adds a SimpleFormatter
   * file handler that appends to spark.log, with the logger at level ALL. A failure to open the
   * log file is only printed and construction goes on. The port is not opened here; InitFP or
   * InitFP2 does that later.
   */
  public MidLevelSpark()
  {
	  m_Logger = Logger.getLogger("spark");
	  try
	  {
      Handler fh = new FileHandler("spark.log", true);
      Formatter f = new SimpleFormatter();
      fh.setFormatter(f);
      m_Logger.addHandler(fh);
      m_Logger.setLevel(Level.ALL);
	  }
	  catch (IOException ex)
	  {
		  System.out.println("IOException creating log in MidLevelSpark: " + ex.getMessage());
	  }
	  catch(SecurityException ex)
	  {
		  System.out.println("SecurityException creating log in MidLevelSpark: " + ex.getMessage());
	  }
	  
	  m_Logger.log(Level.FINE, "MidLevelSpark enter");

	  m_ControlPassword = "";
    m_bCashierSet = false;
    
    m_VersionString = "";
    
		// The same logger object is handed to the low-level layer.
		m_LowLevel = new LowLevelSpark(m_Logger);

		// Windows-1251 code -> Unicode character table
		chWin1251 = new char[256];
		
		int i;
		
		// Same layout as in the other constructor: spaces for 0..32, ASCII for 33..126, and the
		// listed characters or spaces above.
		for (i=0; i<33; ++i)
		{
			chWin1251[i] = ' ';
		}
		chWin1251[33] = '!';
		chWin1251[34] = '"';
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
		chWin1251[147] = '"';
		chWin1251[148] = '"';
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
		chWin1251[184] = 'ё';
		chWin1251[185] = ' ';
		chWin1251[186] = ' ';
		chWin1251[187] = '»';
		chWin1251[188] = ' ';
		chWin1251[189] = ' ';
		chWin1251[190] = ' ';
		chWin1251[191] = ' ';
		chWin1251[192] = 'А';
		chWin1251[193] = 'Б';
		chWin1251[194] = 'В';
		chWin1251[195] = 'Г';
		chWin1251[196] = 'Д';
		chWin1251[197] = 'Е';
		chWin1251[198] = 'Ж';
		chWin1251[199] = 'З';
		chWin1251[200] = 'И';
		chWin1251[201] = 'Й';
		chWin1251[202] = 'К';
		chWin1251[203] = 'Л';
		chWin1251[204] = 'М';
		chWin1251[205] = 'Н';
		chWin1251[206] = 'О';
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
		chWin1251[236] = 'м';
		chWin1251[237] = 'н';
		chWin1251[238] = 'о';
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
		
		HeaderLines = new String[8];
		HeaderLineBold = new boolean[8];
    // Same empty starting state for the eight header caches as in the other constructor.
    for (i=0; i<8; ++i)
    {
    	HeaderLines[i] = "";
    	HeaderLineBold[i] = false;
    }
    
		m_Logger.log(Level.FINE, "MidLevelSpark exit");
  }
  
  /**
   * Prepends c until the string reaches length and never shortens it: LPad("123", 8, '0') gives
   * "00000123", a nine-digit value stays nine digits, and a negative value is padded in front of
   * its sign, so LPad("-5", 4, '0') gives "00-5". Every fixed-width numeric field in the commands
   * below depends on this.
   */
  private String LPad(String srcString, int length, char c)
  {
  	String resString;
  	resString= srcString;
  	while (resString.length()<length)
  	{
  		resString = c + resString;
  	}
  	
  	return (resString);
  }
  
  /**
   * Appends c until length is reached, again without cutting: RPad("Cash", 14, ' ') gives "Cash"
   * plus ten spaces, while a 20-character name is sent whole.
   */
  private String RPad(String srcString, int length, char c)
  {
  	String resString;
  	resString= srcString;
  	while (resString.length()<length)
  	{
  		resString = resString + c;
  	}
  	
  	return (resString);
  }
 
  /**
   * Builds one return line: a prefix chosen by the sign of Price, then the absolute price in at
   * least 8 digits, Quantity in 8, Section in 2 and the raw Name. Example: Price 1500, Quantity
   * 1000, Section 3 and Name "Milk" give "d" + "00001500" + "00001000" + "03" + "Milk". Unlike
   * SaleItem, it queries status first and sends the stored control password when the device asks
   * for one.
   */
  public int ReturnItem(long Quantity, long Price, byte Section, String Name)
  {
  	int iRes = Error_UnknownError;

  	String sCommand = "";
  	
  	try
		{
      // Select the command Receipt/Invoice_Description
  		if (Price < 0)
  		{
  			// Receipt
  			sCommand = "‡";
  			// Only the sign selects the prefix; the amount is always sent without a minus sign.
  			Price = -Price;
  		}
  		else
  		{
    		// Invoice
  			sCommand = "d";
  		}
  			
      // Add Price
  		String s = String.valueOf(Price);
  		// The whole command is assembled before the device is contacted. GetStatus must then
  		// return exactly 2, checked before any mapping, and the password step must return 0;
  		// otherwise the transaction is never sent.
  		s = LPad(s, 8, '0');
  		sCommand += s;
  		
      // Add Count
  		s = String.valueOf(Quantity);
  		s = LPad(s, 8, '0');
  		sCommand += s;
  		
      // Add Section
  		s = String.valueOf(Section);
  		// Section is a byte, so 0..9 gain a leading zero, 10..127 are sent as they are, and a
  		// negative value keeps its minus sign.
  		s = LPad(s, 2, '0');
  		sCommand += s;

  		// Add Name
  		sCommand += Name;

			// Get status of the device
			iRes = m_LowLevel.GetStatus();

			// Check result 
			CheckResultCode(iRes, 2);

			// Check bit 1 of CT0 (is-password-needed flag). 
			// If the bit is cleared the password is needed
			if ((m_LowLevel.CT[0] & (1<<1)) == 0)
			{
				// Send control password
				iRes = SendPassword(m_ControlPassword);

				// Check result
				CheckResultCode(iRes, 0);
			}

			// Execute the command
			iRes = m_LowLevel.ExecTransaction(sCommand, 110);
			
			// Set result to return
			iRes = GetMidLevelErrorCode(iRes);
		
		} catch (Exception e)
		{
   		// A failed check lands here; iRes then holds the raw GetStatus result or the SendPassword
   		// code that failed, because each was stored before its check.
   		System.out.println(e.toString());
		}
 		return (iRes);
  }

  /**
   * Returns a value from the extended status, not an Error_ code; a failure shows only as -1 and a
   * SEVERE log entry.
   */
  public int getNumFreeDocItems()
  {
  	int iResult = -1;
  	
		int ires;

		try
		{
			// Get status of the device
			ires = m_LowLevel.GetStatusT();

			// Check result 
			if (ires != LowLevelSpark.tr_StatusT)
				throw new Exception("GetStatusT returned " + ires);
			// The extended status field is read only after GetStatusT returns tr_StatusT. Any other
			// code or an exception yields -1.
			iResult = m_LowLevel.ExtendedStatus_FreeDocItems;
		} catch (Exception E)
		{
			m_Logger.log(Level.SEVERE, E.toString());
		}
		
  	return (iResult);
  }

  /**
   * Same query as getNumFreeDocItems, with tr_StatusT required, but returns
   * ExtendedStatus_FreeDocMemory; each call sends its own status request, so reading both values
   * sends two.
   */
  public int getNumFreeDocMemory()
  {
  	int iResult = -1;
  	
		int ires;

		try
		{
			// Get status of the device
			ires = m_LowLevel.GetStatusT();

			// Check result 
			if (ires != LowLevelSpark.tr_StatusT)
				throw new Exception("GetStatusT returned " + ires);
			iResult = m_LowLevel.ExtendedStatus_FreeDocMemory;
		} catch (Exception E)
		{
			m_Logger.log(Level.SEVERE, E.toString());
		}
		
  	return (iResult);
  }

  /**
   * Registers one sale line, or a cancellation when Price is negative. The first character encodes
   * TaxGroup 0..8, followed by the absolute price in at least 8 digits, Quantity in 8, Section in
   * 2 and the raw Name. For sales that character is the code 0x20 plus TaxGroup; cancellations use
   * the separate characters of the second switch. Example: TaxGroup 2, Price 250, Quantity 1000,
   * Section 1 and Name "Tea" give '"' + "00000250" + "00001000" + "01" + "Tea".
   */
  public int SaleItem(byte TaxGroup, long Quantity, long Price, byte Section, String Name)
  {
  	int iRes = Error_UnknownError;

  	String sCommand = "";
  	
		try
		{
  	  // Select the command TaxGroup
  		if (Price >= 0)
  		{
  			// Sale
    		switch (TaxGroup)
    		{
	    		case 0:		// ' ', address 20h...
	    			sCommand += ' ';
	    		break;
	    		case 1:		// '!', address 21h...
	    			sCommand += '!';
	    		break;
	    		case 2:		// '"', address 22h...
	    			sCommand += '"';
	    		break;
	    		case 3:		// '#', address 23h...
	    			sCommand += '#';
	    		break;
	    		case 4:		// '$', address 24h...
	    			sCommand += '$';
	    		break;
	    		case 5:		// '%', address 25h...
	    			sCommand += '%';
	    		break;
	    		case 6:		// '&', address 26h...
	    			sCommand += '&';
	    		break;
	    		case 7:		// ''', address 27h...
	    			sCommand += '\'';
	    		break;
	    		case 8:		// '(', address 28h...
	    			sCommand += '(';
	    		break;
	    		// A TaxGroup that is negative or above 8 throws before anything is sent, and the
	    		// catch returns Error_UnknownError because iRes was never reassigned.
	    		default:
	    			// Error
	    			throw new Exception("Bad data");
    		}
  		}
  		else
  		{
  			// Cancel
    		Price = -Price;
    		// The price was made positive just before, so the sign travels only in the chosen
    		// character.
    		switch (TaxGroup)
    		{
	    		case 0:		// 'Я', address DFh...
	    			sCommand += 'Я';
	    		break;
	    		case 1:		// '«', address ABh...
	    			sCommand += '«';
	    		break;
	    		case 2:		// '»', address BBh...
	    			sCommand += '»';
	    		break;
	    		case 3:		// '€', address 88h...
	    			sCommand += '€';
	    		break;
	    		case 4:		// 'є', address BAh...
	    			sCommand += 'є';
	    		break;
	    		case 5:		// 'Ґ', address A5h...
	    			sCommand += 'Ґ';
	    		break;
	    		case 6:		// '•', address 95h...
	    			sCommand += '•';
	    		break;
	    		case 7:		// '§', address A7h...
	    			sCommand += '§';
	    		break;
	    		case 8:		// '°', address B0h...
	    			sCommand += '°';
	    		break;
	    		default:
	    			// Error
	    			throw new Exception("Bad data");
    		}
  		}
  			
      // Add Price
  		String s = String.valueOf(Price);
  		// Unlike ReturnItem, no status query or password goes out first; the mapped answer to this
  		// single transaction is the result.
  		s = LPad(s, 8, '0');
  		sCommand += s;
  		
      // Add Count
  		s = String.valueOf(Quantity);
  		s = LPad(s, 8, '0');
  		sCommand += s;
  		
      // Add Section
  		s = String.valueOf(Section);
  		s = LPad(s, 2, '0');
  		sCommand += s;

  		// Add Name
  		sCommand += Name;

			// Execute the command
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

			// Set result to return
			iRes = GetMidLevelErrorCode(iRes);
		
		} catch (Exception e)
		{
   		System.out.println(e.toString());
		}
 		return (iRes);
  }

  /**
   * Sends "g" with the value and returns the result exactly as ExecTransaction gave it, without
   * GetMidLevelErrorCode, so it uses the low-level numbering rather than the Error_ codes.
   */
  public int PrintDescriptor42Value(long lValue)
  {
  	int iRes = Error_UnknownError;

		try
		{
      // Convert value to string
			// %05d pads to five characters including a sign: 42 gives "g00042", -42 gives
			// "g-0042", and 123456 stays six digits.
			String sCommand = String.format("g%05d", lValue);

			// Execute the command
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

    	return iRes;
		} catch (Exception e)
		{
   		System.out.println(e.toString());
		}
 		return (iRes);
  }
  
  /**
   * Sends "p", a sign character and the absolute value in at least four digits: -150 gives
   * "p-0150" and 75 gives "p 0075". As in PrintDescriptor42Value, the low-level result is returned
   * without mapping.
   */
  public int PercentCorrection(long CentiPercent)
  {
  	int iRes = Error_UnknownError;

		try
		{
	    String sCommand;
  		if (CentiPercent < 0)
  		{
  			CentiPercent = -CentiPercent;
      	// Convert value to string
  			String s = String.valueOf(CentiPercent);
  			s = LPad(s, 4, '0');
  			sCommand = "p-" + s;
  		}
  		else
  		{
      	// Convert value to string
  			String s = String.valueOf(CentiPercent);
  			s = LPad(s, 4, '0');
  			sCommand = "p " + s;
  		}

			// Execute the command
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

    	return iRes;
		} catch (Exception e)
		{
   		System.out.println(e.toString());
		}
 		return (iRes);
  }
	/**
	 * Same sign handling with ten digits: -250 gives "q-0000000250" and 1000 gives "q 0000001000".
	 * The low-level result is returned without mapping.
	 */
	public int AbsoluteCorrection(long Amount)
	{

		int iRes;
		String sCommand;

		iRes = Error_UnknownError;
		try  
		{
			if (Amount<0)
			{
				Amount = -Amount;
				sCommand = String.valueOf(Amount);
				sCommand = LPad(sCommand,10,'0');
				sCommand = "q-"+sCommand;
			}
			else
			{
				sCommand = String.valueOf(Amount);
				sCommand = LPad(sCommand,10,'0');
				sCommand = "q "+sCommand;
			}
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Same as AbsoluteCorrection, except that Text is appended right after the ten digits, with no
	 * padding and no length check.
	 */
	public int AbsoluteCorrectionText(long Amount, String Text)
	{

		int iRes;
		String sCommand;

		iRes = Error_UnknownError;
		try  
		{
			if (Amount<0)
			{
				Amount = -Amount;
				sCommand = String.valueOf(Amount);
				sCommand = LPad(sCommand,10,'0');
				sCommand = "q-"+sCommand;
			}
			else
			{
				sCommand = String.valueOf(Amount);
				sCommand = LPad(sCommand,10,'0');
				sCommand = "q "+sCommand;
			}
			sCommand = sCommand+Text;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Sends "2", the payment id as plain decimal with no padding, and the amount in at least ten
	 * digits: PayId 1 and Amount 5000 give "21" + "0000005000". The result is mapped to an Error_
	 * code.
	 */
	public int Pay(byte PayId, long Amount)
	{

		int iRes;
		iRes = Error_UnknownError;
		try
		{
			String sCommand = "2"+String.valueOf(PayId);
			String sAmount = String.valueOf(Amount);
			sAmount = LPad(sAmount,10,'0');
			sCommand = sCommand+sAmount;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Same layout as Pay with the prefix "f"; the fallback commands "f80000000000" and
	 * "f70000000000" in ResetOrder have exactly this shape for ids 8 and 7 with a zero amount.
	 */
	public int ReturnPay(byte PayId, long Amount)
	{

		int iRes;
		iRes = Error_UnknownError;
		try
		{
			String sCommand = "f"+String.valueOf(PayId);
			String sAmount = String.valueOf(Amount);
			sAmount = LPad(sAmount,10,'0');
			sCommand = sCommand+sAmount;
			iRes = m_LowLevel.ExecTransaction(sCommand,110);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Sends "1" and the payment id with no amount, and returns the low-level result without
	 * mapping; the "18" fallback in ResetOrder has this shape for id 8.
	 */
	public int PayAuto(byte PayId)
	{

		int iRes;
		iRes = Error_UnknownError;
		try
		{
			String sCommand = "1"+String.valueOf(PayId);
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Works as an early exit: any mismatch throws a plain Exception whose message carries the
	 * code, and the caller's catch returns whatever iRes held. Callers therefore store each code
	 * in iRes before checking it, so they return the failing code rather than Error_UnknownError.
	 */
	void CheckResultCode(int iResultCode, int iRequiredCode) throws Exception
	{
		if (iResultCode != iRequiredCode)
		{
			throw new Exception ("Result code: "+String.valueOf(iResultCode));
		}
	}

	/**
	 * Sends "W", two spaces and the password, maps the result, and keeps the password in
	 * m_ControlPassword only when the final code is 0. A plain Error_BadValue reply is reported as
	 * Error_BadCPsswd, so callers see a password error rather than a value error.
	 */
	public int SendPassword(String Password)
	{

		int iRes;

		iRes = Error_UnknownError;
		try
		{
			String sCommand = "W  "+Password;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);

			iRes = GetMidLevelErrorCode(iRes);
			if (iRes==Error_BadValue) iRes=Error_BadCPsswd;

			// Error_Z1RptRequired counts as a wrong password when CT[1] has 0x10 set, 0x20 clear and
			// both 0x0C bits clear.
			if ((iRes==Error_Z1RptRequired) && ((m_LowLevel.CT[1] & 0x30)==0x10) 
					&& ((m_LowLevel.CT[1] & 0x0C)==0) ) 
				iRes=Error_BadCPsswd;

			// Clearing on failure means that commands resending m_ControlPassword send an empty
			// password until a later call succeeds.
			if (iRes==0) m_ControlPassword = Password;
			else m_ControlPassword="";
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Reads the version with GetSVInfo and sets DeviceMajorVersion, DeviceMinorVersion,
	 * PrintLineSize and PrintLineSize2 on the low-level object from an exact match against six
	 * known strings. Anything else, including the earlier or empty string left by a failed read,
	 * selects major 3, minor 0 and 35-character lines. The fields are set whatever GetSVInfo
	 * returned; only its code is passed back, and ResetFP stops when that code is not
	 * Error_NoErrors.
	 */
	public int FixDeviceVersion()
	{

		int iRes;
		m_Logger.log(Level.FINE,"Enter");
		iRes = GetSVInfo();
		// equals compares the whole decoded string, so every character of the 35-byte decode,
		// spaces included, must match.
		if (m_VersionString.equals(" С П А Р К - Ф Р 1 0 0 К вер. 1.00"))
		{
			m_LowLevel.DeviceMajorVersion=6;
			m_LowLevel.DeviceMinorVersion=0;
			m_LowLevel.PrintLineSize=40;
			m_LowLevel.PrintLineSize2=36;
		}
		else if (m_VersionString.equals("ФР  С П А Р К - 8 0 0 Т К вер. 1.0 "))
		{
			m_LowLevel.DeviceMajorVersion=6;
			m_LowLevel.DeviceMinorVersion=1;
			m_LowLevel.PrintLineSize=47;
			m_LowLevel.PrintLineSize2=43;
		}
		else if      (m_VersionString.equals("ФР  С П А Р К - 6 1 7 Т К вер. 2.20"))
		{
			m_LowLevel.DeviceMajorVersion=4;
			m_LowLevel.DeviceMinorVersion=0;
			m_LowLevel.PrintLineSize  =35;
			m_LowLevel.PrintLineSize2 =35;
		}
		else if      (m_VersionString.equals("ФР  С П А Р К - 6 1 7 Т К вер. 3.20"))
		{
			m_LowLevel.DeviceMajorVersion=4;
			m_LowLevel.DeviceMinorVersion=0;
			m_LowLevel.PrintLineSize  =35;
			m_LowLevel.PrintLineSize2 =35;
		}
		else if (m_VersionString.equals("ФР  С П А Р К - 7 0 0 Т К вер. 1.00")) // Версия 4.2
		{
			m_LowLevel.DeviceMajorVersion=4;
			m_LowLevel.DeviceMinorVersion=2;  
			m_LowLevel.PrintLineSize=48;
			m_LowLevel.PrintLineSize2=48;
		}
		else if (m_VersionString.equals("ФР  С П А Р К - 7 0 0 Т К вер. 2.00")) // Версия 4.2
		{
			m_LowLevel.DeviceMajorVersion=4;
			m_LowLevel.DeviceMinorVersion=2;  
			m_LowLevel.PrintLineSize=48;
			m_LowLevel.PrintLineSize2=48;
		}
		else
		{
			// With these values ReadHeaderLine reads 48-character lines and Z1Report waits 3.3
			// seconds after a successful report.
			m_LowLevel.DeviceMajorVersion=3;
			m_LowLevel.DeviceMinorVersion=0;
			m_LowLevel.PrintLineSize=35;
			m_LowLevel.PrintLineSize2=35;
		}

		System.out.println("m_VersionString = "+m_VersionString);
		System.out.println("DeviceMajorVersion = "+m_LowLevel.DeviceMajorVersion);
		System.out.println("DeviceMinorVersion = "+m_LowLevel.DeviceMinorVersion);

		m_Logger.log(Level.INFO,"m_VersionString = "+m_VersionString);
		m_Logger.log(Level.INFO,"DeviceMajorVersion = "+m_LowLevel.DeviceMajorVersion);
		m_Logger.log(Level.INFO,"DeviceMinorVersion = "+m_LowLevel.DeviceMinorVersion);
		m_Logger.log(Level.FINE,"return "+iRes);
		return iRes;
	}

	/**
	 * Brings the device to a known state in a fixed order: run FixDeviceVersion, read both status
	 * replies, stop when bit 0x20 of CT[2] is set, clear any open document with ResetOrder, send
	 * Password, and program cashier 1 when the shift bit in CT[2] is set. Each step must succeed
	 * before the next, and the first failing code is returned. On success the result is
	 * SendPassword's 0, because the ProgramCashier result is not checked.
	 */
	public int ResetFP(String Password)
	{
		boolean bFPIsOpen;
		int iRes;

		iRes = Error_UnknownError;
		System.out.println("Enter ResetFP...");
		try
		{
			iRes = FixDeviceVersion();
			System.out.println("FixDeviceVersion returned "+iRes);
			CheckResultCode(iRes,LowLevelSpark.Error_NoErrors);
			iRes = 0;

			CheckResultCode(iRes,0);

			iRes = m_LowLevel.GetStatus();
			// GetStatus must return tr_Status and GetStatus2 tr_Status2 before the CT bytes below
			// can be trusted.
			CheckResultCode(iRes,LowLevelSpark.tr_Status);
			System.out.println("Status retrieved");

			iRes = m_LowLevel.GetStatus2();
			CheckResultCode(iRes,LowLevelSpark.tr_Status2);
			System.out.println("Status2 retrieved");

			// бит 0x20 в CT[2] - ошибка 20
			if ((m_LowLevel.CT[2] & 0x20)==0x20) 
			{ 
				iRes=Error_Z1RptRequired;

				// Always throws here, so ResetFP returns Error_Z1RptRequired without touching the
				// order or the password.
				CheckResultCode(iRes,0);
			} 


			iRes = ResetOrder();
			System.out.println("ResetOrder returned "+iRes);
			CheckResultCode(iRes,0);

			iRes = SendPassword(Password);
			CheckResultCode(iRes,0);

			bFPIsOpen = (m_LowLevel.CT[2] & 0x1) == 1; // смена открыта/закрыта
			// Uses the fixed name "cashier" and password "11111", the same password that
			// SafeOpenFP and SetClerk program and log on with.
			if ((bFPIsOpen)) ProgramCashier((byte) 1,"cashier","11111");//   Открыта смена

		}
		catch (Exception e) {System.out.println(e.toString());}
		return iRes;
	}

	/**
	 * Sends "PN" and the id in at least two digits, so 5 gives "PN05"; the mapped code is
	 * returned.
	 */
	public int ProgramPosId(byte PosId)
	{

		int iRes;
		iRes = Error_UnknownError;

		try 
		{
			String sID = String.valueOf(PosId);
			sID = LPad(sID,2,'0');
			String sCommand = "PN"+sID;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e) { System.out.println(e.toString()); }

		return iRes;
	}

	/**
	 * Runs ProgramPosId, SendPassword with the stored control password, ProgramCashier with
	 * password "11111" and OpenFP in that order, stopping at the first non-zero code and returning
	 * it. OpenFP sends the control password again, so a successful run sends it twice.
	 */
	public int SafeOpenFP(byte PosId, byte CashierNum, String CashierName)
	{

		int iRes;
		iRes = Error_UnknownError;
		try  
		{
			iRes = ProgramPosId(PosId);
			CheckResultCode(iRes,0);
			iRes = SendPassword(m_ControlPassword);
			CheckResultCode(iRes,0);
			iRes = ProgramCashier(CashierNum,CashierName,"11111");
			CheckResultCode(iRes,0);
			iRes = OpenFP(PosId,"11111");
			CheckResultCode(iRes,0);
		}
		catch (Exception e) { System.out.println(e.toString()); }
		return iRes;
	}

	/**
	 * Resends the stored control password, then sends "o", the two-digit PosId and CashierPassword
	 * as given, so PosId 3 with "11111" gives "o0311111". A rejected password returns
	 * SendPassword's code without sending the open command.
	 */
	public int OpenFP(byte PosId, String CashierPassword)
	{

		int iRes;
		iRes = Error_UnknownError;
		try 
		{
			iRes = SendPassword(m_ControlPassword);
			CheckResultCode(iRes,0);
			String sID = String.valueOf(PosId);
			sID = LPad(sID,2,'0');
			String sCommand = "o"+sID+CashierPassword;
			iRes = m_LowLevel.ExecTransaction(sCommand,110);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e) { System.out.println(e.toString()); }
		return iRes;
	}

	/**
	 * Resends the stored control password and then sends "zz"; a non-zero code from either step is
	 * returned as it is.
	 */
	public int CloseFP()
	{

		int iRes;
		iRes = Error_UnknownError;
		try  
		{
			iRes = SendPassword(m_ControlPassword);
			CheckResultCode(iRes,0);
			String sCommand = "zz";
			iRes = m_LowLevel.ExecTransaction(sCommand,110);
			iRes = GetMidLevelErrorCode(iRes);
			CheckResultCode(iRes,0);	
		}
		catch (Exception e) { System.out.println(e.toString()); }
		return iRes;
	}

	/**
	 * Opens the numbered serial port, checks presence with FP_Present, stores Password as the
	 * control password and returns ResetFP's code once the earlier steps have passed.
	 */
	public int InitFP(byte PortNum, String Password)
	{

		int iRes;
		int iAttemptsRest;

		System.out.println("Enter InitFP...");

		iRes = Error_UnknownError;
		try
		{
			iRes = m_LowLevel.OpenSerial(PortNum);
			iAttemptsRest=3;
			do
			{
				iAttemptsRest--;
				iRes = m_LowLevel.FP_Present();
				iRes = GetMidLevelErrorCode(iRes);
				CheckResultCode(iRes,0);
			} while ((iRes!=0)&&(iAttemptsRest>=0));
			if (iRes!=0)
			{
				throw new Exception("FP not found");
			}


			// Stored before ResetFP; SendPassword inside ResetFP then rewrites it, with the same
			// value on success or an empty string on failure.
			m_ControlPassword = Password;
			iRes = ResetFP(Password);
			CheckResultCode(iRes,0);
		}
		catch (Exception e) {System.out.println(e.toString());}
		return iRes ;
	}

	/**
	 * Variant that opens a port by name and logs instead of printing. A non-zero OpenSerial2
	 * result is returned unchanged. The presence query repeats while it fails: the counter starts
	 * at 3 and is decremented before each try, and the loop stops once it drops below 0, so
	 * FP_PresentStatus is sent at most four times (counter values 2, 1, 0 and -1).
	 */
	public int InitFP2(String Port, String Password)
	{

		m_Logger.log(Level.FINE,"Enter");
		m_Logger.log(Level.FINE,"Port = "+Port);
		// Only a mask is logged; the password text itself never reaches the log.
		m_Logger.log(Level.FINE, "Password = ***");

		int iRes;
		int iAttemptsRest;

		iRes = Error_UnknownError;

		System.out.println("Enter InitFP2...");

		try
		{
			iRes = m_LowLevel.OpenSerial2(Port);
			m_Logger.log(Level.FINER,"OpenSerial2 returned "+iRes);
			if (iRes!=0)
			{
				throw new Exception("Cannot open port");
			}
			iAttemptsRest=3;
			do
			{
				iAttemptsRest--;
				iRes = m_LowLevel.FP_PresentStatus();
				iRes = GetMidLevelErrorCode(iRes);
			} while ((iRes!=0) && (iAttemptsRest>=0));

			if (iRes!=0)
			{
				throw new Exception("FP not present");
			}
			m_ControlPassword = Password;
			iRes = ResetFP(Password);
			CheckResultCode(iRes,0);
		}
		catch (Exception e) {m_Logger.log(Level.SEVERE,e.toString());}
		m_Logger.log(Level.FINE,"return "+iRes);
		return iRes;
	}

	public int DeinitFP()
	{

		int iRes;
		iRes = Error_UnknownError;

		try
		{
			iRes = ResetOrder();
			// Clerk logoff is skipped when ResetOrder reports Error_Z1RptRequired or no LogOn has
			// succeeded; the port is closed in every case.
			if ((iRes != Error_Z1RptRequired)&&(m_bCashierSet==true)) 
			{ 
				iRes=LogOffClerk();
			}
			// The returned code comes from closing the port alone; codes from ResetOrder and
			// LogOffClerk are not reflected in it.
			iRes = m_LowLevel.CloseSerial();
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e) { System.out.println(e.toString()); }
		return iRes;
	}

	/**
	 * Package-private. Sends "5" followed by the cashier password and, on a mapped 0, sets
	 * m_bCashierSet, which DeinitFP reads later.
	 */
	int LogOn(String CashierPassword)
	{

		int iRes;
		iRes = Error_UnknownError;
		try
		{
			String sCommand = "5";
			sCommand = sCommand+CashierPassword;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);

			iRes = GetMidLevelErrorCode(iRes);

			if (iRes == 0) m_bCashierSet=true;
		}
		catch (Exception e) { System.out.println(e.toString()); }
		return iRes;
	}

	/**
	 * Checks CashierNum and the name length before contacting the device, resends the control
	 * password, programs the cashier with password "11111" and logs on with that same password,
	 * returning the first failing code.
	 */
	public int SetClerk(byte CashierNum, String CashierName)
	{

		int iRes;
		iRes = Error_UnknownError;
		try
		{
			// Cashier numbers 1 to 16 are accepted; anything else returns Error_BadClerkNum, and
			// names over 25 characters return Error_BadValue.
			if ((CashierNum>16)||(CashierNum<1))
			{
				iRes = Error_BadClerkNum;
				CheckResultCode(iRes,0);
			}

			if (CashierName.length()>25)
			{
				iRes = Error_BadValue;
				CheckResultCode(iRes,0);
			}

			// This result is not stored in iRes, so a rejected password shows up only if
			// ProgramCashier then fails.
			SendPassword(m_ControlPassword);

			iRes = ProgramCashier(CashierNum,CashierName,"11111");
			CheckResultCode(iRes,0);

			iRes = LogOn("11111");
			CheckResultCode(iRes,0);
		}
		catch (Exception e) { System.out.println(e.toString()); }

		return iRes;
	}

	/**
	 * Sends the single-character command "e" and returns its mapped code; ResetOrder calls it
	 * first and again after each fallback command that the device accepts.
	 */
	public int ClearError2()
	{
		m_Logger.log(Level.FINE, "ClearError2 enter");
		int iRes;
		iRes = Error_UnknownError;
		try
		{
			String sCommand = "e";
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e) {m_Logger.log(Level.SEVERE,e.toString());}
		m_Logger.log(Level.FINE,"ClearError2 returned "+iRes);
		return iRes;
	}

	/**
	 * Returns 1 when bit 0 of CT[2] is set after a tr_Status2 reply, 0 when it is clear, and
	 * Error_UnknownError (-999) for any other reply or exception; GetMidLevelErrorCode is not
	 * used, so the cause of a failure is not reported.
	 */
	public int GetFPOpen()
	{
		int iRes;
		iRes = Error_UnknownError;
		try 
		{
			iRes = m_LowLevel.GetStatus2();
			if (iRes!=LowLevelSpark.tr_Status2) iRes = Error_UnknownError;
			else  if ((m_LowLevel.CT[2] & 0x1)!=0x1) iRes = 0; // не открыта
			else iRes = 1; // открыта
		}
		catch (Exception e)
		{
			iRes = Error_UnknownError;
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Gets the device out of an unfinished document. It reads status, waits 3 seconds when either
	 * low bit of CT[0] is set, clears errors, then reads status again; if those bits are still set
	 * it tries fallback commands one after another until one returns 0, waits 5 seconds and
	 * returns ClearError2's code. With the bits clear the result is 0, and a status reply other
	 * than tr_Status is mapped and returned.
	 */
	public int ResetOrder()
	{
		m_Logger.log(Level.FINE,"Enter ResetOrder");

		int iRes;
		iRes = Error_UnknownError;
		try
		{
			iRes = m_LowLevel.GetStatus();
			if (iRes!=LowLevelSpark.tr_Status) 
			{
				iRes = GetMidLevelErrorCode(iRes); //если не 0 то ошибка ФР
			} 
			else
			{
				if ((m_LowLevel.CT[0] & 0x3)!=0)
				{
					m_Logger.log(Level.FINER, "WAIT 3 SECONDS");
					// The pause comes before the first ClearError2, which must return 0; otherwise
					// its code is returned and no fallback is tried.
					Thread.sleep(3000L);
				}

				iRes = ClearError2();
				CheckResultCode(iRes,0);

				iRes = m_LowLevel.GetStatus();
				if (iRes!=LowLevelSpark.tr_Status) 
				{
					iRes = GetMidLevelErrorCode(iRes); //если не 0 то ошибка ФР
				} 
				else if ((m_LowLevel.CT[0] & 0x3)!=0)
				{
					// команды сброса пробуются по очереди, пока одна не пройдет
					String sCommand = "7";
					// Fallback results are compared with 0 directly, not through
					// GetMidLevelErrorCode, so any non-zero low-level value moves on to the next
					// command. The order is "7", a text line that starts with "81" like
					// PrintLine's last-line form, "t" as in MoneyInOutTotal, "18" as in PayAuto
					// for id 8, then ReturnPay-shaped commands for ids 8 and 7 with a zero amount.
					iRes = m_LowLevel.ExecTransaction(sCommand,0);
					if (iRes == 0)
					{
						// Every accepted fallback is followed by the same 5-second pause before
						// ClearError2, so together with the first pause the method can block for
						// about 8 seconds plus transaction time.
						Thread.sleep(5000L);
						iRes = ClearError2();
					}
					else 
					{
						sCommand = "81=========== Text mode reset ============1";
						iRes = m_LowLevel.ExecTransaction(sCommand,0);
						if (iRes == 0)
						{
							Thread.sleep(5000L);
							iRes = ClearError2();
						}
						else 
						{
							sCommand = "t";
							iRes = m_LowLevel.ExecTransaction(sCommand,0);
							if (iRes == 0)
							{
								Thread.sleep(5000L);
								iRes = ClearError2();
							}
							else 
							{
								sCommand = "18"; 
								iRes = m_LowLevel.ExecTransaction(sCommand,0);
								if (iRes == 0)
								{
									Thread.sleep(5000L);
									iRes = ClearError2();
								}
								else 
								{
									sCommand = "f80000000000"; 
									iRes = m_LowLevel.ExecTransaction(sCommand,0);
									if (iRes == 0)
									{
										Thread.sleep(5000L);
										iRes = ClearError2();
									}
									else 
									{
										sCommand = "f70000000000";
										iRes = m_LowLevel.ExecTransaction(sCommand,0);
										if (iRes == 0)
										{
											Thread.sleep(5000L);
											iRes = ClearError2();
										}
										else
										{
											// When every reset command fails, Error_BadValue is
											// reported as Error_HandRstRequired.
											iRes = GetMidLevelErrorCode(iRes); //если не 0 то ошибка ФР
											if (iRes==Error_BadValue) iRes=Error_HandRstRequired;
										}
									}
								}
							}
						}
					}
				}
				else iRes=0;
			}

		}
		catch (Exception e) {m_Logger.log(Level.SEVERE,e.toString());}
		m_Logger.log(Level.FINE,"ResetOrder ret "+iRes);
		return iRes;
	}
	
    /**
     * Установить значение в таблице способов оплаты
     * @param Num - номер способа оплаты
     * @param Type - тип оплаты
     * @param Name - имя способа оплаты (дополняется пробелами до 14 символов)
     * @return error code
     */
    public int SetPaymentMean(byte Num, byte Type, String Name)
    {
        // Num and Type are appended as plain decimal without padding, then the name padded to 14
        // characters: Num 1, Type 0 and Name "Cash" give "PE10" + "Cash" + ten spaces.
        int iRes = Error_UnknownError;
        try {
            String sCommand = "PE"; // Команда
            sCommand += String.valueOf(Num);
            sCommand += String.valueOf(Type);
            sCommand += RPad(Name, 14, ' ');
            iRes = m_LowLevel.ExecTransaction(sCommand, 110);
            iRes = GetMidLevelErrorCode(iRes);
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
        return iRes;
    }

	/**
	 * ВЫХОД ИЗ РЕЖИМА КАССИРА
	 * @return error code
	 */
	public int LogOffClerk()
	{
		// Sends "6" and returns the mapped code; DeinitFP calls it only after a successful LogOn.
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "6"; // Команда
			iRes = m_LowLevel.ExecTransaction(sCommand, -1);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		return iRes;
	}

	/**
	 * unsigned integer functions
	 */
	public int unsignedByteToInt(byte b) {
		// Removes sign extension: (byte)0xA3, which Java holds as -93, becomes 163.
		return b & 0xFF;
	}

	/**
	 * Программирование флага
	 * @param NumFlag - номер флага (дополняется нулями до 2 символов)
	 * @param Value - значение флага 0x00 - 0xFF (передается в шестнадцатеричном виде!)
	 * @return error code
	 */
	public int ProgramFlag(byte NumFlag, byte Value)
	{
		// Example: NumFlag 5 and Value (byte)0xA3 give 163, hex "a3", upper case "A3", so the
		// command is "PJ05A3"; a Value of 7 becomes "07". The command is printed to standard
		// output before it is sent.
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "PJ"; // Команда
			String s = String.valueOf(NumFlag);
            s = LPad(s, 2, '0');
            sCommand += s;
			int i = unsignedByteToInt(Value);
            s = Integer.toString(i, 16);
            s = s.toUpperCase();
            s = LPad(s, 2, '0');
            sCommand += s;
			System.out.println("Program flag " + NumFlag + " " + sCommand);
			iRes = m_LowLevel.ExecTransaction(sCommand, -2);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		return iRes;
	}

    /**
     * Программирование кассиров
     * @param CashierNum номер кассира
     * @param CashierName имя кассира
     * @param CashierPassword пароль кассира
     * @return error code
     */
	public int ProgramCashier(byte CashierNum, String CashierName, String CashierPassword) {
		// The password is left-padded with zeros to five characters and the name appended
		// unpadded, so (1, "cashier", "11111") gives "PC01" + "11111" + "cashier" and password
		// "123" goes out as "00123". No password is sent here, so SetClerk and SafeOpenFP send the
		// control password before calling.
		int iRes = Error_UnknownError;
		try {
			String sCommand = "PC"; // Команда
			String s = String.valueOf(CashierNum);
            s = LPad(s, 2, '0');
            sCommand += s;
            s = LPad(CashierPassword, 5, '0');
            sCommand += s;
            sCommand += CashierName;
			
            iRes = m_LowLevel.ExecTransaction(sCommand, -1);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Чтение состояния S3 (флаги S3)
	 * @return результат низкоуровневой транзакции: tr_S3 заменяется на 0, прочие значения больше tr_Status - на tr_ProtocolError
	 */
	private int ReadInfo3()
	{
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "S3"; // Команда
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);
			// Only tr_S3 maps to success here. Other results above tr_Status collapse to
			// tr_ProtocolError, while 0..tr_Status and negative results pass through unchanged.
			if (iRes == LowLevelSpark.tr_S3)
			{
				iRes = 0;
			}
			else if (iRes > LowLevelSpark.tr_Status)
			{
				iRes = LowLevelSpark.tr_ProtocolError;
			}
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		return iRes;
	}

	/**
	 * Получить состояние S3
	 * @return error code
	 */
	public int GetS3Info()
	{
		// Maps ReadInfo3's result, in which the expected tr_S3 reply has already become 0, to an
		// Error_ code; GetS3Flag then reads S3Flags from the low-level object.
		int iRes = Error_UnknownError;
		try
		{
			iRes = ReadInfo3();
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		return iRes;
	}

	/**
	 * Значение флага S3 по его номеру
	 */
	public byte GetS3Flag(byte NumFlag) {
		// NumFlag indexes S3Flags directly, so the first flag is index 0, and a negative byte
		// throws ArrayIndexOutOfBoundsException.
		return m_LowLevel.S3Flags[NumFlag];
	}

	/**
	 * Расширенный код ошибки низкого уровня
	 */
	public int GetExtendedErrorCode() {
		// Returns the raw value that GetExtendedErrorText turns into text.
		return m_LowLevel.ExtendedStatus_ErrorCode;
	}

	/**
	 * Текстовое описание кода ошибки
	 */
	public String GetErrorText(int ErrorCode)
	{
		// Texts for codes 0..35: codes 0..29 and 35 have matching Error_ constants in this class,
		// 30..34 have text but no constant, and any other value, including Error_UnknownError
		// (-999), gets the default text.
		String s = "";
		switch (ErrorCode)
		{
			case 0:
				s = "Нет ошибок";
				break;
			case 1:
				s = "Com-порт недоступен";
				break;
			case 2:
				s = "Принтер отсоединен или выключен";
				break;
			case 3:
				s = "Ошибка при отправке данных на принтер - принтер недоступен";
				break;
			case 4:
				s = "Превышен интервал ожидания - нет ответа от принтера";
				break;
			case 5:
				s = "Ошибка протокола - недопустимый формат возвращенных данных";
				break;
			case 6:
				s = "Ошибка при передаче данных";
				break;
			case 7:
				s = "Фискальная память заполнена";
				break;
			case 8:
				s = "Ошибка фискальной памяти";
				break;
			case 9:
				s = "Фискальная ошибка";
				break;
			case 10:
				s = "Недопустимая команда";
				break;
			case 11:
				s = "Не установлен кассир";
				break;
			case 12:
				s = "Недопустимый налог";
				break;
			case 13:
				s = "Недопустимое значение";
				break;
			case 14:
				s = "Ошибка принтера";
				break;
			case 15:
				s = "Конец бумаги";
				break;
			case 16:
				s = "Принтер занят";
				break;
			case 17:
				s = "Ошибка протокола - возврат недопустимых данных";
				break;
			case 18:
				s = "Неправильный пароль";
				break;
			case 19:
				s = "Недопустимый номер кассы (допустимы 1-99)";
				break;
			case 20:
				s = "Требуется снятие Z1-отчета (принтер заблокирован)";
				break;
			case 21:
				s = "Недопустимый номер строки заголовка (допустимы 1-8)";
				break;
			case 22:
				s = "Недопустимый номер кассира (допустимы 1 - 16)";
				break;
			case 23:
				s = "Необходим ручной перезапуск";
				break;
			case 24:
				s = "Недопустимый номер налога (допустимы 1 - 4)";
				break;
			case 25:
				s = "Слишком большая цена товара (допустимо 99999999)";
				break;
			case 26:
				s = "Не запрограммирован кассир";
				break;
			case 27:
				s = "Неправильный пароль кассира";
				break;
			case 28:
				s = "Не задан номер кассы";
				break;
			case 29:
				s = "Недопустимый тип платежного средства (допустимы 1 - 8)";
				break;
			case 30:
				s = "Недопустимый номер группы налогов (допустимы 0 - 8)";
				break;
			case 31:
				s = "Недопустимый номер налоговой цепочки (допустимы 1 - 8)";
				break;
			case 32:
				s = "Недопустимая налоговая цепочка";
				break;
			case 33:
				s = "Недопустимый номер дескриптора";
				break;
			case 34:
				s = "Недопустимое значение дескриптора";
				break;
			case 35:
				s = "Возможность не поддерживается";
				break;
			default:
				s = "Неизвестная ошибка";
				break;
		}
		return s;
	}
	

	private int ReadInfoSI() {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "SI";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);
			// Only tr_SI counts as success here. Any other result above tr_Status becomes
			// tr_ProtocolError, results of tr_Status or below pass through unchanged, and
			// Error_UnknownError means an exception was thrown.
			if (iRes == LowLevelSpark.tr_SI) { //Correct Answer
				iRes = 0;
			} else if (iRes > LowLevelSpark.tr_Status){
				iRes = LowLevelSpark.tr_ProtocolError;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}

	private int ReadInfo1() {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "S1";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

			// Success is tr_S1 for this command; the other results are mapped as in ReadInfoSI.
			if (iRes == LowLevelSpark.tr_S1) { //Correct Answer
				iRes = 0;
			} else if (iRes > LowLevelSpark.tr_Status){
				iRes = LowLevelSpark.tr_ProtocolError;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}

	/**
	 * The mask turns Java's signed byte into an index 0..255, so (byte)0xC0, held as -64, reads
	 * chWin1251[192] instead of failing with a negative index.
	 */
	private char CharFromWin1251(byte btData) {
		char chRes = ' ';
		int i = btData & 0xFF;
		chRes = chWin1251[i];
		return chRes;
	}
	
	/**
	 * Converts nBytes bytes from iOffset one by one without trimming, so the version string and
	 * header lines keep their trailing spaces; the caller must keep iOffset+nBytes inside the
	 * buffer.
	 */
	private String GetStringFromBuffer1251(byte pData[], int iOffset, int nBytes) {
		String sRes = "";
		for (int i=0; i < nBytes; ++i){
			sRes = sRes + CharFromWin1251(pData[iOffset + i]);
		}
		return sRes;
	}
	
	/**
	 * Only a tr_Version reply stores a new version string, taken as 35 bytes from index 3 of the
	 * receive buffer; other replies keep the old string and are mapped as in the other ReadInfo
	 * methods. Exceptions are both logged and printed.
	 */
	private int ReadInfoSV() {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "SV";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

			if (iRes == LowLevelSpark.tr_Version) { //Correct Answer
				iRes = 0;
				m_VersionString = GetStringFromBuffer1251(m_LowLevel.ReceiveBuffer, 3, 35);
			} else if (iRes > LowLevelSpark.tr_Status){
				iRes = LowLevelSpark.tr_ProtocolError;
			}
		}
		catch (Exception e)
		{
			m_Logger.log(Level.SEVERE, e.toString());
			System.out.println(e.toString());
		}
		return iRes;  
	}

	/**
	 * Runs ReadInfoSV and maps its result; FixDeviceVersion depends on the side effect this has on
	 * m_VersionString.
	 */
	public int GetSVInfo() {
		int iRes = Error_UnknownError;
		try {
		    iRes = ReadInfoSV();
			iRes = GetMidLevelErrorCode(iRes);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
			
		return iRes;
	}
	
	/**
	 * Sends "S" followed by a double quote; tr_SQuota counts as success and the other results are
	 * mapped as in ReadInfoSI.
	 */
	private int ReadInfoSQuota() {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "S\"";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

			if (iRes == LowLevelSpark.tr_SQuota) { //Correct Answer
				iRes = 0;
			} else if (iRes > LowLevelSpark.tr_Status){
				iRes = LowLevelSpark.tr_ProtocolError;
			}
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;  
	}

	/**
	 * Maps ReadInfoSQuota's result, where the expected reply has already become 0, to an Error_
	 * code.
	 */
	public int GetSQuotaInfo() {
		int iRes = Error_UnknownError;
		try {
			iRes = ReadInfoSQuota();
			iRes = GetMidLevelErrorCode(iRes);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		
		return iRes; 
	}

	/**
	 * Maps ReadInfo1's result, where tr_S1 has already become 0, to an Error_ code.
	 */
	public int GetS1Info() 
	{
		int iRes = Error_UnknownError;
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
    
	/**
	 * Maps ReadInfoSI's result, where tr_SI has already become 0, to an Error_ code.
	 */
	public int GetSIInfo() 
	{
		int iRes = Error_UnknownError;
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

	
	/**
	 * Sends "8", then "1" for the last line or "0" otherwise, the line padded with spaces to
	 * PrintLineSize, and a closing "0". With the fallback width of 35, "Hi" as the last line gives
	 * "81" + "Hi" + 33 spaces + "0", 38 characters; longer lines are not cut. After the last line
	 * the method waits 3 seconds whether or not the device accepted it.
	 */
	public int PrintLine(String Line, boolean isLast) {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "8";
			if (isLast)
				sCommand += "1";
			else
				sCommand += "0";
			String s = RPad(Line, m_LowLevel.PrintLineSize, ' ');
			sCommand += s;
			sCommand += "0";
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);
			iRes = GetMidLevelErrorCode(iRes);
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
		int iRes = Error_UnknownError;
		try
		{
			// Waits only after a successful report: 6.6 seconds for major version 4 and 3.3
			// seconds for any other, using the version FixDeviceVersion set. A failed report
			// returns at once.
			String sCommand = "I\u2020Z";
			iRes = m_LowLevel.ExecTransaction(sCommand, 4000);
			iRes = GetMidLevelErrorCode(iRes);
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

	/**
	 * Sends "PH", the line number as plain decimal and Text as given, with no range check or
	 * padding; ReadHeaderLine reads lines back with "SK" and accepts only 1..8.
	 */
	public int ProgramHeaderLine(byte NumLine, String Text) {
		int iRes = Error_UnknownError;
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

	/**
	 * Each part is reduced modulo 100 and padded to two digits, so day 5, month 3 and year 24 give
	 * "PG050324".
	 */
	public int ProgramDate(byte dd, byte mm, byte yy) {
		
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "PG";
			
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
			// A tr_Status result causes exactly one resend of the same command; the second result
			// is the one mapped.
			if (iRes == LowLevelSpark.tr_Status)
				iRes = m_LowLevel.ExecTransaction(sCommand, -2);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	/**
	 * Same format with "PF", so 9, 30 and 0 give "PF093000"; unlike ProgramDate, a tr_Status reply
	 * is not followed by a resend.
	 */
	public int ProgramTime(byte hh, byte mm, byte ss) {
		
		int iRes = Error_UnknownError;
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

	/**
	 * Sends "PT" with four two-digit rates, so 18, 10, 0, 0 give "PT18100000", printing the
	 * command first. Only when that succeeds is "Pt" sent, and the second command's mapped code is
	 * returned.
	 */
	public int SetTaxRates(byte Rate1, byte Rate2, byte Rate3, byte Rate4) {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "PT";
			String s;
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

	/**
	 * Sends "3" and returns the mapped code; a non-zero code goes through the catch and is
	 * returned the same way.
	 */
	public int PrintSubtotal() {
		
		int iRes = Error_UnknownError;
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

	/**
	 * Sends "91", the payment id unpadded and the amount in at least ten digits, so PayId 1 and
	 * 100000 give "911" + "0000100000".
	 */
	public int MoneyIn(byte PayId, long Amount) {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "91";
			String s = Integer.toString(PayId);
			sCommand += s;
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

	/**
	 * Same layout as MoneyIn with the prefix "90".
	 */
	public int MoneyOut(byte PayId, long Amount) {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "90";
			String s = Integer.toString(PayId);
			sCommand += s;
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

	/**
	 * Sends "t", the same command ResetOrder tries as its third fallback.
	 */
	public int MoneyInOutTotal() {
		int iRes = Error_UnknownError;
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

	/**
	 * Waits 3 seconds after the transaction before checking its result, so even a failed report
	 * blocks the caller that long.
	 */
	public int X1Report() {
		int iRes = Error_UnknownError;
		try
		{
			String sCommand = "I\u2020X";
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

	/**
	 * Returns 0 when no low-level object is held, otherwise the value that object holds, which
	 * FixDeviceVersion sets.
	 */
	public int GetDeviceMajorVersion() {
		int iRes;
		if ( m_LowLevel != null) {
			iRes = m_LowLevel.DeviceMajorVersion;
		} else { 
			iRes = 0;
		}
			
		return iRes;  
	}

	/**
	 * Same as GetDeviceMajorVersion for the minor number.
	 */
	public int GetDeviceMinorVersion() {
		int iRes;
		if ( m_LowLevel != null ) {
			iRes = m_LowLevel.DeviceMinorVersion;
		} else { 
			iRes = 0;
		}
			
		return iRes;  
	}

	/**
	 * Width that PrintLine pads every line to; 0 when no low-level object is held.
	 */
	public int GetPrintLineSize() {
		int iRes = 0;
		if ( m_LowLevel != null) {
			iRes = m_LowLevel.PrintLineSize;
		}
	
		return iRes;  
	}

	/**
	 * PrintLineSize2 is set by FixDeviceVersion but not read anywhere else in this class; 0 when
	 * no low-level object is held.
	 */
	public int GetPrintLineSize2() {
		int iRes = 0;
		if ( m_LowLevel != null) {
			iRes = m_LowLevel.PrintLineSize2;
		}
	
		return iRes;  
	}

	/**
	 * No transaction is sent; SeData is read as the low-level object holds it. Example: bytes '3'
	 * and '5' give 16*3 + 5 = 53, that is 0x35.
	 */
	public int GetPSTATUS() {
		
		int iRes = 0;
		int ByteNum = 14;
		
		int hb, lb;
		
		// two ASCII digits at SeData[14..15] form one byte value
		hb = 16 * ((m_LowLevel.SeData[ByteNum  ] & 0xFF) - 0x30);
		lb = ((m_LowLevel.SeData[ByteNum+1] & 0xFF) - 0x30);
		
		iRes = hb + lb;
		
		return iRes;
	}

	/**
	 * Sends "E", waits 3 seconds whatever the result, then checks it, as X1Report does.
	 */
	public int KKMTest() {
		int iRes = Error_UnknownError;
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

	/**
	 * Same pattern as KKMTest with the command "x".
	 */
	public int FullTestPrint() {
		int iRes = Error_UnknownError;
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



	// Текст расширенного кода ошибки устройства
	public String GetExtendedErrorText()
	{
		// Looks up ExtendedStatus_ErrorCode as the low-level object holds it, without sending a
		// command. Codes 10..15, and any value outside 0..211, give an empty string, since there
		// is no default branch and Text starts empty.
		String Text = "";

		switch (m_LowLevel.ExtendedStatus_ErrorCode)
		{
		case 0:
			Text = "Нет ошибок";
			break;
		case 1:
			Text = "Некорректный формат или параметр команды";
			break;
		case 2:
			Text = "Некорректное состояние ЭКЛЗ";
			break;
		case 3:
			Text = "Авария ЭКЛЗ";
			break;
		case 4:
			Text = "Авария КС";
			break;
		case 5:
			Text = "Исчерпан временной ресурс использования ЭКЛЗ";
			break;
		case 6:
			Text = "ЭКЛЗ переполнена";
			break;
		case 7:
			Text = "Неверные дата или время";
			break;
		case 8:
			Text = "Нет запрошенных данных";
			break;
		case 9:
			Text = "Переполнение";
			break;
		case 10:
			Text = "";
			break;
		case 11:
			Text = "";
			break;
		case 12:
			Text = "";
			break;
		case 13:
			Text = "";
			break;
		case 14:
			Text = "";
			break;
		case 15:
			Text = "";
			break;
		case 16:
			Text = "Нет ответа от ЭКЛЗ";
			break;
		case 17:
			Text = "Чужая ЭКЛЗ";
			break;
		case 18:
			Text = "Исчерпан лимит регистраций ЭКЛЗ в ФП";
			break;
		case 19:
			Text = "Ошибка при записи в ФП при регистрации ЭКЛЗ";
			break;
		case 20:
			Text = "Неверная длина ответа от ЭКЛЗ";
			break;
		case 21:
			Text = "Исчерпан лимит перерегистраций в ФП";
			break;
		case 22:
			Text = "Активная чужая ЭКЛЗ";
			break;
		case 23:
			Text = "Переполнение при упаковке данных";
			break;
		case 24:
			Text = "Нет открытых ЭКЛЗ по данным ФП";
			break;
		case 25:
			Text = "ЭКЛЗ уже закрыта";
			break;
		case 26:
			Text = "Запрещенное состояние ЭКЛЗ";
			break;
		case 27:
			Text = "ЭКЛЗ открыта";
			break;
		case 28:
			Text = "Нет ККП в ответе ЭКЛЗ";
			break;
		case 29:
			Text = "ЭКЛЗ содержит дефектные данные";
			break;
		case 30:
			Text = "ОЗУ и ЭКЛЗ имеют разные данные";
			break;
		case 31:
			Text = "Время в ОЗУ меньшеcase : чем в ЭКЛЗ";
			break;
		case 32:
			Text = "Предыдущая ЭКЛЗ не была закрыта";
			break;
		case 33:
			Text = "ЭКЛЗ закрыта по данным ФП";
			break;
		case 34:
			Text = "ЭКЛЗ не активизирована";
			break;
		case 35:
			Text = "В ФП противоречивые данные";
			break;
		case 36:
			Text = "Расхождение номеров смен между ОЗУ и ЭКЛЗ";
			break;
		case 37:
			Text = "ФП содержит постороннюю информацию";
			break;
		case 38:
			Text = "Исчерпан ресурс ФП";
			break;
		case 39:
			Text = "Запись в ФП не удалась при регистрации ЭКЛЗ";
			break;
		case 40:
			Text = "Неверная длина команды";
			break;
		case 41:
			Text = "Пароль не введен или неверный";
			break;
		case 42:
			Text = "Переполнение, в т.ч. отрицательное. значение";
			break;
		case 43:
			Text = "ККМ закрыта";
			break;
		case 44:
			Text = "В транзакции";
			break;
		case 45:
			Text = "Нечисловая информация";
			break;
		case 46:
			Text = "Кассир не установлен";
			break;
		case 47:
			Text = "Не верный тип документа";
			break;
		case 48:
			Text = "Переполнение количества строк";
			break;
		case 49:
			Text = "Синтаксис команды неверный";
			break;
		case 50:
			Text = "Подфункция не найдена";
			break;
		case 51:
			Text = "Неверное плат. средство";
			break;
		case 52:
			Text = "Запрещено для этого платежного средства";
			break;
		case 53:
			Text = "Неверный номер отдела";
			break;
		case 54:
			Text = "Запрещено по программируемому флагу №5 - Недостаточно денег в кассе";
			break;
		case 55:
			Text = "Не введены номер кредитной карты и документ авторизации";
			break;
		case 56:
			Text = "Знак числа неверный";
			break;
		case 57:
			Text = "Строка содержит непечатный символ";
			break;
		case 58:
			Text = "Пустая строка";
			break;
		case 59:
			Text = "Дата не установлена";
			break;
		case 60:
			Text = "Дата меньше чем дата посл. Z-отчета";
			break;
		case 61:
			Text = "Регистрация невозможна";
			break;
		case 62:
			Text = "Конец бумаги";
			break;
		case 63:
			Text = "Не снят Z-отчет";
			break;
		case 64:
			Text = "Не снят Z2 отчет";
			break;
		case 65:
			Text = "Исчерпан лимит записей в ФП";
			break;
		case 66:
			Text = "Пароль для доступа к ФП не запрограммирован";
			break;
		case 67:
			Text = "Пароль для нормальной работы не запрограммирован";
			break;
		case 68:
			Text = "ККМ открыта";
			break;
		case 69:
			Text = "Параметр уже запрограммирован";
			break;
		case 70:
			Text = "Два последних символа должны быть пробелами";
			break;
		case 71:
			Text = "ЭКЛЗ не выходит из режима отчетов";
			break;
		case 72:
			Text = "Регистрационный номер не запрограммирован";
			break;
		case 73:
			Text = "Строка содержит запрещенные символы в имени файла";
			break;
		case 74:
			Text = "Фискальный режим уже запущен";
			break;
		case 75:
			Text = "Этот пароль имеется у другого кассира";
			break;
		case 76:
			Text = "Дата превышает предыдущую на 1 день";
			break;
		case 77:
			Text = "Ввод даты не подтвердился";
			break;
		case 78:
			Text = "В фискальном режиме запрещено";
			break;
		case 79:
			Text = "В нефискальном режиме запрещено";
			break;
		case 80:
			Text = "Информация уже занесена в ФП";
			break;
		case 81:
			Text = "Нет учетной записи в чеке";
			break;
		case 82:
			Text = "Ошибка обмена с ПК";
			break;
		case 83:
			Text = "Коррекция на некорректируемую операцию";
			break;
		case 84:
			Text = "Исчерпан список платежных средств";
			break;
		case 85:
			Text = "Испорчена дата последнего отчета";
			break;
		case 86:
			Text = "Исчерпано время";
			break;
		case 87:
			Text = "Испорчена таблица в памяти (fstatus)";
			break;
		case 88:
			Text = "Ошибка записи в ФП";
			break;
		case 89:
			Text = "Значение выходит за пределы допустимого";
			break;
		case 90:
			Text = "Неверная команда вне транзакции";
			break;
		case 91:
			Text = "Неверная команда для регистрации продаж";
			break;
		case 92:
			Text = "Неверная команда для ввода проплат";
			break;
		case 93:
			Text = "Неверная команда внесения/выплаты из кассы";
			break;
		case 94:
			Text = "Неверная команда режима печати текста";
			break;
		case 95:
			Text = "Неверная команда регистрации аннулирования";
			break;
		case 96:
			Text = "Неверная команда ввода сумм выдачи при аннулировании";
			break;
		case 97:
			Text = "Неверная команда для неопознанного режима";
			break;
		case 98:
			Text = "Запрещено программирование этого дескриптора";
			break;
		case 99:
			Text = "Не поддерживается обработка этой ситуации";
			break;
		case 100:
			Text = "Запрос не найден";
			break;
		case 101:
			Text = "Ссылка на незапрограммированную ставку";
			break;
		case 102:
			Text = "Не введен кнопочный пароль";
			break;
		case 103:
			Text = "Ввод запрещенного слова";
			break;
		case 104:
			Text = "Чек с нулевым итогом запрещен. Выполнена аварийная отмена чека";
			break;
		case 105:
			Text = "Вводимая дата меньше даты последнего документа в ЭКЛЗ";
			break;
		case 106:
			Text = "Фискализация не доведена до конца";
			break;
		case 107:
			Text = "Поднят рычаг принтера";
			break;
		case 108:
			Text = "Печатающее устройство не обнаружено";
			break;
		case 109:
			Text = "Регистрация невозможна";
			break;
		case 110:
			Text = "Фискальная память не подключена";
			break;
		case 111:
			Text = "ККМ закрыта и/или кассир не установлен";
			break;
		case 112:
			Text = "Номер кассы не запрограммирован";
			break;
		case 113:
			Text = "При включенных дипах не работают основные функции";
			break;
		case 114:
			Text = "Заводской номер не запрограммирован";
			break;
		case 115:
			Text = "ККМ заблокирован при вводе неверного пароля ФП";
			break;
		case 116:
			Text = "Должны быть готовы оба принтера. Ост. биты - запрограммированы";
			break;
		case 117:
			Text = "Запрещено по программируемому флагу №9";
			break;
		case 118:
			Text = "Запрещено по программируемому флагу №10";
			break;
		case 119:
			Text = "ИНН не запрограммирован";
			break;
		case 120:
			Text = "Переполнение стека в режиме 0";
			break;
		case 121:
			Text = "Переполнение стека в режиме 1";
			break;
		case 122:
			Text = "Переполнение стека в режиме 2";
			break;
		case 123:
			Text = "Переполнение стека в режиме 3";
			break;
		case 124:
			Text = "Переполнение стека в режиме 4";
			break;
		case 125:
			Text = "Переполнение стека в режиме 5";
			break;
		case 126:
			Text = "Переполнение стека в режиме 6";
			break;
		case 127:
			Text = "Переполнение стека в неопознанном режиме";
			break;
		case 128:
			Text = "Ввод нулевого количества запрещен";
			break;
		case 129:
			Text = "Cбой ОЗУ";
			break;
		case 130:
			Text = "Нет итогов смены в ЭКЛЗ по запросу";
			break;
		case 131:
			Text = "Частичное переполнение, в т.ч. отрицательное значение";
			break;
		case 132:
			Text = "Открыт денежный ящик";
			break;
		case 133:
			Text = "Чек с нулевым итогом запрещен. Невозможно ыполнить аварийную отмену чека";
			break;
		case 134:
			Text = "Разные итоги документа в ОЗУ и ЭКЛЗ. Выполнена аварийная отмена чека";
			break;
		case 135:
			Text = "Разные итоги документа в ОЗУ и ЭКЛЗ. Невозможно выполнить аварийную отмену чека";
			break;
		case 136:
			Text = "ЭКЛЗ содержит дефектные данные. Выполнена аварийная отмена чека";
			break;
		case 137:
			Text = "ЭКЛЗ содержит дефектные данные. Невозможно выполнить аварийную отмену чека";
			break;
		case 138:
			Text = "Не хватает денег в кассе для сдачи";
			break;
		case 139:
			Text = "Нет ни одного наличного платежного средстваcase : из которого можно было бы выдать сдачу";
			break;
		case 140:
			Text = "Не хватает денег по  платежному средству 1 для сдачи";
			break;
		case 141:
			Text = "Не хватает денег по  платежному средству 2 для сдачи";
			break;
		case 142:
			Text = "Не хватает денег по  платежному средству 3 для сдачи";
			break;
		case 143:
			Text = "Не хватает денег по  платежному средству 4 для сдачи";
			break;
		case 144:
			Text = "Не хватает денег по  платежному средству 5 для сдачи";
			break;
		case 145:
			Text = "Не хватает денег по  платежному средству 6 для сдачи";
			break;
		case 146:
			Text = "Не хватает денег по  платежному средству 7 для сдачи";
			break;
		case 147:
			Text = "Не хватает денег по  платежному средству 8 для сдачи";
			break;
		case 148:
			Text = "Ширина форматированной строки ЭКЛЗ не соответствует типу ККМ";
			break;
		case 149:
			Text = "ЭКЛЗ активизирована на другом типе ККМ";
			break;
		case 150:
			Text = "Отчет по активизации ЭКЛЗ укорочен";
			break;
		case 151:
			Text = "Нет отчета по активизации ЭКЛЗ";
			break;
		case 152:
			Text = "Отчет по активизации ЭКЛЗ слишком длинный";
			break;
		case 153:
			Text = "Дата фискализации уже записана в ФП";
			break;
		case 154:
			Text = "Перефискализация запрещена с незакрытой ЭКЛЗ";
			break;
		case 155:
			Text = "Серийные номера в ФП и в ЭКЛЗ не совпадают";
			break;
		case 156:
			Text = "ИНН и/или номер смены в ФП и в ЭКЛЗ не совпадают";
			break;
		case 157:
			Text = "Регистрационные номера в ФП и в ЭКЛЗ не совпадают";
			break;
		case 158:
			Text = "ФП содержит информацию о регистрациях ЭКЛЗ";
			break;
		case 159:
			Text = "Смена в ЭКЛЗ должна быть закрыта";
			break;
		case 160:
			Text = "Номер смены в ЭКЛЗ слишком велик";
			break;
		case 161:
			Text = "Биты 4..6 флага 4 защищены PF13:0 от модификации, или бит 5 флага 3 защищен от сброса";
			break;
		case 162:
			Text = "Переполнение регистрационного буфера";
			break;
		case 163:
			Text = "Подфункция 2-го порядка не найдена";
			break;
		case 164:
			Text = "Программирование нулевого пароля запрещено";
			break;
		case 165:
			Text = "Ненулевой остаток в кассе";
			break;
		case 166:
			Text = "Отключение фискальной памяти";
			break;
		case 167:
			Text = "Напряжение на резервной батарее питания ниже допустимого";
			break;
		case 168:
			Text = "Глубина дерева налогов слишком велика, дерево содержит цикл или обратную ссылку";
			break;
		case 169:
			Text = "Предупреждение: ставки налогов во включенном режиме цепочек не программируются";
			break;
		case 170:
			Text = "Неверный номер ставки в дереве налогов";
			break;
		case 171:
			Text = "Дерево налогов не запрограммировано";
			break;
		case 172:
			Text = "Дерево налогов состоит более, чем из одной компоненты";
			break;
		case 173:
			Text = "Режим налоговых цепочек не включен";
			break;
		case 174:
			Text = "Пароль доступа к ФП уже запрограммирован";
			break;
		case 175:
			Text = "Пароль нормальной работы уже запрограммирован";
			break;
		case 176:
			Text = "ИНН уже запрограммирован";
			break;
		case 177:
			Text = "Серийный номер уже запрограммирован";
			break;
		case 178:
			Text = "Регистрационный номер уже запрограммирован";
			break;
		case 179:
			Text = "Заголовок чека не запрограммирован";
			break;
		case 180:
			Text = "Выполнение отчета прервано";
			break;
		case 181:
			Text = "ФР заблокирован для перерегистрации";
			break;
		case 182:
			Text = "Невозможно закрыть смену в ЭКЛЗ";
			break;
		case 183:
			Text = "Невозможно снять запрос состояния тип 2";
			break;
		case 184:
			Text = "Не заданы параметры вводимого графического заголовка";
			break;
		case 185:
			Text = "Ввод графического заголовка не доведен до конца";
			break;
		case 186:
			Text = "Размер этикетки с номером >31 не должен превышать 24*24";
			break;
		case 187:
			Text = "Ложное выключение питания";
			break;
		case 188:
			Text = "Некорректная версия ПЗУ по данным ФП";
			break;
		case 189:
			Text = "Ссылка на незапрограммированный код валюты";
			break;
		case 190:
			Text = "Базовая валюта должна иметь имя";
			break;
		case 191:
			Text = "Ссылка на налог с незапрограммированным именем";
			break;
		case 192:
			Text = "Процедура подготовки к выключению питания не была завершена";
			break;
		case 193:
			Text = "Расхождение данных между ОЗУ и ФП";
			break;
		case 194:
			Text = "При выключенных DIP запрещено";
			break;
		case 195:
			Text = "Дата меньше, чем дата фискализации";
			break;
		case 196:
			Text = "Сбой ЭСПЗУ";
			break;
		case 197:
			Text = "Время не установлено";
			break;
		case 198:
			Text = "Номер фискальной копии > количества копий";
			break;
		case 199:
			Text = "Неверная команда режима продолжения печати подкладного документа";
			break;
		case 200:
			Text = "Нулевое количество и цена в итоге чека";
			break;
		case 201:
			Text = "По ставке налогов покупка не выполняется";
			break;
		case 202:
			Text = "Операции с покупкой по карте запрещены";
			break;
		case 203:
			Text = "Переплата сдачи клиенту";
			break;
		case 204:
			Text = "Программирование небазовой валюты при пустой базовой запрещено";
			break;
		case 205:
			Text = "Не все небазовые валюты обнулены";
			break;
		case 206:
			Text = "Попытка обнулить текущую небазовую валюту";
			break;
		case 207:
			Text = "Сдача по карте запрещена";
			break;
		case 208:
			Text = "Предупреждение: установлено только одно наличное пл. ср-во №8 (ФР-100К)";
			break;
		case 209:
			Text = "Неверная контрольная сумма ПЗУ";
			break;
		case 210:
			Text = "Допустимые команды: Либо завершение чекаcase : либо отмена";
			break;
		case 211:
			Text = "Чек не сформирован";
			break;

		}
		return Text;
	}
	




}
