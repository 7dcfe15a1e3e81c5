package Spark;

public class MidLevelSpark {
	private LowLevelSpark m_LowLevel;
	
    /**
     * Установить значение в таблице способов оплаты
     * @param Num - номер способа оплаты
     * @param Type - тип оплаты
     * @param Name - имя способа оплаты (дополняется пробелами до 14 символов)
     * @return error code
     */
    public int SetPaymentMean(byte Num, byte Type, String Name)
    {
        // The caller gets -999 if an exception occurs before ExecTransaction returns. If the
        // exception comes after it, the caller gets the raw low-level code without mid-level
        // mapping.
        int iRes = -999;
        try {
            String sCommand = "PE"; // Команда
            // Num and Type are appended in decimal without padding, so the command length grows
            // for values above 9. For example, Num 3 and Type 1 give "PE31".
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
		int iRes = -999;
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
		// Masking with 0xFF reads the byte as unsigned 0..255, so (byte)0xFF gives 255 rather than
		// -1.
		return (int) b & 0xFF;
	}

	/**
	 * Программирование флага
	 * @param NumFlag - номер флага (дополняется нулями до 2 символов)
	 * @param Value - значение флага 0x00 - 0xFF (передается в шестнадцатеричном виде!)
	 * @return error code
	 */
	public int ProgramFlag(byte NumFlag, byte Value)
	{
		int iRes = -999;
		try
		{
			String sCommand = "PJ"; // Команда
			String s = String.valueOf(NumFlag);
            // The flag number goes out in decimal padded to two digits, so 5 gives "05".
            s = LPad(s, 2, '0');
            sCommand += s;
			int i = unsignedByteToInt(Value);
            // The flag value goes out as uppercase hex padded to two characters, so 10 gives "0A"
            // and (byte)-1 gives "FF".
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
		int iRes = -999;
		try {
			String sCommand = "PC"; // Команда
			String s = String.valueOf(CashierNum);
            s = LPad(s, 2, '0');
            sCommand += s;
            // The password is left-padded with zeros to five characters, so "123" becomes "00123".
            // The name is appended last and unpadded.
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
	 * @return результат низкоуровневой транзакции: 7 заменяется на 0, прочие значения больше 2 - на -5
	 */
	private int ReadInfo3()
	{
		int iRes = -999;
		try
		{
			String sCommand = "S3"; // Команда
			iRes = m_LowLevel.ExecTransaction(sCommand, -3);
			// Only 7 maps to success here. Other results above 2 collapse to -5, while 0..2 and
			// negative results pass through unchanged.
			if (iRes == 7)
			{
				iRes = 0;
			}
			else if (iRes > 2)
			{
				iRes = -5;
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
		int iRes = -999;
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
		// A negative NumFlag or one beyond the array length throws ArrayIndexOutOfBoundsException.
		return m_LowLevel.S3Flags[NumFlag];
	}

	/**
	 * Расширенный код ошибки низкого уровня
	 */
	public int GetExtendedErrorCode() {
		return m_LowLevel.ExtendedStatus_ErrorCode;
	}

	/**
	 * Текстовое описание кода ошибки
	 */
	public String GetErrorText(int ErrorCode)
	{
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
			// Any code not listed, including -999 and other negatives, gets the generic
			// unknown-error text.
			default:
				s = "Неизвестная ошибка";
				break;
		}
		return s;
	}
}
