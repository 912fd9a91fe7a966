/*
 * Builds the about-screen text once, when the class is first loaded, with the version read from
 * the canvas, so the canvas must already exist by then. It also maps month indexes 0 to 11 to
 * short Russian month names.
 */
package unnamed;

import m2c.main.M2CMidlet;

/**
 * Текст «О программе» и сокращённые названия месяцев.
 */
public final class AboutInfo {

	static {
		// Подсказка к загрузке; результат нигде не сохраняется
		new StringBuffer().append("Пожалуйста выберите \"").append(
				"Загрузить".toUpperCase()).append(
				"\" что б начать загрузку").toString();
	}

	public static final String aboutText = new StringBuffer().append(
			"\"Vklient\"\nВерсия: ").append(
			M2CMidlet.getCanvas()
					.getAppVersion()).append("\n\n").append(
			"(с) 2010 Иван Иванов.\nВсе права защищены.\n\n").append(
			"Сайт программы:\nhttp://app.example\n\n")
			.append(
					"По вопросам и предложениям пишите на: support@app.example или ICQ: 123456789.\n\n\n\n").toString();

	public static String monthName(int index) {
		// Any index outside 0..11 yields null, for example 12 or -1.
		if (index >= 0 && index < 12)
			return monthNames[index];
		else
			return null;
	}

	private static String[] monthNames = new String[] { "янв", "февр", "мар",
			"апр", "мая", "июня", "июля", "авг", "сен", "окт", "нояб", "дек" };
}
