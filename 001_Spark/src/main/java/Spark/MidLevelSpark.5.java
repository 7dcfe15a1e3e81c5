package Spark;

/**
 * Turns the extended status code kept by the low-level layer into a readable Russian message.
 */
public class MidLevelSpark {

	/**
	 * Must be set before GetExtendedErrorText is called, because the method reads it with no null
	 * check and would throw NullPointerException.
	 */
	private LowLevelSpark				m_LowLevel;

	// Текст расширенного кода ошибки устройства
	public String GetExtendedErrorText()
	{
		// This starting value is what an unmatched code returns, since the switch has no default
		// branch.
		String Text = "";

		// Only the numeric code selects the text, and a code with no case here leaves Text empty.
		// Callers that need to tell "no error" from an unknown code should therefore test the code
		// itself, not the returned string; code 0 maps to a non-empty message.
		switch (m_LowLevel.ExtendedStatus_ErrorCode)
		{
		// Each case ends with break; without it, the next case's assignment would overwrite Text.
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
		// This has the same text as code 61, so two different device codes give one message. Log
		// the number as well when the cause must be told apart.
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
		// Codes 120 to 126 report a stack overflow in modes 0 to 6, where the mode is the code
		// minus 120 (123 gives mode 3). Code 127 covers any other mode.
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
		// From 134 to 137 the codes come in pairs for the same cause. The even code says the
		// receipt was cancelled in emergency, and the odd one says that cancel could not be done.
		// Codes 104 and 133 split the same way for a zero-total receipt.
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
		// Codes 140 to 147 name payment means 1 to 8, where the means number is the code minus 139
		// (143 gives means 4).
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
		// The text for 169, like the text for 208, is worded as a warning rather than an error.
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
		// 211 is the highest code with a message; any code above it, or below 0, returns an empty
		// string.
		case 211:
			Text = "Чек не сформирован";
			break;

		}
		// The result is never null: every path assigns a string literal.
		return Text;
	}
	




}
