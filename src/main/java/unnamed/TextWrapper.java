package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static helpers that fit text into a pixel width, measured with the given font.
 */
public final class TextWrapper {
	// Public interface =========================================


	/**
	 * Разбивает текст на строки, которые поместятся во
	 * вмещающем их доступном пространстве.
	 */
	public static String[] wrapText(String text, Font font,
			int availableSpace) {
		// Null text or a width of zero or less gives null, not an empty array, so callers must
		// check.
		if (text == null)
			return null;

		if (availableSpace <= 0)
			return null;

		Vector linesVector = new Vector();

		int lineWidth = font.stringWidth(text);

		// Fast path: the whole text fits and has no newline, so the result is a single line.
		if (lineWidth <= availableSpace && text.indexOf("\n") == -1) {
			linesVector.addElement(text);

			// Конвертируем вектор в массив строк
			String[] toFill = new String[linesVector.size()];
			linesVector.copyInto(toFill);
			return toFill;
		}

		// Индекс, с которого начинается текущая строка
		int leftIndex = 0;

		// Размер разбитой строки
		int sizeOfLine = 0;

		int sizeOfText = text.length();

		// Запоминаем индекс за последним
		// найденным пробелом
		int lastSpaceLocale = -1;

		try {
			StringBuffer current = new StringBuffer();

			// Grows the current line one char at a time. sizeOfLine counts chars from leftIndex,
			// and current mirrors them for measuring.
			while (leftIndex + sizeOfLine < sizeOfText) {
				sizeOfLine++;

				char current_char = text.charAt(leftIndex + sizeOfLine - 1);
				current.append(current_char);

				// A newline or CR ends the line and stays as that line's last char.
				if (current_char == '\n' || current_char == '\r') {
					linesVector.addElement(text.substring(leftIndex, leftIndex
							+ sizeOfLine));
					leftIndex += sizeOfLine;
					sizeOfLine = 0;
					lastSpaceLocale = -1;
					current.delete(0, current.length());

				}

				// Points just past the space, so a break keeps the space at the end of the earlier
				// line.
				if (current_char == ' ')
					lastSpaceLocale = leftIndex + sizeOfLine;

				char output[] = new char[sizeOfLine];
				current.getChars(0, sizeOfLine, output, 0);

				lineWidth = font.charsWidth(output, 0, sizeOfLine);

				// Reaching the width, not only passing it, forces a break, and the char that
				// overflowed is pushed back, unless it is the line's only char: a char as wide as
				// the space then takes a line of its own.
				if (lineWidth >= availableSpace) {
					if (sizeOfLine > 1)
						sizeOfLine--;

					if (lastSpaceLocale > -1) {
						linesVector.addElement(text.substring(leftIndex,
								lastSpaceLocale));
						// The chars after the last space carry over. Example: leftIndex 0, space
						// at 4 (lastSpaceLocale 5), 8 chars fit: the line is 0..4, and the next
						// line starts at 5 with 3 chars. When the pushed-back char is that space,
						// the line ends with it and none carry over.
						sizeOfLine = Math.max(0, sizeOfLine + leftIndex - lastSpaceLocale);
						leftIndex = lastSpaceLocale;
						lastSpaceLocale = -1;
						current.delete(0, current.length());

						if (leftIndex > 0 && sizeOfLine > 0) {
							current.append(text.substring(leftIndex, leftIndex
									+ sizeOfLine));
						}

						continue;
					}

					// No space on this line, so it breaks hard after the last char that fit.
					linesVector.addElement(text.substring(leftIndex, leftIndex
							+ sizeOfLine));
					leftIndex += sizeOfLine;
					sizeOfLine = 0;
					lastSpaceLocale = -1;

					current.delete(0, current.length());
				}

			}

			// Adds the remainder, which is an empty string when the text ends with a newline.
			if (leftIndex + sizeOfLine <= sizeOfText) {
				linesVector.addElement(text.substring(leftIndex, leftIndex
						+ sizeOfLine));
			}

		} catch (Exception ex) {
			// Errors are only logged, and the lines found so far are returned.
			ex.printStackTrace();
		}

		String[] toFill = new String[linesVector.size()];
		linesVector.copyInto(toFill);
		return toFill;
	}

	/**
	 * Returns text unchanged if it fits. Otherwise returns the longest prefix plus "..." that
	 * fits. Null for null text or maxWidth of zero or less.
	 */
	public static String ellipsize(String text, Font font, int maxWidth) {
		String out = null;
		try {
			if (text == null)
				return null;

			if (maxWidth <= 0)
				return null;

			int charCounter = 0;
			int textLength = 0;
			String dots = "...";

			textLength = font.stringWidth(text);

			if (textLength <= maxWidth)
				return text;

			// Последний вариант, который ещё помещается в maxWidth
			String fitting = dots;
			// charCounter starts at 0, so the first candidate is "..." alone, and fitting stays
			// "..." even if that is wider than maxWidth.
			for (; font.stringWidth(out = new StringBuffer().append(
					text.substring(0, charCounter++)).append(dots).toString()) <= maxWidth;)
				fitting = out;
			out = fitting;

		} catch (Exception ex) {
			// Any failure yields a bare "...".
			out = "...";
			ex.printStackTrace();
		}
		return out;
	}

}
