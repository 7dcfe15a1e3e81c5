package Spark;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Mid-level command layer over LowLevelSpark.
 */
public class MidLevelSpark 
{
	private Logger m_Logger;
	private String m_VersionString;
	private String m_ControlPassword;
	private boolean m_bCashierSet;
	private LowLevelSpark m_LowLevel;
	public int AbsoluteCorrection(long Amount)
	{

		int iRes;
		String sCommand;

		iRes = -999;
		try  
		{
			// The sign goes into the command itself, for example -1250 gives "q-0000001250" and
			// 1250 gives "q 0000001250".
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

	public int AbsoluteCorrectionText(long Amount, String Text)
	{

		int iRes;
		String sCommand;

		iRes = -999;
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
			// Text is appended directly after the padded amount, with no separator.
			sCommand = sCommand+Text;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int Pay(byte PayId, long Amount)
	{

		int iRes;
		iRes = -999;
		try
		{
			// PayId 3 and Amount 500 give "230000000500".
			String sCommand = "2"+String.valueOf(PayId);
			String sNull = String.valueOf(Amount);
			sNull = LPad(sNull,10,'0');
			sCommand = sCommand+sNull;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int ReturnPay(byte PayId, long Amount)
	{

		int iRes;
		iRes = -999;
		try
		{
			// Same layout as Pay but with "f" in front, for example PayId 1 and Amount 75 give
			// "f10000000075".
			String sCommand = "f"+String.valueOf(PayId);
			String sNull = String.valueOf(Amount);
			sNull = LPad(sNull,10,'0');
			sCommand = sCommand+sNull;
			iRes = m_LowLevel.ExecTransaction(sCommand,110);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int PayAuto(byte PayId)
	{

		int iRes;
		iRes = -999;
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

	void CheckResultCode(int iResultCode, int iRequiredCode) throws Exception
	{
		// Callers catch this and return their last iRes, so the failing code, not -999, reaches
		// their caller.
		if (iResultCode != iRequiredCode)
		{
			throw new Exception ("Result code: "+String.valueOf(iResultCode));
		}
	}

	public int SendPassword(String Password)
	{

		int iRes;

		iRes = -999;
		try
		{
			String sCommand = "W  "+Password;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);

			iRes = GetMidLevelErrorCode(iRes);
			if (iRes==13) iRes=18;

			// A 20 counts as a wrong password (18) when CT[1] has 0x10 set, 0x20 clear and both
			// 0x0C bits clear.
			if ((iRes==20) && ((m_LowLevel.CT[1] & 0x30)==0x10) 
					&& ((m_LowLevel.CT[1] & 0x0C)==0) ) 
				iRes=18;

			// A failed attempt clears the stored password, so later OpenFP, CloseFP and SetClerk
			// calls send an empty one until a send succeeds.
			if (iRes==0) m_ControlPassword = Password;
			else m_ControlPassword="";
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int FixDeviceVersion()
	{

		int iRes;
		m_Logger.log(Level.FINE,"Enter");
		iRes=0;
		// The device fields below are set whatever GetSVInfo returns; its result is only passed
		// back to the caller.
		iRes = GetSVInfo();
		// The version text must match exactly, spacing included; any unrecognised text falls
		// through to the 3.0 defaults with 35-character lines.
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

	public int ResetFP(String Password)
	{
		boolean bFPIsOpen;
		int iRes;

		iRes = -999;
		System.out.println("Enter ResetFP...");
		try
		{
			iRes = FixDeviceVersion();
			System.out.println("FixDeviceVersion returned "+iRes);
			CheckResultCode(iRes,LowLevelSpark.Error_NoErrors);
			iRes = 0;

			CheckResultCode(iRes,0);

			iRes = m_LowLevel.GetStatus();
			// GetStatus must return 2 and GetStatus2 must return 5 before the CT bytes below can
			// be trusted.
			CheckResultCode(iRes,2);
			System.out.println("Status retrieved");

			iRes = m_LowLevel.GetStatus2();
			CheckResultCode(iRes,5);
			System.out.println("Status2 retrieved");

			// бит 0x20 в CT[2] - ошибка 20
			if ((m_LowLevel.CT[2] & 0x20)==0x20) 
			{ 
				iRes=20;

				// Always throws here, so ResetFP returns 20 without touching the order or the
				// password.
				CheckResultCode(iRes,0);
			} 


			iRes = ResetOrder();
			System.out.println("ResetOrder returned "+iRes);
			CheckResultCode(iRes,0);

			iRes = SendPassword(Password);
			CheckResultCode(iRes,0);

			bFPIsOpen = (m_LowLevel.CT[2] & 0x1) == 1; // смена открыта/закрыта
			// The cashier is reprogrammed only when bit 0x1 of CT[2] shows an open shift; its
			// result is ignored.
			if ((bFPIsOpen)) ProgramCashier((byte) 1,"cashier","11111");//   Открыта смена

		}
		catch (Exception e) {System.out.println(e.toString());}
		return iRes;
	}

	public int ProgramPosId(byte PosId)
	{

		int iRes;
		iRes = -999;

		try 
		{
			String sID = String.valueOf(PosId);
			// PosId 3 gives "PN03".
			sID = LPad(sID,2,'0');
			String sCommand = "PN"+sID;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e) { System.out.println(e.toString()); }

		return iRes;
	}

	public int SafeOpenFP(byte PosId, byte CashierNum, String CashierName)
	{

		int iRes;
		iRes = -999;
		try  
		{
			// Steps run in this order and stop at the first nonzero code, which is then returned.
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

	public int OpenFP(byte PosId, String CashierPassword)
	{

		int iRes;
		iRes = -999;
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

	public int CloseFP()
	{

		int iRes;
		iRes = -999;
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

	public int InitFP(byte PortNum, String Password)
	{

		int iRes;
		int iAttemptsRest;

		System.out.println("Enter InitFP...");

		iRes = -999;
		try
		{
			iRes = m_LowLevel.OpenSerial(PortNum);
			iAttemptsRest=3;
			// CheckResultCode throws on any nonzero code, so the loop exits after the first failed
			// poll.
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


			m_ControlPassword = Password;
			iRes = ResetFP(Password);
			CheckResultCode(iRes,0);
		}
		catch (Exception e) {System.out.println(e.toString());}
		return iRes ;
	}

	public int InitFP2(String Port, String Password)
	{

		m_Logger.log(Level.FINE,"Enter");
		m_Logger.log(Level.FINE,"Port = "+Port);
		m_Logger.log(Level.FINE, "Password = ***");

		int iRes;
		int iAttemptsRest;

		iRes = -999;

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
			// Up to four polls: the counter runs 2, 1, 0, -1 and the loop stops once it drops
			// below zero.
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
		iRes = -999;

		try
		{
			iRes = ResetOrder();
			// Clerk logoff is skipped when ResetOrder reports 20 or no LogOn has succeeded; the
			// port is closed in every case.
			if ((iRes != 20)&&(m_bCashierSet==true)) 
			{ 
				iRes=LogOffClerk();
			}
			// The close result replaces any logoff result as the return value.
			iRes = m_LowLevel.CloseSerial();
			iRes = GetMidLevelErrorCode(iRes);
		}
		catch (Exception e) { System.out.println(e.toString()); }
		return iRes;
	}

	int LogOn(String CashierPassword)
	{

		int iRes;
		iRes = -999;
		try
		{
			String sCommand = "5";
			sCommand = sCommand+CashierPassword;
			iRes = m_LowLevel.ExecTransaction(sCommand,-3);

			iRes = GetMidLevelErrorCode(iRes);

			// Only a successful logon marks the cashier as set, which DeinitFP checks before
			// logging off.
			if (iRes == 0) m_bCashierSet=true;
		}
		catch (Exception e) { System.out.println(e.toString()); }
		return iRes;
	}

	public int SetClerk(byte CashierNum, String CashierName)
	{

		int iRes;
		iRes = -999;
		try
		{
			// Cashier numbers 1 to 16 are accepted; anything else returns 22, and names over 25
			// characters return 13.
			if ((CashierNum>16)||(CashierNum<1))
			{
				iRes = 22;
				CheckResultCode(iRes,0);
			}

			if (CashierName.length()>25)
			{
				iRes = 13;
				CheckResultCode(iRes,0);
			}

			// Its result is ignored; a wrong password surfaces through ProgramCashier instead.
			SendPassword(m_ControlPassword);

			iRes = ProgramCashier(CashierNum,CashierName,"11111");
			CheckResultCode(iRes,0);

			iRes = LogOn("11111");
			CheckResultCode(iRes,0);
		}
		catch (Exception e) { System.out.println(e.toString()); }

		return iRes;
	}

	public int ClearError2()
	{
		m_Logger.log(Level.FINE, "ClearError2 enter");
		int iRes;
		iRes = -999;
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

	public int GetFPOpen()
	{
		int iRes;
		iRes = -999;
		try 
		{
			iRes = m_LowLevel.GetStatus2();
			// Returns 1 when the shift is open, 0 when closed, and -999 when the status read
			// fails.
			if (iRes!=5) iRes = -999;
			else  if ((m_LowLevel.CT[2] & 0x1)!=0x1) iRes = 0; // не открыта
			else iRes = 1; // открыта
		}
		catch (Exception e)
		{
			iRes = -999;
			System.out.println(e.toString());
		}
		return iRes;
	}

	public int ResetOrder()
	{
		m_Logger.log(Level.FINE,"Enter ResetOrder");

		int iRes;
		iRes = -999;
		try
		{
			iRes = m_LowLevel.GetStatus();
			if (iRes!=2) 
			{
				iRes = GetMidLevelErrorCode(iRes); //если не 0 то ошибка ФР
			} 
			else
			{
				// The low two bits of CT[0] mark work still pending in the device; it gets 3
				// seconds before the error is cleared.
				if ((m_LowLevel.CT[0] & 0x3)!=0)
				{
					m_Logger.log(Level.FINER, "WAIT 3 SECONDS");
					Thread.sleep(3000L);
				}

				iRes = ClearError2();
				CheckResultCode(iRes,0);

				iRes = m_LowLevel.GetStatus();
				if (iRes!=2) 
				{
					iRes = GetMidLevelErrorCode(iRes); //если не 0 то ошибка ФР
				} 
				else if ((m_LowLevel.CT[0] & 0x3)!=0)
				{
					// команды сброса пробуются по очереди, пока одна не пройдет
					String sCommand = "7";
					iRes = m_LowLevel.ExecTransaction(sCommand,0);
					if (iRes == 0)
					{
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
									// Same layout as ReturnPay with PayId 8 and a zero amount: "f"
									// + "8" + ten zeros.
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
											// When every reset command fails, a 13 is reported as
											// 23.
											iRes = GetMidLevelErrorCode(iRes); //если не 0 то ошибка ФР
											if (iRes==13) iRes=23;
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
}
