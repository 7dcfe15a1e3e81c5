package Spark;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Builds text commands from item, price and percentage values and passes them to LowLevelSpark,
 * mapping some result codes through GetMidLevelErrorCode.
 */
public class MidLevelSpark {
	private Logger m_Logger;
	
	private LowLevelSpark m_LowLevel;
	
	private String m_ControlPassword;
	
	private boolean m_bCashierSet;
	
	private String m_VersionString;
	
	private char[] chWin1251 = null;

	String[] HeaderLines;

	boolean[] HeaderLineBold;
    	
  public MidLevelSpark()
  {
	  m_Logger = Logger.getLogger("spark");
	  try
	  {
      // The logger is shared by name, so each new instance adds one more appending handler to it.
      Handler fh = new FileHandler("spark.log", true);
      Formatter f = new SimpleFormatter();
      fh.setFormatter(f);
      m_Logger.addHandler(fh);
      // The level is raised only when the file handler opens. If it fails to open, the logger
      // keeps its inherited level and FINE entries may be dropped.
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
    
		m_LowLevel = new LowLevelSpark(m_Logger);

		// Windows-1251 code -> Unicode character table
		chWin1251 = new char[256];
		
		int i;
		
		// Every index from 0 to 255 is assigned, so a lookup never yields '\0'. Codes below 33 and
		// most codes without a letter here map to a space. A signed Java byte must be masked with
		// 0xFF before it is used as an index.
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
		
		// The eight header lines start empty and not bold, so readers never see null.
		HeaderLines = new String[8];
		HeaderLineBold = new boolean[8];
    for (i=0; i<8; ++i)
    {
    	HeaderLines[i] = "";
    	HeaderLineBold[i] = false;
    }
    
		m_Logger.log(Level.FINE, "MidLevelSpark exit");
  }
  
  /**
   * Prepends c until the length is reached; longer input is returned unchanged. LPad("42", 5, '0')
   * gives "00042".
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
   * Appends c the same way; RPad("ab", 4, ' ') gives "ab  ".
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
 
  public int ReturnItem(long Quantity, long Price, byte Section, String Name)
  {
  	int iRes = -999;

  	String sCommand = "";
  	
  	try
		{
      // Select the command Receipt/Invoice_Description
  		if (Price < 0)
  		{
  			// Receipt
  			sCommand = "‡";
  			// The command carries the absolute price; the sign only chose the command letter.
  			Price = -Price;
  		}
  		else
  		{
    		// Invoice
  			sCommand = "d";
  		}
  			
      // Add Price
  		String s = String.valueOf(Price);
  		// Fields have a fixed width only when the value fits. LPad never truncates, so a price of
  		// 123456789 stays nine digits and shifts every later field. Example: Price 1500, Quantity
  		// 2, Section 3 and Name "Tea" give the command letter, then "00001500", "00000002", "03",
  		// "Tea".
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
   		System.out.println(e.toString());
		}
 		// A return of -999 means an exception was thrown before any device call. After a call,
 		// iRes keeps the last code assigned.
 		return (iRes);
  }

  public int getNumFreeDocItems()
  {
  	int iResult = -1;
  	
		int ires;

		try
		{
			// Get status of the device
			ires = m_LowLevel.GetStatusT();

			// Check result 
			if (ires != 0x10)
				throw new Exception("GetStatusT returned " + ires);
			// The extended status field is read only after GetStatusT returns 0x10. Any other code
			// or an exception yields -1.
			iResult = m_LowLevel.ExtendedStatus_FreeDocItems;
		} catch (Exception E)
		{
			m_Logger.log(Level.SEVERE, E.toString());
		}
		
  	return (iResult);
  }

  public int getNumFreeDocMemory()
  {
  	int iResult = -1;
  	
		int ires;

		try
		{
			// Get status of the device
			ires = m_LowLevel.GetStatusT();

			// Check result 
			if (ires != 0x10)
				throw new Exception("GetStatusT returned " + ires);
			// Same contract as getNumFreeDocItems: -1 on any failure.
			iResult = m_LowLevel.ExtendedStatus_FreeDocMemory;
		} catch (Exception E)
		{
			m_Logger.log(Level.SEVERE, E.toString());
		}
		
  	return (iResult);
  }

  /**
   * Unlike ReturnItem, this sends the item command without a status query or password step.
   */
  public int SaleItem(byte TaxGroup, long Quantity, long Price, byte Section, String Name)
  {
  	int iRes = -999;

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
	    		// Only tax groups 0 to 8 are accepted. Any other value throws before anything is
	    		// sent, so the method returns -999.
	    		default:
	    			// Error
	    			throw new Exception("Bad data");
    		}
  		}
  		else
  		{
  			// Cancel
    		Price = -Price;
    		// A negative price selects the cancel variant of the same tax group, and the command
    		// carries the absolute price.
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

  public int PrintDescriptor42Value(long lValue)
  {
  	int iRes = -999;

		try
		{
      // Convert value to string
			Long l = new Long(lValue);
			Object oarr[] = new Object[1];
			oarr[0] = l;
			// %05d pads to five characters including a sign: 42 gives "g00042", -42 gives
			// "g-0042", and 123456 stays six digits.
			String sCommand = String.format("g%05d", oarr);

			// Execute the command
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);

    	// Returns the raw ExecTransaction code; it is not passed through GetMidLevelErrorCode as
    	// in SaleItem.
    	return iRes;
		} catch (Exception e)
		{
   		System.out.println(e.toString());
		}
 		return (iRes);
  }
  
  public int PercentCorrection(long CentiPercent)
  {
  	int iRes = -999;

		try
		{
	    String sCommand;
  		// The sign goes into the command and the magnitude into four padded digits: -250 gives
  		// "p-0250", 1000 gives "p 1000".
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

    	// Like PrintDescriptor42Value, this returns the raw ExecTransaction code.
    	return iRes;
		} catch (Exception e)
		{
   		System.out.println(e.toString());
		}
 		return (iRes);
  }
}
