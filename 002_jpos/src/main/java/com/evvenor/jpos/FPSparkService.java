/*
 * Implements a JavaPOS fiscal printer service by turning each FiscalPrinterService114 call into
 * commands on a MidLevelSpark driver and its low-level object. The constructor reads the port,
 * password, POS id and cashier from the JposEntry and fixes the capability flags. open starts the
 * driver once to read the version and program payment means, then closes the port again. claim
 * reopens the port and probes whether the fiscal day is open. Receipt calls then move
 * m_PrinterState between the FPTR_PS values 1, 2, 3, 4 and 9. In extended mode, messages and
 * tenders are buffered and sent to the printer in endFiscalReceipt. Printer failures pass through
 * checkResultCode, which stores the printer codes and throws JposException with extended code
 * result*1000+extended.
 */
package com.evvenor.jpos;

import Spark.LowLevelSpark;
import Spark.MidLevelSpark;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService114;

/**
 * One instance holds the whole device and receipt state in its fields, and every method reads or
 * writes them directly. Callers must therefore keep the JavaPOS order: open, claim, enable, then
 * begin/print/end pairs. Most printing calls test m_PrinterState to refuse out-of-order use.
 */
public class FPSparkService implements FiscalPrinterService114,JposServiceInstance  {



/**
 * Direction of the current receipt. The first item, adjustment or subtotal makes it SALES and the
 * first refund makes it REFUND; each type then refuses the other. beginFiscalReceipt and a closed
 * endFiscalReceipt put it back to UNKNOWN.
 */
static final byte FPTR_RT2_UNKNOWN = 0;
static final byte FPTR_RT2_SALES = 1;
static final byte FPTR_RT2_REFUND = 2;

/**
 * Milliseconds to wait after a tender. Non-extended printRecTotal waits the full 2000;
 * endFiscalReceipt waits 2000 * 3 / 4 = 1500 after each tender, on top of its own 900.
 */
static final int SPARK_AFTER_TENDER_INTERVAL = 2000;

static final int bit_0 = 0x0001;
static final int bit_1 = 0x0002;
static final int bit_2 = 0x0004;
static final int bit_3 = 0x0008;
static final int bit_4 = 0x0010;
static final int bit_5 = 0x0020;
static final int bit_6 = 0x0040;
static final int bit_7 = 0x0080;

/**
 * bits[n] equals 1 << n for n from 0 to 7. IsBitSetInFlag, SetBitInFlag and ResetBitInFlag index
 * it with NumBit, so NumBit must stay in 0..7; any other value throws
 * ArrayIndexOutOfBoundsException.
 */
static final int[] bits = {bit_0,bit_1,bit_2,bit_3, bit_4,bit_5,bit_6,bit_7};


    /**
     * Command codes accepted by directIO. -1 sends the text of the object argument to the device
     * as a raw transaction, and the others read or change driver and printer settings.
     */
    public static final int FPTRDIRECTIO_CMD_DEVICE =  -1;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_STATUS =                                    0x000C;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_DOCITEMSCOUNT =                             0x000E;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCITEMS =                              0x000F;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_USETAXCHAIN =                               0x0012;
    public static final int FPTRDIRECTIO_CMD_DRIVER_SET_USETAXCHAIN =                               0x0013;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_FLAG =                                      0x0014;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_NUM_DOCS =                                  0x0015;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCMEMORY =                             0x0016;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_MR_KPK =                                    0x0017;
    public static final int FPTRDIRECTIO_CMD_DRIVER_SET_CHECK_OPEN_FOR_DIRECTIO =               0x0018;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_REGNUMBER =                              0x0019;
    public static final int FPTRDIRECTIO_CMD_DRIVER_SET_CLERK_NAME =                               0x001A;
    public static final int FPTRDIRECTIO_CMD_DRIVER_SET_DESCRIPTOR42_VALUE =                        0x001B;
    public static final int FPTRDIRECTIO_CMD_DRIVER_PRINT_DESCRIPTOR42 =                            0x001C;

    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_TEXT =                          0x0023;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_BOLD =                          0x0024;
    public static final int FPTRDIRECTIO_CMD_DRIVER_SET_POS_ID =                                              0x0025;
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_PORTNAME =                                 0x2710;//10000
    public static final int FPTRDIRECTIO_CMD_DRIVER_SET_PORTNAME =                                 0x2711; //10001
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_PASSWORD =                                 0x2712;//10002
    public static final int FPTRDIRECTIO_CMD_DRIVER_SET_PASSWORD =                                 0x2713;//10003
    /**
     * These four codes are contiguous. directIO skips clearResultCode for exactly this range, so
     * they report the codes left by the previous call instead of zeros.
     */
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODE =                               0x2714;//10004
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODEEXTENDED =               0x2715;//10005
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODE =                        0x2716;//10006
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODEEXTENDED =        0x2717;//10007
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_NUM_FISCAL_DOCS =                   0x2718;  //10008
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_NUM_NONFISCAL_DOCS =        0x2719;  //10009
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_NUM_PRINTABLE_CHARACTERS =          0x271A;  //10010
    public static final int FPTRDIRECTIO_CMD_DRIVER_GET_S1INFO_COMPOSITE =                          0x271B; //10011



/**
 * Created on the first open and reused after that. The constructor sets it to null, so open must
 * run before any method that calls into the driver.
 */
MidLevelSpark m_MidLevel = null;
boolean m_bLog = false;
boolean m_bLogState = false;

/**
 * Maps a tender id from 1 to 40, passed as the printRecTotal description, to a printer payment
 * type. The constructor fills it: ids 10 to 19 give 1, ids 20 to 29 give 2, and every other id
 * gives 8.
 */
byte[] PaymentMeansMap;

/**
 * Printer result of the last driver call, plus its extended code. Negative low-level codes are
 * mapped to mid-level codes in checkResultCode. Both can be read back through directIO.
 */
int m_ResultCode;
int m_ResultCodeExtended;
/**
 * Extended code sent with JPOS_E_EXTENDED (114) when status byte 3 reports an overdue session,
 * both from the begin methods and as the JavaPOS pair recorded by open.
 */
public static final int NCR_SESSION_OVERDUE_RESULTCODEEXTENDED = 415;

/**
 * The code of the last JposException raised by checkResultCode and its extended value. A passing
 * checkResultCode resets both to zero; clearResultCode does not touch them.
 */
int m_JavaPOSResultCode = 0;
int m_JavaPOSResultCodeExtended = 0;

/**
 * JavaPOS device state. It starts at 1 (JPOS_S_CLOSED), open and claim set 2 (JPOS_S_IDLE), and
 * close sets 1 again.
 */
private int state = 1;

boolean m_FreezeEvents = false;
boolean m_Claimed = false;
boolean m_DeviceEnabled = false;
int m_OutputID = -1;
int m_PowerNotify = 0;
/**
 * 2000 is JPOS_PS_UNKNOWN. getPowerState recomputes the value on each call, so this field only
 * holds the last answer.
 */
int m_PowerState = 2000;

int m_CapPowerReporting;
String m_PhysicalDeviceName = "Fiscal printer Spark, Russian version";
String m_PhysicalDeviceDescription = "Fiscal printer Spark, Russian version";
String m_ServiceObjectDescription = "Spark Fiscal Printer JPOS Service version 1.14.1 (C) 2007,2009 Sample Vendor";
int m_DeviceServiceVersion = 1014001;
boolean m_CapAdditionalHeader;
boolean m_CapAdditionalLines;
boolean m_CapAdditionalTrailer;
boolean m_CapAmountAdjustment;                     // AmountAdjustment is available
boolean m_CapAmountNotPaid;
boolean m_CapChangeDue;
boolean m_CapCheckTotal;                           // No CheckTotal method
boolean m_CapCoverSensor;
boolean m_CapDoubleWidth;
boolean m_CapDuplicateReceipt;                     // No duplicate receipt
boolean m_CapEmptyReceiptIsVoidable;               // Empty receipt can be voided
boolean m_CapFiscalReceiptStation;
boolean m_CapFiscalReceiptType;
boolean m_CapFixedOutput;                 // No fixed output methods
boolean m_CapHasVatTable;                          // Can retrieve VAT Table
boolean m_CapIndependentHeader;
boolean m_CapItemList;                    // No item list methods
boolean m_CapJrnEmptySensor;                       // Journal empty sensor is available
boolean m_CapJrnNearEndSensor;                     // Journal near end sensor is available
boolean m_CapJrnPresent;                           // Journal exists
boolean m_CapMultiContractor;
boolean m_CapNonFiscalMode;                        // Has nonfiscal mode methods
boolean m_CapOnlyVoidLastItem;
boolean m_CapOrderAdjustmentFirst;
boolean m_CapPackageAdjustment;
boolean m_CapPercentAdjustment;
boolean m_CapPositiveAdjustment;
boolean m_CapPostPreLine;
boolean m_CapPowerLossReport;                      // No PowerLossReport method
boolean m_CapPredefinedPaymentLines;
boolean m_CapReceiptNotPaid;
boolean m_CapRecEmptySensor;                       // Receipt station empty sensor is available
boolean m_CapRecNearEndSensor;                     // Receipt station NearEnd sensor is available
boolean m_CapRecPresent;                           // Receipt station exists
boolean m_CapRemainingFiscalMemory;
boolean m_CapReservedWord;
boolean m_CapSetHeader;                            // Can use header methods with index
boolean m_CapSetPOSID;                             // Can use SetPOSID method
boolean m_CapSetCurrency;
boolean m_CapSetStoreFiscalID;                     // Cannot use SetStoreFiscalID
boolean m_CapSetTrailer;
boolean m_CapSetVatTable;                          // VAT rates are programmable through SetVatValue
boolean m_CapSlpEmptySensor;
boolean m_CapSlpFiscalDocument;
boolean m_CapSlpFullSlip;
boolean m_CapSlpNearEndSensor;
boolean m_CapSlpPresent;
boolean m_CapSlpValidation;
boolean m_CapSubAmountAdjustment;                  // AmountAdjustment is available
boolean m_CapSubPercentAdjustment;                 // PercentAdjustment is available
boolean m_CapSubtotal;                             // Subtotals can be printed
boolean m_CapTotalizerType;
boolean m_CapTrainingMode;                         // No TrainingMode methods
boolean m_CapValidateJournal;                      // No ValidateJournal method
boolean m_CapXReport;                              // XReport is available
boolean m_CapUpdateFirmware;
boolean m_CapCompareFirmwareVersion;
boolean m_CapStatisticsReporting;
boolean m_CapUpdateStatistics;

boolean m_AsyncMode;
/**
 * FPTR_PS value the service keeps: 1 monitor, 2 fiscal receipt, 3 receipt total, 4 receipt ending,
 * 9 non-fiscal. The methods set it, and getPrinterState lowers it again to 1 when printer status
 * shows the document already closed.
 */
private int m_PrinterState;
/**
 * Cached answer to whether the fiscal day is open. claim, getDayOpened, the session-opening paths
 * and printZReport update it. setDate, setHeaderLine, setPOSID, setVatTable and setVatValue refuse
 * to run while it is true.
 */
boolean m_DayOpened;
/**
 * 0 until set; setFiscalReceiptType accepts 1 (FPTR_RT_CASH_IN), 2 (FPTR_RT_CASH_OUT) and 4
 * (FPTR_RT_SALES). printRecItem and printRecRefund turn 0 into 4. Only the extended-mode path of
 * endFiscalReceipt sets it back to 0.
 */
int m_FiscalReceiptType;
int m_MessageLength = 42;
int m_DescriptionLength = 35;
String m_ErrorString;
boolean m_JrnEmpty;
boolean m_JrnNearEnd;
boolean m_RecEmpty;
boolean m_RecNearEnd;
int m_NumVatRates = 4;
int m_NumHeaderLines = 8;
int m_QuantityDecimalPlaces = 3;
int m_QuantityLength = 8;
int m_ErrorLevel = 1;
boolean m_CheckTotal;
int m_CountryCode;
boolean m_CoverOpen;
String m_PredefinedPaymentLines = "1,2,3,4,5,6,7,8";
boolean m_DuplicateReceipt = false;
int m_ErrorOutID;
int m_ErrorState = 1;
int m_ErrorStation = 3;
boolean m_FlagWhenIdle = false;
int m_NumTrailerLines = 0;
int m_RemainingFiscalMemory = 0;
String m_ReservedWord = "ИТОГ";
int m_SlipSelection = 1;
boolean m_SlpEmpty = false;
boolean m_SlpNearEnd = false;
int m_ActualCurrency = 9;
String m_AdditionalHeader = "";
String m_AdditionalTrailer = "";
String m_ChangeDue = "";
int m_ContractorId = 3;
int m_DateType = 4;
int m_FiscalReceiptStation = 1;
int m_MessageType = 24;
String m_PreLine = "";
String m_PostLine = "";
int m_TotalizerType = 2;
/**
 * Free document items counted by beginFiscalReceipt. directIO GET_DOCITEMSCOUNT subtracts the
 * current count from it, so the value is -1 until the first receipt begins.
 */
int m_iFreeDocItemsStartDocument = -1;

/**
 * When true, directIO command -1 first opens the fiscal session and sets the clerk if status shows
 * them missing. directIO SET_CHECK_OPEN_FOR_DIRECTIO switches it.
 */
boolean m_bCheckOpenForDirectIO =  true;

/**
 * In extended mode, printRecTotal only records tenders and printRecMessage only buffers text;
 * endFiscalReceipt then sends both. The constructor always sets true.
 */
boolean m_bExtendedMode =  true;
/**
 * When both this and extended mode are true, printRecRefund, the refund branch of
 * printRecItemAdjustment and printRecSubtotalAdjustment send nothing to the printer.
 */
boolean m_bAdjustmentsInRefundReceipts =  false;

String m_sPortName = "COM1";
byte m_NumPort = 1;
String m_Password = "000000";
byte m_POSID = 1;
String m_CashierName = "No Cashier";
byte m_Section = 1;
/**
 * Whether SetClerk has been sent in this instance. The begin methods, printXReport and checkHealth
 * send SetClerk, and in some branches ProgramPosId, only while it is false.
 */
boolean m_bCashierSet = false;

/**
 * Four rates set by setVatValue in whole units and sent together by setVatTable, each cast to
 * byte.
 */
long m_VATTable[];
long m_lDesc42Value = 0;


/**
 * Parallel lists kept at the same length by printRecMessage: entry i of m_PRMLinesPrinted tells
 * whether message i was already sent. beginFiscalReceipt empties both.
 */
Vector<String> m_MessageStrings;
Vector<Boolean> m_PRMLinesPrinted;


/**
 * While true, getPrinterState keeps m_PrinterState instead of lowering it from printer status. The
 * begin methods set it, and the first printing call afterwards clears it, so a freshly begun
 * receipt with nothing printed is not taken for closed.
 */
boolean m_bBlockPrinterStateDefinition = false;
/**
 * Incoming long amounts are divided by this before they reach the printer. For example,
 * printRecItem price 2500000 becomes 2500, and printRecTotal compares payments with total / 100.
 */
int m_CurrenciesDivider = 100;

/**
 * Eight reusable tender slots filled by extended-mode printRecTotal and emptied by
 * endFiscalReceipt. m_iPaymentsCount counts the used ones and is reset only by beginFiscalReceipt.
 * m_lReceiptPayments sums the amounts after division.
 */
TenderItem[] m_PayRecords;
long m_lReceiptPayments = 0;
int m_iPaymentsCount = 0;

/**
 * m_LastItemTotal bounds discounts in printRecItemAdjustment. m_bReceiptVoided makes
 * endFiscalReceipt skip the buffered messages.
 */
byte m_FiscalReceiptType2 = FPTR_RT2_UNKNOWN;
long m_LastItemTotal=0;
boolean m_bReceiptVoided = false;

    /**
     * The logger is looked up by name, so every instance in the same JVM shares it and its level;
     * each instance adds only its own file handler.
     */
    private Logger m_Logger = Logger.getLogger("FPSparkService");
    private Handler m_LogHandler;
    
// Throws if the device is not claimed or not enabled.
private void checkOpenClaimedEnabled()throws JposException
{
    // 103 is JPOS_E_NOTCLAIMED and 105 is JPOS_E_DISABLED. Only m_ResultCode is set; the extended
    // code and error text keep their previous values.
    if (!m_Claimed) {
        m_ResultCode = 103;
        throw new JposException(103, "Fiscal Printer is not claimed.");
    }
   if (!m_DeviceEnabled) {
       m_ResultCode = 105;
       throw new JposException(105, "Fiscal printer is disabled.");
   }
}

// Records the error, logs it and throws it as a JposException.
private void throwJposException(int ErrorCode, int ErrorCodeExtended, String sErrorDescription) throws JposException
{
// Stores the codes and text so getErrorString and the directIO result-code reads see them. The
// JavaPOS pair read by directIO is left unchanged, unlike checkResultCode.
m_ResultCode = ErrorCode;
m_ResultCodeExtended = ErrorCodeExtended;
m_ErrorString = sErrorDescription;
ServiceLog_Log("ResultCode: " + m_ResultCode);
ServiceLog_Log("ResultCodeExtended: " + m_ResultCodeExtended);
ServiceLog_Log("ErrorDescription: " + sErrorDescription);
throw new JposException(ErrorCode, ErrorCodeExtended, sErrorDescription);
}

/**
 * Called at the start of most public operations, so the result codes read afterwards describe only
 * that operation.
 */
private void clearResultCode()
	{
		m_ResultCode = 0;
		m_ResultCodeExtended = 0;
		m_ErrorString = "No errors";
	}

private void updateErrorString()
{
// Builds the text from the mid-level description of m_ResultCode, the extended description if
// there is one, and the composite number. For example, result 12 with extended 5 ends in " 12005".
String sErrorDescription = m_MidLevel.GetErrorText(m_ResultCode);
if(m_ResultCodeExtended != 0)
{
sErrorDescription += " Extended error: ";
sErrorDescription += m_MidLevel.GetExtendedErrorText();
}

sErrorDescription += " " + (m_ResultCode * 1000 + m_ResultCodeExtended);
m_ErrorString = sErrorDescription;
if(m_ResultCode != 0)m_Logger.log(Level.INFO, m_ErrorString);
}

/**
 * Throws ExceptionErrorCode unless ResultCode equals RequiredCode. Callers pass the success value
 * of the command they ran: 0 for most mid-level calls, tr_Status after GetStatus, tr_Status2 after
 * GetStatus2 and tr_StatusT after GetStatusT. On success only the JavaPOS pair and the error text
 * are reset, and m_ResultCode keeps whatever the caller stored.
 */
private void checkResultCode(int ResultCode, int RequiredCode, int ExceptionErrorCode) throws JposException
{
    if (ResultCode != RequiredCode) {
        m_ResultCode = ResultCode;
        if(m_ResultCode < 0)
        {
            // A negative value is a low-level transport result; it is turned into the mid-level
            // code so the composite below uses the same numbering as other failures.
            m_ResultCode = m_MidLevel.GetMidLevelErrorCode(m_ResultCode);
            
        }
        
        m_ResultCodeExtended = m_MidLevel.GetExtendedErrorCode();
        updateErrorString();
        ServiceLog_Log("RequiredCode: " + RequiredCode);
        ServiceLog_Log("ResultCode: " + m_ResultCode);
        ServiceLog_Log("ResultCodeExtended: " + m_ResultCodeExtended);
        ServiceLog_Log("ErrorDescription: " + m_ErrorString);
        m_JavaPOSResultCode = ExceptionErrorCode;
        // Same composite as the exception: for example, result 3 with extended 2 gives 3002.
        m_JavaPOSResultCodeExtended = m_ResultCode * 1000 + m_ResultCodeExtended;

        throw new JposException(ExceptionErrorCode, m_ResultCode * 1000 + m_ResultCodeExtended, m_ErrorString);
    }
    else
    {
        m_JavaPOSResultCode = 0;
        m_JavaPOSResultCodeExtended = 0;
        m_ErrorString = "No errors";
        
}
}

/**
 * Every ServiceLog_ helper writes only while m_bLog is true, which the constructor sets. Enter,
 * exit and return lines are logged at FINE, plain messages at INFO.
 */
private void ServiceLog_Log(String s)
{if(m_bLog == true)m_Logger.log(Level.INFO, s);}

private void ServiceLog_Enter(String functionName)
{if(m_bLog == true)m_Logger.log(Level.FINE, functionName + " enter");}

private void ServiceLog_Exit(String functionName)
{if(m_bLog == true)m_Logger.log(Level.FINE, functionName + " exit");}

private void ServiceLog_RetInt(String functionName, int Value)
{if(m_bLog == true)m_Logger.log(Level.FINE, functionName + " return " + Value);}

private void ServiceLog_RetString(String functionName, String Value)
{if(m_bLog == true)m_Logger.log(Level.FINE, functionName + " return " + Value);}

private void ServiceLog_RetBoolean(String functionName, boolean Value)
{if(m_bLog == true)m_Logger.log(Level.FINE, functionName + " return " + Value);}


/**
 * Logs at FINE whatever m_bLog says, unlike the ServiceLog_ helpers.
 */
protected void setState(int state) {
    m_Logger.log(Level.FINE, "state = " + state);
    this.state = state;
}

// 	May be called to check the state of the service object.
//
public int getState() throws JposException {
    // Logged only when m_bLogState is true; the constructor sets it false, because this getter may
    // be polled often.
    if(m_bLogState == true)ServiceLog_RetInt("getState", state);
	return state;
}

public boolean getDeviceEnabled()throws JposException{
    ServiceLog_RetBoolean("getDeviceEnabled", m_DeviceEnabled);
    
return m_DeviceEnabled;}

public void setDeviceEnabled(boolean deviceEnabled)throws JposException{
    ServiceLog_Enter("setDeviceenabled");
    // Enabling sends nothing to the printer. Disabling leaves m_PrinterState and the receipt
    // buffers as they are.
    if(!m_Claimed){throw new JposException(103, 0);}
    m_DeviceEnabled = deviceEnabled;
    m_ResultCode = 0;
    m_ResultCodeExtended = 0;
    ServiceLog_Exit("setDeviceenabled");
}

/**
 * The flag is only stored and returned.
 */
public void setFreezeEvents(boolean freezeEvents)throws JposException{
    ServiceLog_Log("FreezeEvents = " + freezeEvents);
    m_FreezeEvents = freezeEvents;
}

public boolean getFreezeEvents()throws JposException{
    ServiceLog_RetBoolean("getFreezeEvents", m_FreezeEvents);
    return m_FreezeEvents;
}

// Open the service.
//
public void open(String logicalName, EventCallbacks cb) throws JposException {

    int tRes = 0;
    ServiceLog_Log("open enter");
    try
    {
// Reused when open runs again, so driver state carried in that object survives between opens.
if(m_MidLevel == null)m_MidLevel = new MidLevelSpark();
boolean bProgramPaymentMeans = true;
// Opens the serial port with the configured port name and password. Its result decides the path: 0
// does the setup below, Error_Z1RptRequired records the overdue session, and any other value only
// closes the port.
m_ResultCode = m_MidLevel.InitFP2(m_sPortName, m_Password);
m_Logger.log(Level.FINER, "InitFP2 returned " + m_ResultCode);
if(m_ResultCode == 0);
else;
// The device description comes from the driver version string, even when initialisation failed.
m_PhysicalDeviceDescription = m_MidLevel.getVersionString();
// default values
m_MessageLength = 42;
m_DescriptionLength = 35;
// Journal capability follows the device major version: only version 3 reports a journal, which
// overrides the constructor default.
if(m_MidLevel.GetDeviceMajorVersion() == 3)m_CapJrnPresent = true;
else m_CapJrnPresent = false;
if(m_ResultCode == 0)
{
System.out.println("initfp = 0");
 // Status 2 must answer tr_Status2 before status byte 3 is read. If bit 0 of byte 3 is clear, bit
 // 6 of flag 7 is cleared on the printer.
 tRes = m_MidLevel.GetLowLevel().GetStatus2();
checkResultCode(tRes, LowLevelSpark.tr_Status2, 111);  

byte bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)3);    
if( (bt & 1) == 0)
{
ResetBitInFlag((byte)6, (byte)7);
}

// Programs names for payment means 1 and 2. A failure is only printed to standard output, so open
// still succeeds.
if(bProgramPaymentMeans)
{
System.out.println("try to program payment means...");
int iRes = m_MidLevel.SetPaymentMean((byte)1, (byte) 0, "БЕЗНАЛИЧНЫЕ");
if(iRes != 0)System.out.println("error programming payment mean 1");
iRes = m_MidLevel.SetPaymentMean((byte)2, (byte) 0, "ПОДАР. КАРТА");
if(iRes != 0)System.out.println("error programming payment mean 2");
}

// Writes 0x10 to flag 12 on each successful open; the result is not checked.
m_MidLevel.ProgramFlag((byte)12, (byte)0x10);

}
else if(m_ResultCode == MidLevelSpark.Error_Z1RptRequired)
{
// special handling of report required state.
m_Logger.log(Level.INFO, "Session time limit exceeded. Z1 report required");


// Session-overdue path: the error text is updated and the JavaPOS pair is set to 114/415 for later
// reading through directIO, but no exception is thrown and open completes.
updateErrorString();
m_JavaPOSResultCode = 114;
m_JavaPOSResultCodeExtended = NCR_SESSION_OVERDUE_RESULTCODEEXTENDED;
}

if(m_ResultCode == 0)
{
// The port is closed before the deinit result is checked, so a failed DeinitFP still leaves the
// port closed. m_ResultCode then holds the close result.
m_ResultCode =  m_MidLevel.DeinitFP();
m_ResultCodeExtended = m_MidLevel.GetExtendedErrorCode();
int ResultCode2 =  m_MidLevel.GetLowLevel().CloseSerial();
checkResultCode(m_ResultCode, 0, 111);
m_ResultCode = ResultCode2;
}
else
{
m_ResultCode = m_MidLevel.GetLowLevel().CloseSerial();
}
// Leaves the device unclaimed and disabled, in JPOS_S_IDLE, with the printer in monitor state.
// claim must reopen the port before any printer command.
m_Claimed = false;
m_FreezeEvents = false;
m_DeviceEnabled = false;
setState(2);
m_PrinterState = 1;
ServiceLog_Exit("open");
    }
    catch(Exception e)
    {
        m_Logger.log(Level.SEVERE, e.getMessage());
        // Every failure, including JposExceptions from checkResultCode, closes the port and is
        // rethrown as 111 with the original as cause.
        m_MidLevel.GetLowLevel().CloseSerial();
        throw new JposException(111, "exception in service open: " + e.getMessage(), e);
    }
}

/**
 * When claimed, DeinitFP must succeed before m_Claimed clears; if it fails, checkResultCode throws
 * and the device stays claimed. When not claimed, the -999 result is turned into a 106 exception.
 */
public void release()throws JposException{
    ServiceLog_Enter("release");
    if(m_Claimed)
    {
    m_ResultCode = m_MidLevel.DeinitFP();
    checkResultCode(m_ResultCode, 0, 111);
    m_Claimed = false;
    }
    else
        {checkResultCode(-999,0 , 106);}
    ServiceLog_Exit("release");
}

public void deleteInstance() throws JposException {
// Removes this instance's file handler from the shared logger and closes it; the constructor added
// it.
if(m_LogHandler != null){m_Logger.removeHandler(m_LogHandler); m_LogHandler.close();}
}

/**
 * True when both bits of 0x60 are set in status byte 3 (0x60 or 0x61, but not 0x40 or 0x20).
 * GetStatus2 must answer tr_Status2 first.
 */
private boolean IsSessionOverdue() throws JposException
{
boolean bRes = false;
 int tRes = m_MidLevel.GetLowLevel().GetStatus2();
checkResultCode(tRes, LowLevelSpark.tr_Status2, 111);

byte btStatus = m_MidLevel.GetLowLevel().GetStatusByte((byte) 0x03);
if(( (btStatus & 0xFF) & 0x60) == 0x60)bRes = true;
System.out.println("IsSessionOverdue returned " + bRes);
return bRes;
}

public void beginFiscalReceipt(boolean printHeader) throws JposException {

    byte bt = 0;
    ServiceLog_Enter("beginFiscalReceipt");
    clearResultCode();
    checkOpenClaimedEnabled();
    // Only from monitor state 1; otherwise 114/207 (JPOS_EFPTR_WRONG_STATE). Claim and enable are
    // checked first.
    if(m_PrinterState != 1)throwJposException(114, 207, "beginFiscalReceipt");

// session overdue handling
boolean bSessionOverdue = IsSessionOverdue();
// Checked before anything is sent, so an overdue session stops the call with the printer
// untouched.
if(bSessionOverdue)throwJposException(114, NCR_SESSION_OVERDUE_RESULTCODEEXTENDED, "Session overdue");
    
    
// The order buffer on the printer is reset first; printRecVoid uses the same command to cancel a
// receipt.
m_ResultCode = m_MidLevel.ResetOrder();
checkResultCode(m_ResultCode, 0, 111);

// When the day is not known to be open, bit 0 of status byte 3 decides. If it is clear, the
// password is sent, the session is opened with m_POSID and the cashier name, and the clerk is set,
// each step checked in turn.
if(!m_DayOpened)
    {
int tRes = m_MidLevel.GetLowLevel().GetStatus2();
if(tRes != LowLevelSpark.tr_Status2)throwJposException( 111, tRes, "GetStatus2");
bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)3);
if(( bt & 0x01) != 0x01) // not opened session in S3 status
    {m_ResultCode = m_MidLevel.SendPassword(m_Password);

    checkResultCode(m_ResultCode, 0, 111);
    m_ResultCode = m_MidLevel.SafeOpenFP(m_POSID, (byte)0x01, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_DayOpened = true;
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    }

// check operator state
if(!m_bCashierSet)
    {
    // Reached when the session was already open on the printer but no clerk was sent from this
    // instance.
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    m_ResultCode = m_MidLevel.ProgramPosId(m_POSID);
    checkResultCode(m_ResultCode, 0, 111);
    }

    }
    else
{
// Day known open: only the POS id and clerk are sent, and only if no clerk was set yet.
if(!m_bCashierSet)
    {
    m_ResultCode = m_MidLevel.ProgramPosId(m_POSID);
    checkResultCode(m_ResultCode, 0, 111);
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    }
}

// S1 info is refreshed so that the free document item count read next is current; directIO
// GET_DOCITEMSCOUNT subtracts from this snapshot.
m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);
m_iFreeDocItemsStartDocument = m_MidLevel.getNumFreeDocItems();

// Receipt state is reset only after every printer step passed, so a failure above leaves the
// service in monitor state.
m_PrinterState = 2;
m_FiscalReceiptType2 = FPTR_RT2_UNKNOWN;
m_bReceiptVoided = false;
m_lReceiptPayments = 0;
m_iPaymentsCount = 0;

m_MessageStrings.clear();
m_PRMLinesPrinted.clear();
// Blocks getPrinterState from lowering state 2 until the first printing call, while the printer
// shows no open receipt yet.
m_bBlockPrinterStateDefinition = true;
m_ResultCode = 0;
m_ResultCodeExtended = 0;
ServiceLog_Exit("beginFiscalReceipt");
}

public void endFiscalReceipt(boolean printHeader) throws JposException {
    int Index = 0;
    ServiceLog_Enter("endFiscalReceipt");
    clearResultCode();
    checkOpenClaimedEnabled();

    // Cash-in and cash-out receipts are closed with one total command; the non-fiscal status bit
    // must be clear afterwards. m_FiscalReceiptType keeps its value on this path.
    if((m_FiscalReceiptType == 1) || (m_FiscalReceiptType == 2))
{
m_ResultCode = m_MidLevel.MoneyInOutTotal();
checkResultCode(m_ResultCode, 0, 111);
boolean bIsOpen = IsNonFiscalReceiptOpen();
if(bIsOpen == false)
{
m_ResultCode = 0;
m_PrinterState = 1;
m_FiscalReceiptType2  =FPTR_RT2_UNKNOWN;
}
else throwJposException( 111, 0, "endFiscalReceipt");
    }
    else if(m_bExtendedMode)
{
// Buffered messages are sent only for a receipt that was not voided. Each goes out as an item with
// quantity 1000, price 0 and section 99, prefixed by "0 ". A message longer than 21 characters is
// sent as its first 21.
if(! m_bReceiptVoided)
{
// handle message strings
String sBuf = "";
int Index2 = 0;
int LinesCount = 0;
int LineWidth = 21;
     for(Index = 0; Index < m_MessageStrings.size(); Index++)
    {
    sBuf = "0 ";

    String s = m_MessageStrings.elementAt(Index);
    boolean bPrinted = m_PRMLinesPrinted.elementAt(Index);
    // Lines already sent are skipped, so calling endFiscalReceipt again after a failure does not
    // print them twice.
    if(bPrinted == true)continue;
    if(s.length() > LineWidth)
    {
    sBuf += s.substring(0, LineWidth);
    LinesCount = 1;
    for(Index2 = 0; Index2 < LinesCount; Index2++)
    {
    switch(m_FiscalReceiptType2)
    {
    case FPTR_RT2_SALES:
    m_ResultCode = m_MidLevel.SaleItem((byte)0, 1000, 0, (byte)99, sBuf);
    break;
    case FPTR_RT2_REFUND:
    m_ResultCode = m_MidLevel.ReturnItem(1000, 0, (byte)99, sBuf);
    break;
    }
checkResultCode(m_ResultCode, 0, 111);
    m_PRMLinesPrinted.setElementAt(true,Index);
    }
  m_PRMLinesPrinted.setElementAt(true,Index);
    }
    else
    {
    sBuf += m_MessageStrings.elementAt(Index);

    // Sales receipts use SaleItem and refunds use ReturnItem. With direction UNKNOWN neither runs,
    // and the check below sees the zero left by clearResultCode.
    switch(m_FiscalReceiptType2)
    {
    case FPTR_RT2_SALES:
    m_ResultCode = m_MidLevel.SaleItem((byte)0, 1000, 0, (byte)99, sBuf);
    break;
    case FPTR_RT2_REFUND:
    m_ResultCode = m_MidLevel.ReturnItem(1000, 0, (byte)99, sBuf);
    break;
    }
checkResultCode(m_ResultCode, 0, 111);
    m_PRMLinesPrinted.setElementAt(true,Index);
    }
}// end message strings handling
}

if(m_bExtendedMode && m_bAdjustmentsInRefundReceipts)
{
}// end of adjustments


    // Each stored tender not yet sent goes to the printer in order: Pay with the amount when
    // change is allowed, PayAuto otherwise. m_bProcessed is set only after the result passes, so a
    // retry resumes at the first tender not sent.
    if(m_FiscalReceiptType2 == FPTR_RT2_SALES)
{
for(Index = 0; Index < m_iPaymentsCount; Index++)
{
if(m_PayRecords[Index].m_bProcessed == false )
{
if(m_PayRecords[Index].m_bAuto == false)
m_ResultCode = m_MidLevel.Pay(m_PayRecords[Index].m_btType, m_PayRecords[Index].m_lAmount);
else
m_ResultCode = m_MidLevel.PayAuto(m_PayRecords[Index].m_btType);
// give the printer time to process the payment
try{Thread.sleep(900);}catch(Exception e){m_Logger.log(Level.SEVERE, e.getMessage());}

checkResultCode(m_ResultCode, 0, 111);
m_DayOpened = true;
m_PayRecords[Index].m_bProcessed = true;
// After the pause, the loop stops as soon as status shows the receipt closed, and any later
// tenders are not sent.
try{Thread.sleep(SPARK_AFTER_TENDER_INTERVAL * 3 / 4);}catch(Exception e){m_Logger.log(Level.SEVERE, e.getMessage());}
// special handling for full payment
boolean bIsOpen = IsFiscalReceiptOpen();
if(bIsOpen == false)break;
}
}
}
else
{
// refund receipt
for(Index = 0; Index < m_iPaymentsCount; Index++)
{
// Refund receipts send ReturnPay for each stored tender in order, with the same pauses.
m_ResultCode = m_MidLevel.ReturnPay(m_PayRecords[Index].m_btType, m_PayRecords[Index].m_lAmount);
// give the printer time to process the payment
try{Thread.sleep(900);}catch(Exception e){m_Logger.log(Level.SEVERE, e.getMessage());}
checkResultCode(m_ResultCode, 0, 111);
m_DayOpened = true;
m_PayRecords[Index].m_bProcessed = true;
try{Thread.sleep(SPARK_AFTER_TENDER_INTERVAL * 3 / 4);}catch(Exception e){m_Logger.log(Level.SEVERE, e.getMessage());}
}

}
// check closing
boolean bIsOpen = IsFiscalReceiptOpen();
// A closed receipt returns the service to monitor state. If it is still open, only m_ResultCode
// records 111 and the state is left as it was.
if(bIsOpen == false)
{
m_ResultCode = 0;
m_PrinterState = 1;
m_FiscalReceiptType2  =FPTR_RT2_UNKNOWN;
m_FiscalReceiptType = 0;
}
else m_ResultCode = 111;
// The sum is reset here, but the tender count and slots are reset only by the next
// beginFiscalReceipt.
m_lReceiptPayments = 0;
}// end of extended mode
    else// non-extended mode
    {
// Non-extended mode has already paid in printRecTotal. Here state 3 means still open and 4 means
// closed; sales use the fiscal test and refunds the non-fiscal one. Only the closed case goes on
// to monitor state; an open receipt gives 114/207.
if(m_FiscalReceiptType2 == FPTR_RT2_SALES)
{
if(IsFiscalReceiptOpen() == true)
    {
    m_PrinterState = 3;
    }
else
    {
    m_PrinterState = 4;
    }
}
else
{
if(IsNonFiscalReceiptOpen() == true)
    {
    m_PrinterState = 3;
    }
else
    {
    m_PrinterState = 4;
    }
}
if(m_PrinterState == 4)
{
boolean bIsOpen = IsFiscalReceiptOpen();
if(bIsOpen == false)
{
m_ResultCode = 0;
m_PrinterState = 1;
m_FiscalReceiptType2  =FPTR_RT2_UNKNOWN;
m_DayOpened = true;
}
else throwJposException( 111, 0, "endFiscalReceipt");
}
else
{
throwJposException( 114, 207, "endFiscalReceipt");
}
m_lReceiptPayments = 0;
}

ServiceLog_Exit("endFiscalReceipt");

}

public void beginNonFiscal() throws JposException {
byte bt = 0;
   ServiceLog_Enter("beginNonFiscal");
   clearResultCode();
    checkOpenClaimedEnabled();
    if(m_PrinterState != 1)throwJposException(114, 207, "beginNonFiscal");
// session overdue handling
boolean bSessionOverdue = IsSessionOverdue();
if(bSessionOverdue)throwJposException(114, NCR_SESSION_OVERDUE_RESULTCODEEXTENDED, "Session overdue");
    
// Same session and clerk preparation as beginFiscalReceipt, but without ResetOrder or counter
// snapshots. It ends in state 9 with the printer-state block set.
if(!m_DayOpened)
    {
int tRes = m_MidLevel.GetLowLevel().GetStatus2();
if(tRes != LowLevelSpark.tr_Status2)throwJposException(111, tRes, "GetStatus2");
bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)3);
if(( bt & 0x01) != 0x01) // not opened session in S3 status
    {
    m_ResultCode = m_MidLevel.SendPassword(m_Password);

    checkResultCode(m_ResultCode, 0, 111);
    m_ResultCode = m_MidLevel.SafeOpenFP(m_POSID, (byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_DayOpened = true;
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName );
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    }

// check operator state
if(!m_bCashierSet)
    {
    m_ResultCode = m_MidLevel.ProgramPosId(m_POSID);
    checkResultCode(m_ResultCode, 0, 111);
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    }

    }
    else
{
if(!m_bCashierSet)
    {
    m_ResultCode = m_MidLevel.ProgramPosId(m_POSID);
    checkResultCode(m_ResultCode, 0, 111);
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    }
}
m_PrinterState = 9;
m_bBlockPrinterStateDefinition = true;
   ServiceLog_Exit("beginNonFiscal");
}

public void endNonFiscal() throws JposException {
   ServiceLog_Enter("endNonFiscal");

    clearResultCode();
    checkOpenClaimedEnabled();
    // Only a document begun with beginNonFiscal can be ended here. The closing line is sent with
    // the second PrintLine argument true, whereas printNormal passes false.
    if(m_PrinterState != 9)throwJposException(114, 207, "endNonFiscal");
m_ResultCode = m_MidLevel.PrintLine(" ", true);
checkResultCode(m_ResultCode, 0, 111);

m_PrinterState = 1;
   ServiceLog_Exit("endNonFiscal");
}

public void clearError()throws JposException{
   ServiceLog_Enter("clearError");
    clearResultCode();
    checkOpenClaimedEnabled();

// ClearError2 is the same call claim uses after the flag 5 probe; the JavaPOS printer state is not
// changed here.
m_ResultCode = m_MidLevel.ClearError2();
checkResultCode(m_ResultCode, 0, 111);
   ServiceLog_Exit("clearError");
}

public boolean getCapAdditionalLines()throws JposException{    
    ServiceLog_RetBoolean("getCapAdditionalLines", m_CapAdditionalLines);
    return m_CapAdditionalLines;}


public boolean getCapAmountAdjustment()throws JposException{
    ServiceLog_RetBoolean("getCapAmountAdjustment", m_CapAmountAdjustment);
return m_CapAmountAdjustment;}



public boolean getCapCheckTotal()throws JposException{
 ServiceLog_RetBoolean("getCapCheckTotal", m_CapCheckTotal);
return m_CapCheckTotal;}

public boolean getCapCoverSensor()throws JposException{

    ServiceLog_RetBoolean("getCapCoverSensor", m_CapCoverSensor);
return m_CapCoverSensor;}

public boolean getCapFixedOutput()throws JposException{

    ServiceLog_RetBoolean("getCapFixedOutput", m_CapFixedOutput);
return m_CapFixedOutput;}

public boolean getCapItemList()throws JposException{

    ServiceLog_RetBoolean("getCapItemList", m_CapItemList);
return m_CapItemList;}

public boolean getCapJrnNearEndSensor()throws JposException{

    ServiceLog_RetBoolean("getCapJrnNearEndSensor", m_CapJrnNearEndSensor);
return m_CapJrnNearEndSensor;}


public void beginFixedOutput(int station, int documentType)throws JposException{
throw new JposException(106);

}

public void endFixedOutput()throws JposException{
 throw new JposException(106);

}

public void beginItemList(int vatID)throws JposException{
 throw new JposException(106);

}

public void endItemList()throws JposException{
 throw new JposException(106);

}

public void beginInsertion(int timeout)throws JposException{
 throw new JposException(106);

}

public void endInsertion()throws JposException{
 throw new JposException(106);

}

public void beginRemoval(int timeout)throws JposException{
 throw new JposException(106);

}

public void endRemoval()throws JposException{
 throw new JposException(106);

}

public void beginTraining()throws JposException{
 throw new JposException(106);

}

public void endTraining()throws JposException{
throw new JposException(106);

}


/**
 * Fixed at 2 decimal places; no field backs it.
 */
public int getAmountDecimalPlaces()throws JposException{
    ServiceLog_RetInt("getAmountDecimalPlaces", 2);
return 2;}

/**
 * Alias that returns the same fixed value.
 */
public int getAmountDecimalPlace()throws JposException{
return getAmountDecimalPlaces();}

public boolean getAsyncMode()throws JposException{
    ServiceLog_RetBoolean("getAsyncMode", m_AsyncMode);
return m_AsyncMode;}


/**
 * Returns a fixed text; checkHealth does not update it.
 */
public String getCheckHealthText()throws JposException{
    return "checkHealthText";
}


// Constructor. Reads the configuration and sets default properties.
//
public FPSparkService(JposEntry configEntry) {
boolean bValue = true;
String sValue = "";

            try {
      // Log lines are appended to fpsparkservice.log in the working directory. The logger is
      // shared by name, so each instance adds its own handler, which deleteInstance takes off.
      Handler fh = new FileHandler("fpsparkservice.log", true);
      m_LogHandler = fh;
      Formatter f = new SimpleFormatter();
      fh .setFormatter(f);
      m_Logger.addHandler(fh);
      m_Logger.setLevel(Level.ALL);
    } catch (IOException ex) {
        Logger.getLogger(FPSparkService.class.getName()).log(Level.SEVERE, null, ex);
    } catch (SecurityException ex) {
        Logger.getLogger(FPSparkService.class.getName()).log(Level.SEVERE, null, ex);
    }
    int iCount = configEntry.getPropertyCount();

System.out.println(iCount);

try
{
Enumeration e = configEntry.getPropertyNames();
System.out.println(e.getClass().toString());
while(e.hasMoreElements())System.out.println(e.nextElement().toString());
System.out.println("====================");
}
catch(Exception e)
{
    m_Logger.log(Level.SEVERE, "Props Enumeration exception: " + e.getMessage());
}

// Config values replace the field defaults; later setPOSID and directIO commands can replace them
// again.
sValue = configEntry.getPropertyValue("password").toString();
m_Password = sValue;
sValue = configEntry.getPropertyValue("cashierID").toString();
System.out.println("cashierID: " + sValue);
m_CashierName = sValue;
bValue = configEntry.hasPropertyWithName("POSID");

System.out.println(bValue );
sValue = configEntry.getPropertyValue("POSID").toString();
System.out.println("POSID: " + sValue);
m_POSID = (byte)Integer.parseInt(sValue);
sValue = configEntry.getPropertyValue("PortName").toString();
System.out.println(sValue);
m_sPortName = sValue;

        // Logging is always on and state logging always off, whatever the configuration holds.
        m_bLog = true;
         m_bLogState = false;
m_bExtendedMode = true;
m_bCheckOpenForDirectIO = true;

m_OutputID = -1;
m_PowerNotify = 0;
m_PowerState = 2000;

// Cleared so the first open builds a new driver object.
m_MidLevel = null;
m_AsyncMode = false;

m_CapAdditionalHeader = false;
m_CapAdditionalLines = false; 
m_CapAdditionalTrailer = false;
m_CapAmountAdjustment = true;
m_CapAmountNotPaid = false;
m_CapChangeDue = false;
m_CapCheckTotal = false; 
m_CapCoverSensor = false;
m_CapDoubleWidth  = false;
m_CapDuplicateReceipt = false;
m_CapEmptyReceiptIsVoidable = true;
m_CapFiscalReceiptStation = false;
m_CapFiscalReceiptType  =true;
m_CapFixedOutput  =false;
m_CapHasVatTable = true;
m_CapIndependentHeader = true;
m_CapItemList = false;
m_CapJrnEmptySensor = true;
m_CapJrnNearEndSensor = true;
m_CapJrnPresent = true;
m_CapMultiContractor = false;

m_CapNonFiscalMode = true;                // Has nonfiscal mode methods
m_CapOnlyVoidLastItem = false;
m_CapOrderAdjustmentFirst = false;
m_CapPackageAdjustment = false;
m_CapPercentAdjustment = false;
m_CapPositiveAdjustment = true;
m_CapPostPreLine = false;
m_CapPowerLossReport = false;              // No PowerLossReport method
m_CapPredefinedPaymentLines = true;
m_CapReceiptNotPaid = false;
m_CapRecEmptySensor = true;               // Receipt station empty sensor is available
m_CapRecNearEndSensor = true;             // Receipt station NearEnd sensor is available
m_CapRecPresent = true;                   // Receipt station exists
m_CapRemainingFiscalMemory = false;
m_CapReservedWord = true;
m_CapSetHeader = true;                    // Can use header methods with index
m_CapSetPOSID = true;                     // Can use SetPOSID method
m_CapSetCurrency = false;
m_CapSetStoreFiscalID = false;

m_CapSetTrailer = false;
m_CapSetVatTable  =true;          // VAT rates are programmable through SetVatValue
m_CapSlpEmptySensor = false;
m_CapSlpFiscalDocument = false;
m_CapSlpFullSlip = false;
m_CapSlpNearEndSensor = false;
m_CapSlpPresent = false;
m_CapSlpValidation = false;
m_CapSubAmountAdjustment = true;             // AmountAdjustment is available
m_CapSubPercentAdjustment = true;            // PercentAdjustment is available
m_CapSubtotal = true;                        // Subtotals can be printed
m_CapTotalizerType = false;
m_CapTrainingMode = false;                    // No TrainingMode methods
m_CapValidateJournal = false;               // No ValidateJournal method
m_CapXReport = true;                         // XReport is available
m_CapUpdateFirmware = false;
m_CapCompareFirmwareVersion = false;
m_CapStatisticsReporting = false;
m_CapUpdateStatistics = false; 
// 1 is JPOS_PR_STANDARD. getPowerNotify still reports 0, and setPowerNotify refuses changes.
m_CapPowerReporting = 1;
m_CheckTotal = false;
m_CountryCode = 64;
m_CoverOpen = false;
m_DuplicateReceipt = false;
m_ErrorState = 1;
m_ErrorStation = 3;
m_FlagWhenIdle = false;
m_NumTrailerLines = 0;
m_RemainingFiscalMemory = 0;
m_ReservedWord = "ИТОГ";
m_SlipSelection = 1;
m_SlpEmpty = false;
m_SlpNearEnd = false;
m_ContractorId = 3;
m_DateType = 4;
m_MessageType = 24;
m_PreLine = "";
m_PostLine = "";
m_TotalizerType = 2;

m_bCashierSet = false;
m_VATTable = new long[4];
int i = 0;
for(i = 0; i < 4; i++)
{
m_VATTable[i] = 0;
}

// init payments types key codes
PaymentMeansMap = new byte[41];
// Worked values: id 15 maps to 1, id 25 to 2, ids 3 and 40 to 8. Index 0 is filled but never read,
// because printRecTotal rejects ids below 1.
for(i = 0; i <= 40; i++)
{
if(i >= 10 && i <= 19)PaymentMeansMap[i] = 1;
else if(i >= 20 && i <= 29)PaymentMeansMap[i] = 2;
else PaymentMeansMap[i] = 8;
}

// Slots are created once and overwritten receipt after receipt; printRecTotal refuses a ninth
// tender.
m_PayRecords = new TenderItem[8];
for(i = 0; i < 8; i++)
{
m_PayRecords[i] = new TenderItem();
}

// Start with room for 10 entries and grow by 5.
m_MessageStrings = new Vector<String>(10, 5);
m_PRMLinesPrinted = new Vector<Boolean>(10, 5);

m_CurrenciesDivider = 100;



}


public void beginFiscalDocument(int documentAmount)throws JposException{
 throw new JposException(106);

}


/**
 * Only checks claim and enable; there is no queued output to clear.
 */
public void clearOutput()throws JposException{
   ServiceLog_Enter("clearOutput");
    clearResultCode();
    checkOpenClaimedEnabled();
ServiceLog_Exit("clearOutput");
}

public void endFiscalDocument()throws JposException{
 throw new JposException(106);

}



public boolean getCapAmountNotPaid()throws JposException{
    ServiceLog_RetBoolean("getCapAmountNotPaid", m_CapAmountNotPaid);
return m_CapAmountNotPaid;}

public boolean getCapDoubleWidth()throws JposException{
    ServiceLog_RetBoolean("getCapDoubleWidth", m_CapDoubleWidth);
return m_CapDoubleWidth;}

public boolean getCapDuplicateReceipt()throws JposException{
    ServiceLog_RetBoolean("getCapDuplicateReceipt", m_CapDuplicateReceipt);
return m_CapDuplicateReceipt;}

public boolean getCapHasVatTable()throws JposException{
    ServiceLog_RetBoolean("getCapHasVatTable", m_CapHasVatTable);
return m_CapHasVatTable;}

public boolean getCapIndependentHeader()throws JposException{    
    ServiceLog_RetBoolean("getCapIndependentHeader", m_CapIndependentHeader);
return m_CapIndependentHeader;}

public boolean getCapJrnEmptySensor()throws JposException{
    ServiceLog_RetBoolean("getCapJrnEmptySensor", m_CapJrnEmptySensor);
return m_CapJrnEmptySensor;}

public boolean getCapJrnPresent()throws JposException{
    ServiceLog_RetBoolean("getCapJrnPresent", m_CapJrnPresent);
return m_CapJrnPresent;}

public boolean getCapNonFiscalMode()throws JposException{
    ServiceLog_RetBoolean("getCapNonFiscalMode", m_CapNonFiscalMode);
return m_CapNonFiscalMode;}

public boolean getCapOrderAdjustmentFirst()throws JposException{
    ServiceLog_RetBoolean("getCapOrderAdjustmentFirst", m_CapOrderAdjustmentFirst);
return m_CapOrderAdjustmentFirst;}

public boolean getCapPercentAdjustment()throws JposException{
    ServiceLog_RetBoolean("getCapPercentAdjustment", m_CapPercentAdjustment);
return m_CapPercentAdjustment;}

public boolean getCapPositiveAdjustment()throws JposException{
    ServiceLog_RetBoolean("getCapPositiveAdjustment", m_CapPositiveAdjustment);
return m_CapPositiveAdjustment;}

public boolean getCapPowerLossReport()throws JposException{
    ServiceLog_RetBoolean("getCapPowerLossReport", m_CapPowerLossReport);
return m_CapPowerLossReport;}

public int getCapPowerReporting()throws JposException{    
    ServiceLog_RetInt("getCapPowerReporting", m_CapPowerReporting);
return m_CapPowerReporting;}

public boolean getCapPredefinedPaymentLines()throws JposException{
    ServiceLog_RetBoolean("getCapPredefinedPaymentLines", m_CapPredefinedPaymentLines);

    return m_CapPredefinedPaymentLines;}

public boolean getCapReceiptNotPaid()throws JposException{
    ServiceLog_RetBoolean("getCapReceiptNotPaid", m_CapReceiptNotPaid);
return m_CapReceiptNotPaid;}

public boolean getCapRecEmptySensor()throws JposException{
    ServiceLog_RetBoolean("getCapRecEmptySensor", m_CapRecEmptySensor);
return m_CapRecEmptySensor;}

public boolean getCapRecNearEndSensor()throws JposException{
    ServiceLog_RetBoolean("getCapRecNearEndSensor", m_CapRecNearEndSensor);
return m_CapRecNearEndSensor;}

public boolean getCapRecPresent()throws JposException{
    ServiceLog_RetBoolean("getCapRecPresent", m_CapRecPresent);
return m_CapRecPresent;}

public boolean getCapRemainingFiscalMemory()throws JposException{    
    ServiceLog_RetBoolean("getCapRemainingFiscalMemory", m_CapRemainingFiscalMemory);
return m_CapRemainingFiscalMemory;}

public boolean getCapReservedWord()throws JposException{
    ServiceLog_RetBoolean("getCapReservedWord", m_CapReservedWord);
return m_CapReservedWord;}

public boolean getCapSetHeader()throws JposException{
    ServiceLog_RetBoolean("getCapSetHeader", m_CapSetHeader);
return m_CapSetHeader;}

public boolean getCapSetPOSID()throws JposException{
    ServiceLog_RetBoolean("getCapSetPOSID", m_CapSetPOSID);
return m_CapSetPOSID;}

public boolean getCapSetStoreFiscalID()throws JposException{
    ServiceLog_RetBoolean("getCapSetStoreFiscalID", m_CapSetStoreFiscalID);
return m_CapSetStoreFiscalID;}

public boolean getCapSetTrailer()throws JposException{
    ServiceLog_RetBoolean("getCapSetTrailer", m_CapSetTrailer);
return m_CapSetTrailer;}

public boolean getCapSetVatTable()throws JposException{
    ServiceLog_RetBoolean("getCapSetVatTable", m_CapSetVatTable);
return m_CapSetVatTable;}


public boolean getCapSlpEmptySensor()throws JposException{
    ServiceLog_RetBoolean("getCapSlpEmptySensor", m_CapSlpEmptySensor);
return m_CapSlpEmptySensor;}

public boolean getCapSlpFiscalDocument()throws JposException{    
    ServiceLog_RetBoolean("getCapSlpFiscalDocument", m_CapSlpFiscalDocument);
return m_CapSlpFiscalDocument;}

public boolean getCapSlpFullSlip()throws JposException{
    ServiceLog_RetBoolean("getCapSlpFullSlip", m_CapSlpFullSlip);
return m_CapSlpFullSlip;}



public boolean getCapSlpNearEndSensor()throws JposException{
    ServiceLog_RetBoolean("getCapSlpNearEndSensor", m_CapSlpNearEndSensor);
return m_CapSlpNearEndSensor;}

public boolean getCapSlpPresent()throws JposException{
    ServiceLog_RetBoolean("getCapSlpPresent", m_CapSlpPresent);
return m_CapSlpPresent;}

public boolean getCapSlpValidation()throws JposException{
    ServiceLog_RetBoolean("getCapSlpValidation", m_CapSlpValidation);
return m_CapSlpValidation;}

public boolean getCapSubAmountAdjustment()throws JposException{    
    ServiceLog_RetBoolean("getCapSubAmountAdjustment", m_CapSubAmountAdjustment);
return m_CapSubAmountAdjustment;}

public boolean getCapSubPercentAdjustment()throws JposException{
    ServiceLog_RetBoolean("getCapSubPercentAdjustment", m_CapSubPercentAdjustment);
return m_CapSubPercentAdjustment;}

public boolean getCapSubtotal()throws JposException{
    ServiceLog_RetBoolean("getCapSubtotal", m_CapSubtotal);
return m_CapSubtotal;}



public boolean getCapTrainingMode()throws JposException{
    ServiceLog_RetBoolean("getCapTrainingMode", m_CapTrainingMode);
return m_CapTrainingMode;
}

public boolean getCapValidateJournal()throws JposException{
    ServiceLog_RetBoolean("getCapValidateJournal", m_CapValidateJournal);
return   m_CapValidateJournal;
}

public boolean getCapXReport()throws JposException{
    ServiceLog_RetBoolean("getCapXReport", m_CapXReport);
return m_CapXReport;
}


public boolean getCheckTotal()throws JposException{
    ServiceLog_RetBoolean("getCheckTotal", m_CheckTotal);
return m_CheckTotal;
}


public int getCountryCode()throws JposException{
    ServiceLog_RetInt("getCountryCode", m_CountryCode);

return m_CountryCode;
}


public boolean getCoverOpen()throws JposException{
ServiceLog_RetBoolean("getCoverOpen", m_CoverOpen);
return m_CoverOpen;
}


public void getData(int dataItem, int[] optArgs, String[] data)throws JposException{
   String strOut;
   ServiceLog_Enter("getData");
m_Logger.log(Level.FINE, "dataItem = " + dataItem);
    clearResultCode();
    checkOpenClaimedEnabled();

strOut = new String();
// The first switch refreshes the status block the value is read from: SI info for item 1, S1 info
// for items 2, 3, 7, 9 and 10. Any other item throws 106, so the second switch always finds a
// case.
switch(dataItem)
    {
// read printer state from lowlevel
case 1:
m_ResultCode = m_MidLevel.GetSIInfo();
checkResultCode(m_ResultCode, 0, 111);
break;
case 2:
case 3:
case 7:
case 9:
case 10:
m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);
break;
default:throwJposException(106, 0, "not supported dataitem: " + dataItem);
    }// end switch
switch(dataItem)
    {
case 1:
strOut = Double.toString(m_MidLevel.GetLowLevel().getReceiptTotal() * m_CurrenciesDivider);
break;
case 2:
strOut = m_MidLevel.GetLowLevel().GetDailyTotalString(); 
break;
case 3:
strOut = m_MidLevel.GetLowLevel().GetTotalDocumentsNumberString();
break;
case 7:
strOut = m_MidLevel.GetLowLevel().GetZReportsCountString();
break;
case 9:
strOut = m_MidLevel.GetLowLevel().GetFPINNString();
break;
case 10:
strOut = m_MidLevel.GetLowLevel().GetFPSerialNumberString();
break;
    }// end switch

// Only data[0] is written, so the caller must pass an array of at least one element.
data[0] = strOut;
m_Logger.log(Level.FINE, strOut);
ServiceLog_Exit("getData");

}



/**
 * No claim or enable check here. The result is the 12-character DDMMYYYYHHMM form setDate parses:
 * date characters 0 to 3, the century "20", date characters 4 to 5, then time characters 0 to 3.
 */
public void getDate(String[] Date)throws JposException{
    ServiceLog_Enter("getDate");
m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);

String sDate = m_MidLevel.GetLowLevel().GetDateString();
String sTime = m_MidLevel.GetLowLevel().GetTimeString();
sDate = sDate.substring(0, 4) + "20" + sDate.substring(4, 6) +  sTime.substring(0, 4);
Date[0] = sDate;
m_Logger.log(Level.INFO, "sDate = " + sDate);
ServiceLog_Exit("getDate");

}

/**
 * An overdue session counts as an open day. Otherwise flag 5 is written back with its current
 * value: 0 (accepted) means the day is closed, and any refusal means open. No claim check.
 */
public boolean getDayOpened()throws JposException{
    boolean bSessionOverdue = IsSessionOverdue();
if(bSessionOverdue == true)
    {
    m_DayOpened = true;
    }
else
    {
    m_ResultCode = m_MidLevel.GetS3Info();
    checkResultCode(m_ResultCode, 0, 111);
    byte btFlag5 = m_MidLevel.GetS3Flag((byte)5);
    int iRes = m_MidLevel.ProgramFlag((byte)5, btFlag5);
    if(iRes == 0) m_DayOpened = false;
    else m_DayOpened = true;
    }
ServiceLog_RetBoolean("getDayOpened", m_DayOpened);
return m_DayOpened;
}


public int getDescriptionLength()throws JposException{
ServiceLog_RetInt("getDescriptionLength", m_DescriptionLength);
return m_DescriptionLength;
}

public boolean getDuplicateReceipt()throws JposException{
ServiceLog_RetBoolean("getDuplicateReceipt", m_DuplicateReceipt);

return m_DuplicateReceipt;
}


public int getErrorLevel()throws JposException{
ServiceLog_RetInt("getErrorLevel", m_ErrorLevel);

return m_ErrorLevel;
}


public int getErrorOutID()throws JposException{
ServiceLog_RetInt("getErrorOutID", m_ErrorOutID);

return m_ErrorOutID;
}


public int getErrorState()throws JposException{
ServiceLog_RetInt("getErrorState", m_ErrorState);
return m_ErrorState;
}


public int getErrorStation()throws JposException{
ServiceLog_RetInt("getErrorStation", m_ErrorStation);
return m_ErrorStation;
}


public String getErrorString()throws JposException{
ServiceLog_RetString("getErrorString", m_ErrorString);

return m_ErrorString;
}


public boolean getFlagWhenIdle()throws JposException{
ServiceLog_RetBoolean("getFlagWhenIdle", m_FlagWhenIdle);

return m_FlagWhenIdle;
}

/**
 * The printer status byte read after GetStatusT carries the journal state in its low nibble.
 */
public boolean getJrnEmpty()throws JposException{
    int tRes = m_MidLevel.GetLowLevel().GetStatusT();
checkResultCode(tRes, LowLevelSpark.tr_StatusT, 111);
int PSTATUS = m_MidLevel.GetPSTATUS();
// Empty only when the low nibble is exactly 0xE: 0x3E gives true and 0x3C false.
m_JrnEmpty = (PSTATUS & 0x0F) == 0x0E;
ServiceLog_RetBoolean("getJrnEmpty", m_JrnEmpty);
return m_JrnEmpty;
}

public boolean getJrnNearEnd()throws JposException{
int tRes = m_MidLevel.GetLowLevel().GetStatusT();
checkResultCode(tRes, LowLevelSpark.tr_StatusT, 111);
int PSTATUS = m_MidLevel.GetPSTATUS();
// Near end when bit 0x04 is set: 0x0C gives true, 0x0A false.
m_JrnNearEnd = (PSTATUS & 0x04 & 0x04) != 0;
ServiceLog_RetBoolean("getJrnNearEnd", m_JrnNearEnd);
return m_JrnNearEnd;
}


public int getMessageLength()throws JposException{
ServiceLog_RetInt("getMessageLength", m_MessageLength);
return m_MessageLength;
}





public int getNumHeaderLines()throws JposException{
ServiceLog_RetInt("getNumHeaderLines", m_NumHeaderLines);
 return m_NumHeaderLines;
}

public int getNumTrailerLines()throws JposException{
ServiceLog_RetInt("getNumTrailerLines", m_NumTrailerLines);
return m_NumTrailerLines;
}


public int getNumVatRates()throws JposException{
ServiceLog_RetInt("getNumVatRates", m_NumVatRates);
return m_NumVatRates;
}


public int getOutputID()throws JposException{
ServiceLog_RetInt("getOutputID", m_OutputID);
return m_OutputID; // -1 means none
}

public int getPowerNotify()throws JposException{
ServiceLog_RetInt("getPowerNotify", m_PowerNotify);
return m_PowerNotify;
}



public int getPowerState()throws JposException{
int tRes = 0;
if(m_DeviceEnabled==true)
{// if not enabled, should not check.
tRes = m_MidLevel.GetLowLevel().FP_Present();
// With the device enabled, FP_Present 0 gives 2001 (JPOS_PS_ONLINE) and any other result 2003
// (JPOS_PS_OFFLINE). A disabled device reports 2000 (JPOS_PS_UNKNOWN) without contacting the
// printer.
if(tRes == 0)m_PowerState = 2001;
else m_PowerState = 2003;
    }
else m_PowerState = 2000;

ServiceLog_RetInt("getPowerState", m_PowerState);
return m_PowerState;
}

public String getPredefinedPaymentLines()throws JposException{
ServiceLog_RetString("getPredefinedPaymentLines", m_PredefinedPaymentLines);
return m_PredefinedPaymentLines;
}


/**
 * Recomputes the FPTR_PS_* state from printer status. GetStatus is sent only if a command went out
 * since the last status read. Otherwise tRes is set to tr_Status, the success value, and the stored
 * status byte is reused.
 */
public int getPrinterState()throws JposException{
int tRes = 0;
if(m_MidLevel.GetLowLevel().GetCommandSent_Status() == true)
    {
ServiceLog_Log("Get information for PrinterState");
tRes = m_MidLevel.GetLowLevel().GetStatus();
}
else tRes = LowLevelSpark.tr_Status;

checkResultCode(tRes, LowLevelSpark.tr_Status, 111);

byte btStatus = m_MidLevel.GetLowLevel().GetStatusByte((byte)1);




// In extended mode the ending state 4 is left alone, because endFiscalReceipt still has tenders
// and messages to send.
if(m_bExtendedMode == true && m_PrinterState == 4)
{
}
else if(m_bBlockPrinterStateDefinition == false)
{

// A fiscal receipt in state 2 or 3 that status shows as closed falls back to monitor state. Refund
// receipts are tested with the non-fiscal bit.
if(m_PrinterState == 3 || m_PrinterState == 2)
{
boolean bActuallyOpen = false;
if(m_FiscalReceiptType2 == FPTR_RT2_REFUND)bActuallyOpen = IsNonFiscalReceiptOpenCached();
else bActuallyOpen = IsFiscalReceiptOpenCached();

if(bActuallyOpen == false)
    {
    m_PrinterState = 1;
    m_FiscalReceiptType2 = FPTR_RT2_UNKNOWN;
    }
}
}

// Non-fiscal mode 9 ends once bit 0x02 of status byte 1 is clear, unless the begin block is still
// set.
if((m_PrinterState == 9) && ((btStatus & 0x02) == 0) && (m_bBlockPrinterStateDefinition == false))
{
m_PrinterState = 1;
}


ServiceLog_RetInt("getPrinterState", m_PrinterState);
return m_PrinterState;
}

public int getQuantityDecimalPlaces()throws JposException{
ServiceLog_RetInt("getQuantityDecimalPlaces", m_QuantityDecimalPlaces);
return m_QuantityDecimalPlaces;
}


public int getQuantityLength()throws JposException{
ServiceLog_RetInt("getQuantityLength", m_QuantityLength);
return m_QuantityLength;
}

public boolean getRecEmpty()throws JposException{
int tRes = m_MidLevel.GetLowLevel().GetStatusT();
checkResultCode(tRes, LowLevelSpark.tr_StatusT, 111);
int PSTATUS = m_MidLevel.GetPSTATUS();
// Empty only when the high nibble is exactly 0xE: 0xE3 gives true and 0xC3 false.
m_RecEmpty = (PSTATUS & 0xF0) == 0xE0;
ServiceLog_RetBoolean("getRecEmpty", m_RecEmpty);
return m_RecEmpty;
}


public boolean getRecNearEnd()throws JposException{
int tRes = m_MidLevel.GetLowLevel().GetStatusT();
checkResultCode(tRes, LowLevelSpark.tr_StatusT, 111);
int PSTATUS = m_MidLevel.GetPSTATUS();
// Near end when bit 0x40 is set: 0x45 gives true, 0x85 false.
m_RecNearEnd = (PSTATUS & 0xF0 & 0x40) != 0;
ServiceLog_RetBoolean("getRecNearEnd", m_RecNearEnd);
return m_RecNearEnd;
}


public int getRemainingFiscalMemory()throws JposException{
ServiceLog_RetInt("getRemainingFiscalMemory", m_RemainingFiscalMemory);
return m_RemainingFiscalMemory;
}


public String getReservedWord()throws JposException{
ServiceLog_RetString("getReservedWord", m_ReservedWord);
return m_ReservedWord;
}

public int getSlipSelection()throws JposException{
ServiceLog_RetInt("getSlipSelection", m_SlipSelection);
return m_SlipSelection;
}

public boolean getSlpEmpty()throws JposException{
ServiceLog_RetBoolean("getSlpEmpty", m_SlpEmpty);
return m_SlpEmpty;
}


public boolean getSlpNearEnd()throws JposException{
ServiceLog_RetBoolean("getSlpNearEnd", m_SlpNearEnd);
return m_SlpNearEnd;
}


public void getTotalizer(int vatID, int optArgs, String[] data)throws JposException{
 throw new JposException(106);

}


public boolean getTrainingModeActive()throws JposException{
ServiceLog_RetBoolean("getTrainingModeActive", false);
return false;
}

public void getVatEntry(int vatID, int optArgs, int[] vatRate)throws JposException{
ServiceLog_Enter("getVatEntry");
m_ResultCode = m_MidLevel.GetS3Info();
checkResultCode(m_ResultCode, 0, 111);
// vatID counts from 1, so vatID 1 reads TaxRates[0]. The rate is multiplied by 100, so a stored 10
// is returned as 1000. No claim check, and vatID outside the table's range throws
// ArrayIndexOutOfBoundsException.
vatRate[0] = m_MidLevel.GetLowLevel().TaxRates[vatID - 1] * 100;
ServiceLog_Exit("getVatEntry");
}

public void printDuplicateReceipt()throws JposException{
 throw new JposException(106);
}

public void printFiscalDocumentLine(String documentLine)throws JposException{
 throw new JposException(106);
}

public void printFixedOutput(int documentType, int lineNumber, String data)throws JposException{
 throw new JposException(106);
}

public void printNormal(int station, String data)throws JposException{
    ServiceLog_Enter("printNormal");
clearResultCode();
    checkOpenClaimedEnabled();
    ServiceLog_Log(data);
    if(m_PrinterState != 9)
{throwJposException(114, 207, "printNormal");}
// Station 4 (FPTR_S_SLIP) is refused, station 1 (FPTR_S_JOURNAL) returns without printing, and any
// other station prints. Only non-fiscal state 9 is allowed.
if(station == 4)
{throwJposException(106, 0, "printNormal");}
else if(station == 1);
else
{
// split long lines into chunks of the printable line width

int startprevrowpos = 0;
int startnextrowpos = 0;
int index = 0;
int dindex = 0;
int nRemoved = 0;
int slen = data.length();
// Data that fits the driver's printable width goes out as one line.
int iPrintLineSize2 = m_MidLevel.GetPrintLineSize2();
if(slen <= iPrintLineSize2)
    {
    m_ResultCode = m_MidLevel.PrintLine(data, false);
checkResultCode(m_ResultCode, 0, 111);
}
else
{
boolean bEndOfPrinting = false;
boolean bRemoveSpaces = true;
if(bRemoveSpaces == true)
{
// collapse repeated spaces until the line fits
boolean bContinueRemove = true;
int sindex = 0;
dindex = 0;
String data2 = "";
for(sindex = 0; sindex < slen; sindex++)
    {
    // A space is dropped when it follows another space, until the removed count brings the length
    // down to the width; later spaces are then kept. With width 10, "AB   CD    EF" (13
    // characters) loses three spaces and becomes "AB CD   EF", which fits on one line.
    if(sindex == 0 || data.charAt(sindex) != ' ' || (data.charAt(sindex) == ' ' && data.charAt(sindex) != data.charAt(sindex - 1)) ||  bContinueRemove == false)
        {
        data2 += data.charAt(sindex);
        dindex++;
        }
    else
        {
        nRemoved++;
        if((slen - nRemoved) <= iPrintLineSize2)
            {
            bContinueRemove = false;
            }
        }
    }//next symbol
data = data2;
slen = data.length();
}// end if removespaces


if(slen <= iPrintLineSize2)
{
m_ResultCode = m_MidLevel.PrintLine(data, false);
checkResultCode(m_ResultCode, 0, 111);

}
else
{
startnextrowpos = 0;
startprevrowpos = 0;
index = 0;
do
    {// printing loop
// Scans at most one width from the row start and remembers the position after the last space. With
// width 10, "alpha beta gamma" prints "alpha ", "beta " and "gamma", keeping the trailing spaces.
for(index = startnextrowpos ; index - startprevrowpos < iPrintLineSize2; index++)
{
if(index >= slen)
    {// end of string
    break;
    }
if((data.charAt(index)) == ' '){startnextrowpos = index + 1;
}
}// next index
// No space within the width means a hard cut at the width, so a word longer than a line is split.
if(startnextrowpos == startprevrowpos)startnextrowpos = index;
String currow = data.substring(startprevrowpos, startnextrowpos);

m_ResultCode = m_MidLevel.PrintLine(currow, false);
checkResultCode(m_ResultCode, 0, 111);
startprevrowpos = startnextrowpos;
if(startnextrowpos >= slen)
    bEndOfPrinting = true;
}// end of printing loop
while(bEndOfPrinting == false);
}// end if slen > iPrintLineSize2 - end of printing
// Reached only for data longer than one line; clearing the block lets getPrinterState use printer
// status again.
m_bBlockPrinterStateDefinition = false;
}
}// end printing to journal/receipt
ServiceLog_Exit("printNormal");
}

public void printPeriodicTotalsReport(String date1, String date2)throws JposException{
 throw new JposException(106);
}


public void printPowerLossReport()throws JposException{
 throw new JposException(106);
}


public void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName)throws JposException{
ServiceLog_Enter("printRecItem");

clearResultCode();
    checkOpenClaimedEnabled();
// Integer division drops the remainder, so 2500099 becomes 25000.
price /= m_CurrenciesDivider;
unitPrice /= m_CurrenciesDivider;

    if(m_PrinterState != 2)throwJposException(114,207, "printRecItem - wrong state");
// handle fiscal receipt type
if(m_FiscalReceiptType == 0)m_FiscalReceiptType = 4;
// Only sales receipts take items; 0 is promoted to 4 first, so a receipt with no type set becomes
// a sales receipt.
if(m_FiscalReceiptType != 4)throwJposException(106, 0, "printRecItem - wrong fiscal receipt type: " + m_FiscalReceiptType);
m_FiscalReceiptType2 = FPTR_RT2_SALES;
// Quantity is in thousandths, so 0 becomes 1000, one unit.
if(quantity == 0)quantity = 1000;
// Without a unit price the whole price is sold as one unit; any quantity the caller gave is
// replaced with 1000.
if(unitPrice == 0){unitPrice = price; quantity = 1000;}
m_ResultCode = m_MidLevel.SaleItem((byte)vatInfo, quantity, unitPrice, m_Section, description);
checkResultCode(m_ResultCode, 0, 111);
m_bBlockPrinterStateDefinition = false;
// Kept in kopecks, the scale of adjustment amounts: quantity 2000 at unit price 150 stores 300.
// printRecItemAdjustment bounds discounts by this value and adds each adjustment to it.
m_LastItemTotal = quantity * unitPrice / 1000;
m_PrinterState = 2;
m_ResultCode = 0;
ServiceLog_Exit("printRecItem");

}

public void printRecItemAdjustment(int adjustmentType, String description, long amount, int vatInfo)throws JposException{
    ServiceLog_Enter("printRecItemAdjustment");

    clearResultCode();
    checkOpenClaimedEnabled();
if(m_PrinterState != 2 )throwJposException(114,207, "printRecItem - wrong state");
if(m_FiscalReceiptType != 4)throwJposException(106, 0, "printRecItemAdjustment - wrong fiscal receipt type: " + m_FiscalReceiptType);
if(adjustmentType != 1  && adjustmentType != 2)throwJposException(106, 0, "printRecItemAdjustment - wrong adjustment type: " + adjustmentType);

// Rounds to the nearest unit instead of truncating: 12345 becomes 123 and 12350 becomes 124.
amount = Math.round((double)amount / m_CurrenciesDivider);
if(m_bExtendedMode == true && m_FiscalReceiptType2 == FPTR_RT2_REFUND && m_bAdjustmentsInRefundReceipts == true)
{
}
else
{
if(m_FiscalReceiptType2 == FPTR_RT2_REFUND)throwJposException(106, 0, "Adjustments in refund receipts are not supported.");
m_FiscalReceiptType2 = FPTR_RT2_SALES;
// Type 1 is FPTR_AT_AMOUNT_DISCOUNT and type 2 FPTR_AT_AMOUNT_SURCHARGE. A discount may not exceed
// the last item total; a discount of 400 on a 300 item gives 114/214.
if(amount > m_LastItemTotal && adjustmentType == 1)throwJposException(114, 214, "bad adjustment amount");
if(description.length() == 0)
{
throwJposException(114, 215, "bad adjustment description");}
// Discounts reach the printer as negative corrections. The running total follows, so a 300 item
// with a 50 discount leaves 250, and a second discount of 260 is refused.
if(adjustmentType == 1)amount = - amount;
m_ResultCode = m_MidLevel.AbsoluteCorrectionText(amount, description);
checkResultCode(m_ResultCode, 0, 111);
m_bBlockPrinterStateDefinition = false;
m_LastItemTotal += amount;
}// if extended mode and adjustments in refund receipts
ServiceLog_Exit("printRecItemAdjustment");
}

/**
 * Messages are only buffered here; endFiscalReceipt prints them as zero-price items after the last
 * item. There is no printer state check, and an empty message is kept as one space.
 */
public void printRecMessage(String message)throws JposException{
    if(m_bExtendedMode == false)throwJposException(106, 0, "PrintRecMessage not supported");
    ServiceLog_Enter("printRecMessage");

    clearResultCode();
    checkOpenClaimedEnabled();
m_bBlockPrinterStateDefinition = false;
if(message.length() > 0 )
    {
    m_MessageStrings.add(message);
    }
        else
    {
            m_MessageStrings.add(" ");
        }
    m_PRMLinesPrinted.add(false);
int last = m_MessageStrings.size() - 1;
System.out.println(m_MessageStrings.elementAt(last));
ServiceLog_Exit("printRecMessage");
}

public void printRecNotPaid(String description, long amount)throws JposException{
    throwJposException(106,  0, "Not supported");
}

public void printRecRefund(String description, long amount, int vatInfo)throws JposException{
ServiceLog_Enter("printRecRefund");

    clearResultCode();
    checkOpenClaimedEnabled();
// Rounded like adjustments: 10050 becomes 101.
amount = Math.round((double)amount / m_CurrenciesDivider);
if(m_PrinterState != 2)throwJposException(114,207, "printRecRefund - wrong state");
// handle fiscal receipt type
if(m_FiscalReceiptType == 0)m_FiscalReceiptType = 4;
// A refund is refused once the receipt is a sales receipt; the first refund fixes the direction as
// REFUND.
if(m_FiscalReceiptType2 == FPTR_RT2_SALES)throwJposException(106, 0, "printRecRefund in sales receipt");
m_FiscalReceiptType2 = FPTR_RT2_REFUND;
// todo what to with vatinfo
if( m_bAdjustmentsInRefundReceipts == false || m_bExtendedMode == false)
{
// One refund line at quantity 1000 and the full amount, in the configured section.
m_ResultCode = m_MidLevel.ReturnItem(1000, amount, m_Section, description);

checkResultCode(m_ResultCode, 0, 111);
m_bBlockPrinterStateDefinition = false;
}


ServiceLog_Exit("printRecRefund");

}


public void printRecSubtotal(long amount)throws JposException{
    // print just fiscal subtotal
    ServiceLog_Enter("printRecSubtotal");

    clearResultCode();
    checkOpenClaimedEnabled();
    if(m_PrinterState != 2)throwJposException(114,207, "printRecSubtotal - wrong state");
if(m_FiscalReceiptType != 4)throwJposException(106, 0, "printRecSubtotal - wrong fiscal receipt type: " + m_FiscalReceiptType);

if(m_FiscalReceiptType2 == FPTR_RT2_REFUND)throwJposException(106, 0, "printRecSubtotal in refund receipt");
if(m_bExtendedMode == false)m_FiscalReceiptType2 = FPTR_RT2_SALES;
// Non-extended mode prints the subtotal and makes the receipt a sales receipt. In extended mode it
// prints only once the receipt is already a sales receipt, so a subtotal before any item sends
// nothing.
if(m_bExtendedMode == false) m_ResultCode = m_MidLevel.PrintSubtotal();
else if(m_FiscalReceiptType2 == FPTR_RT2_SALES) m_ResultCode = m_MidLevel.PrintSubtotal();
else m_ResultCode = 0;
checkResultCode(m_ResultCode, 0, 111);

ServiceLog_Exit("printRecSubtotal");

}

public void printRecSubtotalAdjustment(int adjustmentType, String description, long amount)throws JposException{
    ServiceLog_Enter("printRecSubtotalAdjustment");

    clearResultCode();
    checkOpenClaimedEnabled();
if(m_PrinterState != 2)throwJposException(114,207, "printRecSubtotal - wrong state");

if(m_FiscalReceiptType != 4)throwJposException(106, 0, "printRecSubtotal - wrong fiscal receipt type: " + m_FiscalReceiptType);

if(m_FiscalReceiptType2 == FPTR_RT2_REFUND && m_bAdjustmentsInRefundReceipts == true && m_bExtendedMode == true)
{
}
else
{
m_FiscalReceiptType2 = FPTR_RT2_SALES;

    // Types 1 to 4 are FPTR_AT amount discount, amount surcharge, percentage discount and
    // percentage surcharge; anything else is refused with 106.
    if(adjustmentType != 1 &&
adjustmentType != 2 &&
adjustmentType != 3 &&
adjustmentType != 4
)
throwJposException(106, 0, "");


    // Discounts are negated before scaling, so the rounding below applies to negative values.
    if(adjustmentType == 1 ||
adjustmentType == 3
)
amount = - amount;

if(m_bExtendedMode == true){}

// Percent types pass amount * 100, so 500 becomes -50000 for a discount. Amount types divide by
// 100 and round, so a discount of 15050 becomes Math.round(-150.5) = -150.
if(adjustmentType == 3 ||
adjustmentType == 4
)

m_ResultCode = m_MidLevel.PercentCorrection(amount * 100);
else
{
m_ResultCode = m_MidLevel.AbsoluteCorrection(Math.round((double)amount / m_CurrenciesDivider));
}
checkResultCode(m_ResultCode, 0, 111);
}
ServiceLog_Exit("printRecSubtotalAdjustment");
}

public void printRecTotal(long total, long payment, String description)throws JposException{
boolean bAllowChange;
int id = 0;
int iCounter = 0; 
    ServiceLog_Enter("printRecTotal");
clearResultCode();
checkOpenClaimedEnabled();

// Truncating division: 123456 becomes 1234.
payment /= m_CurrenciesDivider;

if(m_bExtendedMode == false)
{
if(m_PrinterState != 2 && m_PrinterState != 3)throwJposException(114,207, "printRecTotal printerstate: " + m_PrinterState);
}
else
{
if(m_PrinterState != 2 && m_PrinterState != 3 && m_PrinterState != 4)throwJposException(114,207, "printRecTotal printerstate: " + m_PrinterState);
}


// For cash-in and cash-out receipts nothing is sent; the state moves straight to 4 and
// endFiscalReceipt sends the total.
if(m_FiscalReceiptType != 4)
{
// special handling
m_ResultCode = 0;
    m_PrinterState = 4;

ServiceLog_Exit("printRecTotal FiscalReceiptType = " + m_FiscalReceiptType);
return;
}
if(m_bExtendedMode == true)
    {
    // Eight stored tenders fill every slot; the ninth is refused with 111/35.
    if(m_iPaymentsCount >= 8)
        {
        throwJposException(111, 35, "printRecTotal too many payments");
        }
    }

// payment type mapping
id = Integer.valueOf(description);
// The description must be a decimal tender id from 1 to 40; non-numeric text throws
// NumberFormatException from Integer.valueOf.
if(id < 1 || id > 40)
    {
    throwJposException(114,215, description);
}

id = PaymentMeansMap[id];


if(m_bExtendedMode == false)
{
if(m_FiscalReceiptType2 == FPTR_RT2_SALES)
    {
// Change is never allowed for type 7. Otherwise it follows bit id-1 of flag 9: mapped type 1 reads
// bit 0 and type 8 reads bit 7.
if(id == 7)bAllowChange = false;
else bAllowChange = IsBitSetInFlag((byte)(id - 1), (byte)9);

// With change allowed the given amount is paid; otherwise PayAuto pays with no amount given.
if(bAllowChange)m_ResultCode = m_MidLevel.Pay((byte)id, payment);
else m_ResultCode = m_MidLevel.PayAuto((byte)id);
    m_bBlockPrinterStateDefinition = false;

checkResultCode(m_ResultCode, 0, 111);
m_lReceiptPayments += payment;

// delay
try{Thread.sleep(SPARK_AFTER_TENDER_INTERVAL);}catch(Exception e){m_Logger.log(Level.SEVERE, e.getMessage());}
// check receipt open -> payment mode or closing mode
if(IsFiscalReceiptOpen() == true)m_PrinterState = 3;
else m_PrinterState = 4;
}
else
{
m_ResultCode = m_MidLevel.ReturnPay((byte)id, payment);
    m_bBlockPrinterStateDefinition = false;
checkResultCode(m_ResultCode, 0, 111);
m_lReceiptPayments += payment;
if(IsNonFiscalReceiptOpen() == true)m_PrinterState = 3;
else m_PrinterState = 4;
}
}// end of non-extended mode
else
{
// Extended mode records the tender instead of paying. The printer-state block is cleared except
// when adjustments in refund receipts are enabled.
if(m_bExtendedMode == true && m_bAdjustmentsInRefundReceipts == true )
    {
    }
    else
    {
        m_bBlockPrinterStateDefinition = false;
    }

// store payment info
if(id == 7)bAllowChange = false;
else bAllowChange = IsBitSetInFlag((byte)(id - 1), (byte)9);


iCounter = m_iPaymentsCount;
m_PayRecords[iCounter].m_bProcessed = false;
m_PayRecords[iCounter].m_btType = (byte)id;
m_PayRecords[iCounter].m_lAmount = payment;
m_PayRecords[iCounter].m_bAuto = !bAllowChange;

m_iPaymentsCount ++;

m_lReceiptPayments += payment;
// The state follows the recorded sum against the total: a total of 10000000 becomes 100000,
// payments of 60000 then 40000 give state 3 and then 4.
if(m_lReceiptPayments < total / m_CurrenciesDivider)
{m_PrinterState = 3;}
else m_PrinterState = 4;



}// end of extended mode
ServiceLog_Exit("printRecTotal");

}

/**
 * Sends GetStatus each time.
 */
private boolean IsFiscalReceiptOpen()throws JposException
{
boolean bRes = false;
int iRes = m_MidLevel.GetLowLevel().GetStatus();
checkResultCode(iRes, LowLevelSpark.tr_Status, 111);
byte bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)1);
boolean bInFiscalMode;
// Status byte 1 with both 0x60 bits set means fiscal mode, where bit 0x01 marks an open receipt;
// otherwise bit 0x02 does. So 0x61 and 0x02 are open, while 0x60 and 0x40 are closed.
if(( (bt & 0xFF) & 0x60) == 0x60)bInFiscalMode = true;
else  bInFiscalMode = false;

if(bInFiscalMode)
{
if(( (bt & 0xFF) & 0x01) == 0x01)bRes = true;
}
else
{
if(( (bt & 0xFF) & 0x02) == 0x02)bRes = true;
}
return bRes;
}


private boolean IsFiscalReceiptOpenCached()throws JposException
{
boolean bRes = false;
// Same test as IsFiscalReceiptOpen, but status is fetched only if a command went out since the
// last read; otherwise the stored byte is used.
if(m_MidLevel.GetLowLevel().GetCommandSent_Status() == true)
{
int iRes = m_MidLevel.GetLowLevel().GetStatus();
checkResultCode(iRes, LowLevelSpark.tr_Status, 111);
}

byte bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)1);
boolean bInFiscalMode;
if(( (bt & 0xFF) & 0x60) == 0x60)bInFiscalMode = true;
else  bInFiscalMode = false;

if(bInFiscalMode)
{
if(( (bt & 0xFF) & 0x01) == 0x01)bRes = true;
}
else
{
if(( (bt & 0xFF) & 0x02) == 0x02)bRes = true;
}
return bRes;
}


/**
 * Tests only bit 0x02 of status byte 1, whatever the mode bits say.
 */
private boolean IsNonFiscalReceiptOpen()throws JposException
{
boolean bRes = false;
int iRes = m_MidLevel.GetLowLevel().GetStatus();
checkResultCode(iRes, LowLevelSpark.tr_Status, 111);
byte bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)1);
if(( (bt & 0xFF) & 0x02) == 0x02)bRes = true;
return bRes;
}

private boolean IsNonFiscalReceiptOpenCached()throws JposException
{
boolean bRes = false;
if(m_MidLevel.GetLowLevel().GetCommandSent_Status() == true)
{
int iRes = m_MidLevel.GetLowLevel().GetStatus();
checkResultCode(iRes, LowLevelSpark.tr_Status, 111);
}

byte bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)1);
if(( (bt & 0xFF) & 0x02) == 0x02)bRes = true;


return bRes;
}


private boolean IsBitSetInFlag(byte NumBit, byte NumFlag)throws JposException
{
boolean bRes = false;
m_ResultCode = m_MidLevel.GetS3Info();
checkResultCode(m_ResultCode, 0, 111);
byte btFlag = m_MidLevel.GetS3Flag(NumFlag);
int i = btFlag & 0xFF;
// S3 info is refreshed first, then one bit is tested: flag 0x21 has bits 0 and 5 set and no
// others.
if( ( i & bits[NumBit]) == bits[NumBit])bRes = true;
return bRes;
}

public void printRecVoid(String description)throws JposException{
    // void receipt
    ServiceLog_Enter("printRecVoid");
    clearResultCode();
    checkOpenClaimedEnabled();
    if(m_PrinterState != 2)throwJposException(114,207, "printRecVoid - wrong state");

// The printer order is reset and the state goes straight to ending, so endFiscalReceipt must still
// be called. The voided flag makes it skip the buffered messages.
m_ResultCode = m_MidLevel.ResetOrder();
checkResultCode(m_ResultCode, 0, 111);
m_bBlockPrinterStateDefinition = false;
m_bReceiptVoided = true;
    m_PrinterState = 4;
    ServiceLog_Exit("printRecVoid");
}

public void printRecVoidItem(String description, long amount, int quantity, int adjustmentType, long adjustment, int vatInfo)throws JposException{
    ServiceLog_Enter("printRecVoidItem");

    clearResultCode();
    checkOpenClaimedEnabled();
if(m_PrinterState != 2 )throwJposException(114,207, "printRecVoidItem - wrong state");

if(m_FiscalReceiptType != 4)throwJposException(106, 0, "printRecVoidItem - wrong fiscal receipt type: " + m_FiscalReceiptType);
if(m_FiscalReceiptType2 != FPTR_RT2_SALES)throwJposException(106, 0, "printRecVoidItem in non-sales receipt");
amount /= m_CurrenciesDivider;



// The voided item is sold again with a negated amount at the same quantity and VAT group.
if(quantity == 0)quantity = 1000;
// todo what to with vatinfo
m_ResultCode = m_MidLevel.SaleItem((byte)vatInfo, quantity, - amount, m_Section, description);

checkResultCode(m_ResultCode, 0, 111);
m_bBlockPrinterStateDefinition = false;

// After a void the last item total is 0, so any discount larger than 0 is refused until the next
// item.
m_LastItemTotal = 0;



ServiceLog_Exit("printRecVoidItem");

}


public void printReport(int reportType, String startNum, String endNum)throws JposException{

throw new JposException(106);

}


public void printXReport()throws JposException{
    ServiceLog_Enter("printXReport");
    clearResultCode();
    checkOpenClaimedEnabled();
   // Reports run only from monitor state; the clerk is sent first if this instance has not sent
   // one yet.
   if(m_PrinterState != 1)throwJposException(114,207, "printXReport - wrong state: " + m_PrinterState);
if(!m_bCashierSet)
    {
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    }

m_ResultCode = m_MidLevel.X1Report();
checkResultCode(m_ResultCode, 0, 111);

m_bBlockPrinterStateDefinition = false;
ServiceLog_Exit("printXReport");
}

public void printZReport()throws JposException{
    ServiceLog_Enter("printZReport");

    clearResultCode();
    checkOpenClaimedEnabled();

if(m_PrinterState != 1)throwJposException(114,207, "printZReport - wrong state: " + m_PrinterState);

// The day state is refreshed from the printer before the check, so the cached flag is not trusted
// here.
getDayOpened();
if(m_DayOpened == false)throwJposException(114,207, "printZReport -  m_DayOpened = false" );

m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);
// "00" in S1 bytes 2 and 3 means the clerk has to be set
byte[] S1Data = m_MidLevel.GetLowLevel().GetS1Data();
if(S1Data[2] == '0' && S1Data[3] == '0')
   {
        // need to set clerk
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);

    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
    }


// After the Z report the day counts as closed, which allows the settings refused while it was
// open.
m_ResultCode = m_MidLevel.Z1Report();
checkResultCode(m_ResultCode, 0, 111);

m_bBlockPrinterStateDefinition = false;
m_DayOpened = false;
ServiceLog_Exit("printZReport");
}

public void resetPrinter()throws JposException{
    ServiceLog_Enter("resetPrinter");

    clearResultCode();
    checkOpenClaimedEnabled();

// The printer is reset with the stored password and the service goes back to monitor state.
// Buffered messages and tenders are left for the next beginFiscalReceipt to clear.
m_ResultCode = m_MidLevel.ResetFP(m_Password);
checkResultCode(m_ResultCode, 0, 111);

m_PrinterState = 1;
ServiceLog_Exit("resetPrinter");
}

public void setAsyncMode(boolean asyncMode)throws JposException{
throwJposException(106, 0, "illegal change AsyncMode");
}

public void setCheckTotal(boolean checkTotal)throws JposException{
throwJposException(106, 0, "illegal change CheckTotal");
}

public void setDate(String date)throws JposException{
    // format of date string is DDMMYYYYHHMM
    ServiceLog_Enter("setDate");

    clearResultCode();
    checkOpenClaimedEnabled();
// Uses the cached day flag, not a fresh printer query.
if (m_DayOpened == true)throwJposException(106, 0, "Day opened in setDate");
String n = "";
int dd = 0;
int mm = 0;
int yy = 0;
// The string must hold at least 12 digits; shorter text throws StringIndexOutOfBoundsException and
// non-digits throw NumberFormatException. yy % 100 sends only the last two year digits.
n = date.substring(0, 2);
dd = Integer.valueOf(n);
n = date.substring(2, 4);
mm = Integer.valueOf(n);
n = date.substring(4, 8);
yy = Integer.valueOf(n);
// The date is written before the time, so a failure in the time part leaves the new date on the
// printer.
m_ResultCode = m_MidLevel.ProgramDate((byte)dd,(byte)mm,(byte)(yy % 100));
checkResultCode(m_ResultCode, 0, 111);
int hh = 0;
n = date.substring(8, 10);
hh = Integer.valueOf(n);
n = date.substring(10, 12);
// mm is reused for the minutes.
mm = Integer.valueOf(n);
// seconds are always written as zero
m_ResultCode = m_MidLevel.ProgramTime((byte)hh, (byte)mm, (byte)0);
checkResultCode(m_ResultCode, 0, 111);
ServiceLog_Exit("setDate");
}

public void setDuplicateReceipt(boolean duplicateReceipt)throws JposException{
throwJposException(106, 0, "illegal change DulicateReceipt");

}

public void setFlagWhenIdle(boolean flagWhenIdle)throws JposException{
throwJposException(106, 0, "illegal change FlagWhenIdle");

}


public void setHeaderLine(int lineNumber, String text, boolean doubleWidth)throws JposException{
    ServiceLog_Enter("setHeaderLine");

    clearResultCode();
    checkOpenClaimedEnabled();
if(m_DayOpened == true || lineNumber < 1 || lineNumber > 8)throwJposException(106, 0, "illegal parameters in setHeaderLine");

if(doubleWidth)
{
String text2 = "";
int slen = text.length();
int i = 0;
for( i = 0; i < slen; i ++)
    {
    // In double width each character is preceded by the marker (char)0x0459, so "AB" is sent as
    // four characters.
    text2 += (char)0x0459;
    text2 += text.charAt(i);}

m_ResultCode = m_MidLevel.ProgramHeaderLine((byte)lineNumber, text2);
}
else m_ResultCode = m_MidLevel.ProgramHeaderLine((byte)lineNumber, text);
checkResultCode(m_ResultCode, 0, 111);
ServiceLog_Exit("setHeaderLine");
}

public void setPOSID(String POSID, String cashierID)throws JposException{
    ServiceLog_Enter("setPOSID");

    clearResultCode();
    checkOpenClaimedEnabled();
if(m_DayOpened == true)throwJposException(106, 0, "DayOpened in SetPosId");

// POSID must parse as an integer in 1..99; text that is not a number throws NumberFormatException.
// POSID and cashierID become m_POSID and m_CashierName for every later session open and clerk set.
int iPosId = Integer.parseInt(POSID);

if(iPosId < 1 || iPosId > 99)
    {
    throwJposException(106, 13, "bad pos id");
    }

// The printer is programmed before the fields change, so a failure keeps the old POS id and
// cashier.
m_ResultCode = m_MidLevel.ProgramPosId((byte)iPosId);
checkResultCode(m_ResultCode, 0, 111);
m_POSID = (byte)iPosId;

m_CashierName = cashierID;
m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
checkResultCode(m_ResultCode, 0, 111);
m_bCashierSet = true;
ServiceLog_Exit("setPOSID");
}


public void setPowerNotify(int powerNotify)throws JposException{
throwJposException(106, 0, "illegal change PowerNotify");

}


public void setSlipSelection(int slipSelection)throws JposException{
throwJposException(106, 0, "illegal change SlipSelection");
}

public void setStoreFiscalID(String ID)throws JposException{
throwJposException(106, 0, "Not supported");
}


public void setTrailerLine(int lineNumber, String text, boolean doubleWidth)throws JposException{
throwJposException(106, 0, "Not supported");
}

private void ResetBitInFlag(byte NumBit,  byte NumFlag)throws JposException
{
int ires = 0;
ires = m_MidLevel.GetS3Info();
checkResultCode(ires, 0, 111);
int Flag = m_MidLevel.GetS3Flag(NumFlag) & 0xFF ;
// Read-modify-write of one S3 flag: clearing bit 0 of 0x25 writes 0x24.
Flag &= ~bits[NumBit];
ires = m_MidLevel.ProgramFlag(NumFlag,(byte)Flag);
checkResultCode(ires, 0, 111);
}

private void SetBitInFlag(byte NumBit,  byte NumFlag)throws JposException
{
int ires = 0;
ires = m_MidLevel.GetS3Info();
checkResultCode(ires, 0, 111);
int Flag = m_MidLevel.GetS3Flag(NumFlag) & 0xFF;
// Setting bit 5 of 0x04 writes 0x24. Both helpers refresh S3 info first, so they write back the
// printer's current value with one bit changed.
Flag |=  bits[NumBit];
ires = m_MidLevel.ProgramFlag(NumFlag,(byte)Flag);
checkResultCode(ires, 0, 111);
}


public void setVatTable()throws JposException{
    ServiceLog_Enter("setVatTable");

    clearResultCode();
    checkOpenClaimedEnabled();

if(m_DayOpened == true)throwJposException(106, 0, "setVatTable");

// Bit 0 of flag 13, read as bWasProtected, and bit 5 of flag 7 are cleared before the rates are
// written.
boolean bWasProtected = IsBitSetInFlag((byte)0, (byte)13);

if(bWasProtected == true)
    {// reset bit
    ResetBitInFlag((byte)0, (byte)13);
    }
boolean bTaxChainsUsed = IsBitSetInFlag((byte)5, (byte)7);
if(bTaxChainsUsed == true)
    {// reset bit
    ResetBitInFlag((byte)5, (byte)7);
    }


System.out.println(m_VATTable[0]) ;
System.out.println(m_VATTable[1]) ;
System.out.println(m_VATTable[2]) ;
System.out.println(m_VATTable[3]) ;


// Each rate is cast to byte, so a stored value above 127 wraps: 200 becomes -56.
m_ResultCode = m_MidLevel.SetTaxRates((byte)m_VATTable[0], (byte)m_VATTable[1], (byte)m_VATTable[2], (byte)m_VATTable[3]);
checkResultCode(m_ResultCode, 0, 111);

// Bit 0 of flag 13 is set after writing, whether or not it was set before.
SetBitInFlag((byte)0, (byte)13);

ServiceLog_Exit("setVatTable");
}

public void setVatValue(int vatID, String vatValue)throws JposException{
    ServiceLog_Enter("setVatValue");

    clearResultCode();
    checkOpenClaimedEnabled();
if(m_DayOpened == true)throwJposException(106, 0, "setVatValue");

ServiceLog_Log("setVatValue: vatID = " + vatID + "vatValue = " + vatValue);
// The text must be a decimal integer. Dividing by 100 truncates, so "1850" is stored as 18.
long lVatValue = Long.valueOf(vatValue).longValue();
lVatValue /= 100;
// vatID counts from 1 to 4; other values throw ArrayIndexOutOfBoundsException.
m_VATTable[vatID - 1] = lVatValue;
ServiceLog_Exit("setVatValue");
}

public void verifyItem(String itemName, int vatID)throws JposException{


throwJposException(106, 0, "Not supported");
}


public void checkHealth(int level)throws JposException{

  if(level == 1)
  {
  // Level 1 (JPOS_CH_INTERNAL) runs the printer self test, and its result is checked at the end
  // with 106. Level 2 (JPOS_CH_EXTERNAL) first opens the session and clerk the way
  // beginFiscalReceipt does, then prints the full test. Other levels are refused. No claim check.
  m_ResultCode = m_MidLevel.KKMTest();
  }
  else if(level == 2)
  {
  if (m_DayOpened == false)
     {
    int tRes = m_MidLevel.GetLowLevel().GetStatus2();
   if(tRes != LowLevelSpark.tr_Status2)throwJposException(111, tRes, "GetStatus2");
    byte bt = m_MidLevel.GetLowLevel().GetStatusByte((byte)3);
    if(( bt & 0x01) != 0x01) // not opened session in S3 status
       {
       m_ResultCode = m_MidLevel.SendPassword(m_Password);
       checkResultCode(m_ResultCode, 0, 111);
  m_ResultCode = m_MidLevel.SafeOpenFP(m_POSID, (byte)0x01, m_CashierName);
  checkResultCode(m_ResultCode, 0, 111);
  m_DayOpened = true;
  m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
  checkResultCode(m_ResultCode, 0, 111);
  m_bCashierSet = true;
       }
  if(!m_bCashierSet)
       {
    m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
    checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true; 
        m_ResultCode = m_MidLevel.ProgramPosId(m_POSID);
        checkResultCode(m_ResultCode, 0, 111);
        }
   }
  else
   {
   if(!m_bCashierSet)
        {
        m_ResultCode = m_MidLevel.ProgramPosId(m_POSID);
        checkResultCode(m_ResultCode, 0, 111);
   m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
   checkResultCode(m_ResultCode, 0, 111);
    m_bCashierSet = true;
        }
   }
  m_ResultCode = m_MidLevel.FullTestPrint();
checkResultCode(m_ResultCode, 0, 111);

  }//  not 1st check
else 
    {throwJposException(106, 0, "");}
// For level 2 the test print result has already passed, so this check only affects level 1.
checkResultCode(m_ResultCode, 0, 106);

}


// Claim the service object for exclusive use
//
public void claim(int timeout) throws JposException {
   int iRes = 0;
    ServiceLog_Enter("claim");
      try {
    // open closed the port, so claim opens it again and keeps it open until release.
    m_ResultCode = m_MidLevel.InitFP2(m_sPortName, m_Password);
if(m_ResultCode == 0)
    {
    m_Claimed = true;
    m_ResultCode = m_MidLevel.GetS3Info();
    // Probe: flag 5 is rewritten with its own value, and the printer's answer tells whether the
    // day is open.
    checkResultCode(m_ResultCode, 0, 106);

    byte btFlag5 = m_MidLevel.GetS3Flag((byte)5);
    System.out.println("flag5 =  " + btFlag5);
    iRes = m_MidLevel.ProgramFlag((byte)5, btFlag5);
    // Same flag 5 probe as getDayOpened, with the open-day answers spelled out: Error_BadCommand
    // with extended 0x3F, or Error_Z1RptRequired. ClearError2 then clears the refused write on the
    // printer.
    if(iRes == MidLevelSpark.Error_BadCommand &&  m_MidLevel.GetExtendedErrorCode() == 0x003F || iRes == MidLevelSpark.Error_Z1RptRequired)
        {
        // day opened.
        m_DayOpened = true;
        m_MidLevel.ClearError2();
System.out.println("Z1RptRequired dayopened = true");
        }
    else if(iRes == 0)
        {
        m_DayOpened = false;
System.out.println("dayopened = false");
        }
    else
        {
System.out.println("ires = " + iRes + " " +  m_MidLevel.GetExtendedErrorCode() + "  " + btFlag5);
checkResultCode(iRes, 0, 106);
        }

    // Claimed with a known day state. The Error_Z1RptRequired branch below claims without the
    // probe and without setState.
    setState(2);
    }
else if(m_ResultCode == MidLevelSpark.Error_Z1RptRequired)
    {
m_Claimed = true;
System.out.println("session time exceeded");
m_DayOpened = true;
    }
else checkResultCode(m_ResultCode, 0, 106);
ServiceLog_Exit("claim");
      } 
      catch (Exception e) {
        m_Logger.log(Level.SEVERE, e.getMessage());
        // This catch also receives the JposExceptions thrown above, so every failure leaves as 106
        // with m_ResultCode as its extended code, unclaimed and with the port closed.
        m_Claimed = false;
        m_MidLevel.GetLowLevel().CloseSerial();
        throw new JposException(106, m_ResultCode, "exception in service claim", e);
      }
}

/**
 * release runs only for a claimed device; an open but unclaimed device keeps its state value.
 */
public void close()throws JposException{
    ServiceLog_Enter("close");
    if(m_Claimed)
     {
    release();
    setState(1);
m_ResultCode = 0;
m_ResultCodeExtended = 0;
    }

ServiceLog_Exit("close");
}

/**
 * Changes bit 5 of flag 7, clearing bit 0 of flag 13 around the write when it was set. Exceptions
 * are logged instead of thrown, and m_ResultCode is returned. After a failed check it holds the
 * printer code, which directIO checks again.
 */
private int SetUseTaxChainsMode(boolean bModeOn)
{
try
{
boolean bWasProtected = IsBitSetInFlag((byte)0, (byte)13);
if(bWasProtected == true)
    {// reset bit
    ResetBitInFlag((byte)0, (byte)13);
    }
if(bModeOn)SetBitInFlag((byte)5, (byte)7);
else ResetBitInFlag((byte)5, (byte)7);
if(bWasProtected == true)SetBitInFlag((byte)0, (byte)13);
}
catch(Exception e)
{
m_Logger.log(Level.SEVERE, e.getMessage());
}
return m_ResultCode;
}


/**
 * Unknown commands are only logged. Every command but the four result-code reads starts with
 * clearResultCode, which zeroes m_ResultCode and m_ResultCodeExtended but not the JavaPOS pair;
 * the reads report the codes the last call left. Claim and enable are not checked.
 */
public void directIO(int command, int[] data, Object object)throws JposException{
    ServiceLog_Enter("directIO");
    ServiceLog_Log("command = " + String.valueOf(command));

    if(command < FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODE || command > FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODEEXTENDED)clearResultCode();
    int tRes = 0;
    String sLog = "";
    String sTemp = "";
    switch (command)
        {
// Raw pass-through. With the open check on, a closed session is opened first, and the clerk is
// sent if bit 0x20 of status byte 3 is clear. The object's toString text is then executed as a
// device transaction.
case -1:
if(m_bCheckOpenForDirectIO == true)
    {
    tRes = m_MidLevel.GetLowLevel().GetStatus2();
checkResultCode(tRes, LowLevelSpark.tr_Status2, 111);  
byte btStatusByte = m_MidLevel.GetLowLevel().GetStatusByte((byte)3);
if(( btStatusByte & 0x01 ) == 0x00)
    {m_ResultCode = m_MidLevel.SendPassword(m_Password);
    checkResultCode(m_ResultCode, 0, 111);
    m_ResultCode = m_MidLevel.SafeOpenFP(m_POSID, (byte)0x01, m_CashierName);

    checkResultCode(m_ResultCode, 0, 111);
    m_DayOpened = true;

    tRes = m_MidLevel.GetLowLevel().GetStatus2();
    checkResultCode(tRes, LowLevelSpark.tr_Status2, 111);   
    btStatusByte = m_MidLevel.GetLowLevel().GetStatusByte((byte)3);
    if(( btStatusByte & 0x20 ) != 0x20)
        {m_ResultCode = m_MidLevel.SetClerk((byte)1, m_CashierName);
checkResultCode(m_ResultCode, 0, 111);
m_bCashierSet = true;
}
    }
    }
sTemp = object.toString();

ServiceLog_Log("device command = " + object.toString());
     m_ResultCode = m_MidLevel.GetLowLevel().ExecTransaction(sTemp, 0x6E);
checkResultCode(m_ResultCode, 0, 111);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_STATUS:
  tRes = m_MidLevel.GetLowLevel().GetStatus();
checkResultCode(tRes, LowLevelSpark.tr_Status, 111);


tRes = m_MidLevel.GetLowLevel().GetStatus2();
checkResultCode(tRes, LowLevelSpark.tr_Status2, 111);    

// The object must be a byte array of at least three elements; it receives status bytes 1, 2 and 3.
byte[] bytearr = (byte[])object;
bytearr[0] = m_MidLevel.GetLowLevel().GetStatusByte((byte)1);
bytearr[1] = m_MidLevel.GetLowLevel().GetStatusByte((byte)2);
bytearr[2] = m_MidLevel.GetLowLevel().GetStatusByte((byte)3);
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_STATUS %02X %02X %02X", bytearr[0], bytearr[1], bytearr[2]);
m_Logger.log(Level.FINE, sLog);
break;

case FPTRDIRECTIO_CMD_DRIVER_GET_DOCITEMSCOUNT:
{
int iCount = 0;
// Items used since beginFiscalReceipt: 120 free at begin and 113 now gives 7. Before any receipt
// the snapshot is -1, so the result is negative.
iCount = m_iFreeDocItemsStartDocument - m_MidLevel.getNumFreeDocItems();
data[0] = iCount;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_DOCITEMSCOUNT %d", data[0]);
m_Logger.log(Level.FINE, sLog);
}
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCITEMS:
    data[0] = m_MidLevel.getNumFreeDocItems();
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCITEMS %d", data[0]);
m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_USETAXCHAIN:
    {
    boolean bRes = IsBitSetInFlag((byte)5, (byte)7);
if(bRes)data[0] = 1;
else data[0] = 0;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_USETAXCHAIN %d", data[0]);
m_Logger.log(Level.FINE, sLog);
    break;
    }
case FPTRDIRECTIO_CMD_DRIVER_SET_USETAXCHAIN:
if(data[0] == 0)m_ResultCode = SetUseTaxChainsMode(false);
else m_ResultCode = SetUseTaxChainsMode(true);
checkResultCode(m_ResultCode, 0, 111);
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_SET_USETAXCHAIN %d", data[0]);
m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_FLAG:
    {
    m_ResultCode = m_MidLevel.GetS3Info();
    checkResultCode(m_ResultCode, 0, 111);

    byte btNumFlag = (byte)data[0];
    // data[0] carries the flag number in and the value out. The byte is sign-extended, so a flag
    // of 0x80 comes back as -128.
    data[0] = m_MidLevel.GetS3Flag((byte)data[0]);
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_FLAG %d %02X",btNumFlag,  data[0]);
m_Logger.log(Level.FINE, sLog);
    }
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_NUM_DOCS:
    m_ResultCode = m_MidLevel.GetS1Info();
    checkResultCode(m_ResultCode, 0, 111);

sTemp = m_MidLevel.GetLowLevel().GetTotalDocumentsNumberString();
data[0] = Integer.parseInt(sTemp);

sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_NUM_DOCS %d", data[0]);
m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCMEMORY:
    data[0] = m_MidLevel.getNumFreeDocMemory();
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_FREEDOCMEMORY %d", data[0]);
m_Logger.log(Level.FINE, sLog);
    break;

// The object must be an Object array; element 0 receives the string after the quota info refresh.
case FPTRDIRECTIO_CMD_DRIVER_GET_MR_KPK:
    {
    Object[] oarr = (Object[])object;
    m_ResultCode = m_MidLevel.GetSQuotaInfo();
    checkResultCode(m_ResultCode, 0, 111);
    sTemp = m_MidLevel.GetLowLevel().GetEKLZ_MRKPKString();
    oarr[0] = sTemp;
    sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_MR_KPK %s", sTemp);
    m_Logger.log(Level.FINE, sLog);
    }
break;
case FPTRDIRECTIO_CMD_DRIVER_SET_CHECK_OPEN_FOR_DIRECTIO:
if(data[0] == 0)m_bCheckOpenForDirectIO = false;
else m_bCheckOpenForDirectIO = true;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_SET_CHECK_OPEN_FOR_DIRECTIO %d", data[0]);
m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_REGNUMBER:
{
Object[] oarr = (Object[])object;

m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);
String s = m_MidLevel.GetLowLevel().GetFPRegNumberString();
oarr[0] = s;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_REGNUMBER %s", s);
m_Logger.log(Level.FINE, sLog);
}
break;
// The name is stored only after the printer accepts it; later session opens then use it.
case FPTRDIRECTIO_CMD_DRIVER_SET_CLERK_NAME:
sTemp = object.toString();
    m_ResultCode = m_MidLevel.SetClerk((byte)1, sTemp);
 checkResultCode(m_ResultCode, 0, 111);
 m_CashierName = sTemp;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_SET_CLERK_NAME %s", sTemp);
m_Logger.log(Level.FINE, sLog);
break;
// Stores the value only; the PRINT_DESCRIPTOR42 command prints it later. The last stored value is
// kept between calls.
case FPTRDIRECTIO_CMD_DRIVER_SET_DESCRIPTOR42_VALUE:
m_lDesc42Value = data[0];
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_SET_DESCRIPTOR42_VALUE %d", data[0]);
m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_PRINT_DESCRIPTOR42:
    m_Logger.log(Level.FINE, "FPTRDIRECTIO_CMD_DRIVER_PRINT_DESCRIPTOR42");
m_ResultCode = m_MidLevel.PrintDescriptor42Value(m_lDesc42Value);
checkResultCode(m_ResultCode, 0, 111);
break;

// data[0] is the line number; the header line is read from the printer before the text is copied
// into element 0 of the Object array.
case FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_TEXT:
{
int iLineNum = data[0];
m_ResultCode = m_MidLevel.ReadHeaderLine(iLineNum);
checkResultCode(m_ResultCode, 0, 111);
Object[] oarr = (Object[])object;
oarr[0] = m_MidLevel.getHeaderLine((byte)iLineNum);
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_TEXT %d %s", iLineNum ,(oarr[0]).toString());
m_Logger.log(Level.FINE, sLog);
}
break;

case FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_BOLD:
{
int  iLineNum = data[0];
boolean IsBold = m_MidLevel.getHeaderLineBold((byte)iLineNum);
if(IsBold) data[0] = 1;
else data[0] = 0;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_HEADER_LINE_BOLD Line: %d Bold: %d", iLineNum, data[0]);
m_Logger.log(Level.FINE, sLog);

}
break;

case FPTRDIRECTIO_CMD_DRIVER_SET_POS_ID:
{
  int iNewPosId = data[0];
  // POS ids outside 1 to 99 are refused with 106 before anything is sent. Unlike setPOSID, the
  // clerk is left unchanged.
  if(iNewPosId < 1 || iNewPosId > 99)
      {m_ResultCode = MidLevelSpark.Error_BadValue; checkResultCode(m_ResultCode, 0, 106);
      }

  m_ResultCode = m_MidLevel.ProgramPosId((byte)iNewPosId);
  checkResultCode(m_ResultCode, 0, 111);
  m_POSID = (byte)iNewPosId;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_SET_POS_ID %d ",iNewPosId);
 m_Logger.log(Level.FINE, sLog);
}
break;

case FPTRDIRECTIO_CMD_DRIVER_GET_PORTNAME:
{
Object[] oarr = (Object[])object;
oarr[0] = m_sPortName;
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_PORTNAME %s ", m_sPortName);
 m_Logger.log(Level.FINE, sLog);
}
break;
// Port and password changes are only stored; they take effect at the next open or claim, which
// pass them to InitFP2.
case FPTRDIRECTIO_CMD_DRIVER_SET_PORTNAME:
{
Object[] oarr = (Object[])object;
m_sPortName = oarr[0].toString();

sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_SET_PORTNAME %s ", m_sPortName);
 m_Logger.log(Level.FINE, sLog);
}
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_PASSWORD:
{
Object[] oarr = (Object[])object;
oarr[0] = m_Password;
sLog = "FPTRDIRECTIO_CMD_DRIVER_GET_PASSWORD";
 m_Logger.log(Level.FINE, sLog);
}
break;
case FPTRDIRECTIO_CMD_DRIVER_SET_PASSWORD:
{
Object[] oarr = (Object[])object;
m_Password = oarr[0].toString();

sLog = "FPTRDIRECTIO_CMD_DRIVER_SET_PASSWORD";
 m_Logger.log(Level.FINE, sLog);
}
break;
// clearResultCode is skipped for these reads, so they return what the previous call left.
case FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODE:
data[0] = m_ResultCode;

sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODE %d ", m_ResultCode);
 m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODEEXTENDED:
data[0] = m_ResultCodeExtended;

sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_RESULTCODEEXTENDED %d ", m_ResultCodeExtended);
 m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODE:
data[0] = m_JavaPOSResultCode;

sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODE %d ", m_JavaPOSResultCode);
 m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODEEXTENDED:
data[0] = m_JavaPOSResultCodeExtended;

sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_JAVAPOSRESULTCODEEXTENDED %d ", m_JavaPOSResultCodeExtended);
 m_Logger.log(Level.FINE, sLog);
break;
// The counters are read as strings from the S1 block and parsed, so a non-numeric string throws
// NumberFormatException.
case FPTRDIRECTIO_CMD_DRIVER_GET_NUM_FISCAL_DOCS:
m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);
sTemp = m_MidLevel.GetLowLevel().GetDocumentsNumberString();
data[0] = Integer.parseInt(sTemp);
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_NUM_FISCAL_DOCS %d ", data[0]);
 m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_NUM_NONFISCAL_DOCS:
m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);
sTemp = m_MidLevel.GetLowLevel().GetNonfiscalDocumentsNumberString();
data[0] = Integer.parseInt(sTemp);
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_NUM_NONFISCAL_DOCS_IN_SESSION %d ", data[0]);
 m_Logger.log(Level.FINE, sLog);
break;
case FPTRDIRECTIO_CMD_DRIVER_GET_NUM_PRINTABLE_CHARACTERS:
data[0] = m_MidLevel.GetPrintLineSize2();
sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_NUM_PRINTABLE_CHARACTERS %d ", data[0]);
 m_Logger.log(Level.FINE, sLog);
break;

case  FPTRDIRECTIO_CMD_DRIVER_GET_S1INFO_COMPOSITE:
{
m_ResultCode = m_MidLevel.GetS1Info();
checkResultCode(m_ResultCode, 0, 111);
// The object must be a String array of at least ten elements; elements 0 to 9 receive the S1
// values in the order below.
String[] sarr = (String[])object;
    sarr[0] = m_MidLevel.GetLowLevel().GetDailyTotalString();
sarr[1] = m_MidLevel.GetLowLevel().GetDocumentsNumberString();
sarr[2] = m_MidLevel.GetLowLevel().GetZReportsCountString();
sarr[3] = m_MidLevel.GetLowLevel().GetNonfiscalDocumentsNumberString();
sarr[4] = m_MidLevel.GetLowLevel().GetTotalDocumentsNumberString();
sarr[5] = m_MidLevel.GetLowLevel().GetFPINNString();
sarr[6] = m_MidLevel.GetLowLevel().GetFPRegNumberString();


    sarr[7] = m_MidLevel.GetLowLevel().GetFPSerialNumberString();
    sarr[8] = m_MidLevel.GetLowLevel().GetTimeString();
    sarr[9] = m_MidLevel.GetLowLevel().GetDateString();

sLog = String.format("FPTRDIRECTIO_CMD_DRIVER_GET_S1INFO_COMPOSITE");
 m_Logger.log(Level.FINE, sLog);
}
break;
// Unknown commands do not throw; the call returns after logging.
default:
ServiceLog_Log("unhandled command" + String.valueOf(command));
        break;
        }// end switch

ServiceLog_Exit("directIO");

}

public boolean getClaimed()throws JposException{
    ServiceLog_RetBoolean("getClaimed", m_Claimed);
    return m_Claimed;
}

public String getDeviceServiceDescription()throws JposException{
    ServiceLog_RetString("getDeviceServiceDescription", m_ServiceObjectDescription);
return m_ServiceObjectDescription;
}

public int getDeviceServiceVersion()throws JposException{
    ServiceLog_RetInt("getDeviceServiceVersion", m_DeviceServiceVersion);
return m_DeviceServiceVersion;
}

public String getPhysicalDeviceDescription()throws JposException{
    ServiceLog_RetString("getPhysicalDeviceDescription", m_PhysicalDeviceDescription);
return m_PhysicalDeviceDescription;
}

public String getPhysicalDeviceName()throws JposException{
    ServiceLog_RetString("getPhysicalDeviceName", m_PhysicalDeviceName);
return m_PhysicalDeviceName;
}



public int getActualCurrency()throws JposException{
    ServiceLog_RetInt("getActualCurrency",m_ActualCurrency );
    return m_ActualCurrency;
}


public String getAdditionalHeader()throws JposException{
    ServiceLog_RetString("getAdditionalHeader", m_AdditionalHeader);
    return m_AdditionalHeader;
}


public String getAdditionalTrailer()throws JposException{
    ServiceLog_RetString("getAdditionalTrailer", m_AdditionalTrailer);
    return m_AdditionalTrailer;
}


public boolean getCapAdditionalHeader()throws JposException{
    ServiceLog_RetBoolean("getCapAdditionalHeader", m_CapAdditionalHeader);
    return m_CapAdditionalHeader;
}


public boolean getCapAdditionalTrailer()throws JposException{
    ServiceLog_RetBoolean("getCapAdditionalTrailer", m_CapAdditionalTrailer);
    return m_CapAdditionalTrailer;
}


public boolean getCapChangeDue()throws JposException{
    ServiceLog_RetBoolean("getCapChangeDue", m_CapChangeDue);
    return m_CapChangeDue;
}


public boolean getCapEmptyReceiptIsVoidable()throws JposException{
    ServiceLog_RetBoolean("getCapEmptyReceiptIsVoidable", m_CapEmptyReceiptIsVoidable);
    return m_CapEmptyReceiptIsVoidable;
}


public boolean getCapFiscalReceiptStation()throws JposException{
    ServiceLog_RetBoolean("getCapFiscalReceiptStation", m_CapFiscalReceiptStation);
    return m_CapFiscalReceiptStation;
}


public boolean getCapFiscalReceiptType()throws JposException{
    ServiceLog_RetBoolean("getCapFiscalReceiptType", m_CapFiscalReceiptType);
    return m_CapFiscalReceiptType;
}


public boolean getCapMultiContractor()throws JposException{
    ServiceLog_RetBoolean("getCapMultiContractor", m_CapMultiContractor);
    return m_CapMultiContractor;
}


public boolean getCapOnlyVoidLastItem()throws JposException{
    ServiceLog_RetBoolean("getCapOnlyVoidLastItem", m_CapOnlyVoidLastItem);
    return m_CapOnlyVoidLastItem;
}


public boolean getCapPackageAdjustment()throws JposException{
    ServiceLog_RetBoolean("getCapPackageAdjustment", m_CapPackageAdjustment);
    return m_CapPackageAdjustment;
}


public boolean getCapPostPreLine()throws JposException{
    ServiceLog_RetBoolean("getCapPostPreLine", m_CapPostPreLine);
    return m_CapPostPreLine;
}


public boolean getCapSetCurrency()throws JposException{
    ServiceLog_RetBoolean("getCapSetCurrency", m_CapSetCurrency);
    return m_CapSetCurrency;
}


public boolean getCapTotalizerType()throws JposException{
    ServiceLog_RetBoolean("getCapTotalizerType", m_CapTotalizerType);
    return m_CapTotalizerType;
}


public String getChangeDue()throws JposException{
    ServiceLog_RetString("getChangeDue", m_ChangeDue);
    return m_ChangeDue;
}


public int getContractorId()throws JposException{
    ServiceLog_RetInt("getContractorId", m_ContractorId);
    return m_ContractorId;
}


public int getDateType()throws JposException{
    ServiceLog_RetInt("getDateType", m_DateType);
    return m_DateType;
}


public int getFiscalReceiptStation()throws JposException{
    ServiceLog_RetInt("getFiscalReceiptStation", m_FiscalReceiptStation);
    return m_FiscalReceiptStation;
}


public int getFiscalReceiptType()throws JposException{
    ServiceLog_RetInt("getFiscalReceiptType", m_FiscalReceiptType);
    return m_FiscalReceiptType;
}


public int getMessageType()throws JposException{
    ServiceLog_RetInt("getMessageType", m_MessageType);
    return m_MessageType;
}


public String getPostLine()throws JposException{
    ServiceLog_RetString("getPostLine", m_PostLine);
    return m_PostLine;
}


public String getPreLine()throws JposException{
    ServiceLog_RetString("getPreLine", m_PreLine);
    return m_PreLine;
}


public int getTotalizerType()throws JposException{
    ServiceLog_RetInt("getTotalizerType", m_TotalizerType);
    return m_TotalizerType;
}



public void printRecCash(long amount)throws JposException{
    //external deposit or withdraw
    ServiceLog_Enter("printRecCash");
    
    clearResultCode();
    checkOpenClaimedEnabled();
// Truncating division: 150099 becomes 1500.
amount /= m_CurrenciesDivider;

if(m_PrinterState != 2 )throwJposException(114,207, "printRecCash - wrong state");
// Cash-in receipts use MoneyIn and cash-out receipts MoneyOut, both with payment type 8. A sales
// receipt is refused with 106. endFiscalReceipt sends the total that closes the document.
if(m_FiscalReceiptType == 1)
{
m_ResultCode = m_MidLevel.MoneyIn((byte)8, amount);
}
else if(m_FiscalReceiptType == 2)
{
m_ResultCode = m_MidLevel.MoneyOut((byte)8, amount);
}
else throwJposException(106, 0, "printRecCash illegal FiscalReceiptType");
m_bBlockPrinterStateDefinition = false;
checkResultCode(m_ResultCode, 0, 111);
ServiceLog_Exit("printRecCash");
}



public void printRecItemFuel(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, long specialTax, String specialTaxName)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void printRecItemFuelVoid(String description, long price, int vatInfo, long specialTax)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void printRecPackageAdjustment(int adjustmentType, String description, String vatAdjustment)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void printRecPackageAdjustVoid(int adjustmentType, String vatAdjustment)throws JposException{
throwJposException(106, 0, "Not supported");
}


public void printRecRefundVoid(String description, long amount, int vatInfo)throws JposException{
    // refund void
    ServiceLog_Enter("printRecRefundVoid");
    
    clearResultCode();
    checkOpenClaimedEnabled();
amount /= m_CurrenciesDivider;

if(m_PrinterState != 2 )throwJposException(114,207, "printRecRefundVoid - wrong state");
if(m_FiscalReceiptType2 == FPTR_RT2_SALES)throwJposException(106, 0, "printRecRefundVoid in sales receipt");
m_FiscalReceiptType2 = FPTR_RT2_REFUND;
// The refund is reversed by a return line with the amount negated and quantity 1000. Like
// printRecRefund, it refuses a sales receipt and marks the receipt as a refund.
m_ResultCode = m_MidLevel.ReturnItem(1000, -amount, m_Section, description);
m_bBlockPrinterStateDefinition = false;
checkResultCode(m_ResultCode, 0, 111);

ServiceLog_Exit("printRecRefundVoid");
}

public void printRecSubtotalAdjustVoid(int adjustmentType, long amount)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void printRecTaxID(String taxID)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void setAdditionalHeader(String additionalHeader)throws JposException{
throwJposException(106, 0, "illegal change AdditionalHeader");
}

public void setAdditionalTrailer(String additionalTrailer)throws JposException{
throwJposException(106, 0, "illegal change AdditionalTrailer");
}

public void setChangeDue(String changeDue)throws JposException{
throwJposException(106, 0, "illegal change ChangeDue");
}

public void setContractorId(int contractorId)throws JposException{
throwJposException(106, 0, "illegal change ContractorId");
}

public void setCurrency(int newCurrency)throws JposException{
throwJposException(106, 0, "illegal change Currency");
}

public void setDateType(int dateType)throws JposException{
throwJposException(106, 0, "illegal change DateType");
}

public void setFiscalReceiptStation(int fiscalReceiptStation)throws JposException{
throwJposException(106, 0, "illegal change FiscalReceiptStation");
}


public void setFiscalReceiptType(int fiscalReceiptType)throws JposException{
    ServiceLog_Enter("setFiscalReceiptType");
    // The type may change only in monitor state and only to 1, 2 or 4. No claim check; the value
    // stays until an extended-mode endFiscalReceipt resets it to 0.
    if(m_PrinterState != 1)throwJposException(114, 207, "setFiscalReceiptType");
    if(fiscalReceiptType != 1 && fiscalReceiptType != 2 && fiscalReceiptType != 4)throwJposException(106, 0, "setFiscalReceiptType");
m_FiscalReceiptType = fiscalReceiptType;
m_ResultCode = 0;
    ServiceLog_Exit("setFiscalReceiptType");
}


public void setMessageType(int messageType)throws JposException{

 throwJposException(106, 0, "illegal change MessageType");
}

public void setPostLine(String postLine)throws JposException{
throwJposException(106, 0, "illegal change PostLine");
}

public void setPreLine(String preLine)throws JposException{
throwJposException(106, 0, "illegal change PreLine");
}


public void setTotalizerType(int totalizerType)throws JposException{
throwJposException(106, 0, "illegal change TotalizerType");
}

public void compareFirmwareVersion(String firmwareFileName, int[] result)throws JposException{
 throwJposException(106, 0, "Not supported");
}

public boolean getCapCompareFirmwareVersion()throws JposException{
    ServiceLog_RetBoolean("getCapCompareFirmwareVersion", m_CapCompareFirmwareVersion);
    return m_CapCompareFirmwareVersion;
}

public boolean getCapUpdateFirmware()throws JposException{
    ServiceLog_RetBoolean("getCapUpdateFirmware", m_CapUpdateFirmware);
    return m_CapUpdateFirmware;
}


public void updateFirmware(String firmwareFileName)throws JposException{
 throwJposException(106, 0, "Not supported");
}


public boolean getCapStatisticsReporting()throws JposException{
    ServiceLog_RetBoolean("getCapStatisticsReporting", m_CapStatisticsReporting);
    return m_CapStatisticsReporting;
}


public boolean getCapUpdateStatistics()throws JposException{
    ServiceLog_RetBoolean("getCapUpdateStatistics", m_CapUpdateStatistics);
    return m_CapUpdateStatistics;
}


public void resetStatistics(String statisticsBuffer)throws JposException{
 throwJposException(106, 0, "Not supported");
}


public void retrieveStatistics(String[] statisticsBuffer)throws JposException{
 throwJposException(106, 0, "Not supported");
}


public void updateStatistics(String statisticsBuffer)throws JposException{
 throwJposException(106, 0, "Not supported");
}

/**
 * Fixed false, with no field behind it, unlike the other capability getters.
 */
public boolean getCapPositiveSubtotalAdjustment()throws JposException{
    return false;
}


public void printRecItemAdjustmentVoid(int adjustmentType, String description, long amount, int vatInfo)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void printRecItemVoid(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void printRecItemRefund(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName)throws JposException{
throwJposException(106, 0, "Not supported");
}

public void printRecItemRefundVoid(String description, long amount, int quantity, int vatInfo, long unitAmount, String unitName)throws JposException{
throwJposException(106, 0, "Not supported");
}


} // end of class
