/*
 * Holds the app's shared display and input settings: nine preset system fonts, static key codes
 * and the screen size. readScreenSettings measures a full-screen canvas and then overrides the
 * size, key codes and chosen font trio with stored Settings values. It writes the static key
 * fields, so every user of those fields sees the overrides once it has run. mimeTypeOf is a
 * separate helper that maps a URL's file extension to a media type.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class KeyCodes {
	/**
	 * Three sizes times plain, bold and bold-underlined, all created once when the class loads.
	 */
	public static Font
	smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
	smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
	smallBoldUnderlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL),
	mediumPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
	mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
	mediumBoldUnderlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM),
	largePlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
	largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
	largeBoldUnderlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
	
	// значения клавиш
	public static int keyUp = -1,
	keyDown = -2,
	keyLeft = -3,
	keyRight = -4,
	keyFire = -5,
	keyLeftSoft = -6,
	keyRightSoft = -7,
	keyStar = '*',
	keyHash = '#';
	/**
	 * Placeholder size used until readScreenSettings replaces it.
	 */
	public int screenHeight = 128, screenWidth = 128;
	/**
	 * The extension runs from the last dot, compared in lower case, so "A.JPG" gives image/jpeg.
	 * With no dot, Math.max keeps index 0 and the whole URL is compared, so "photo" returns null,
	 * as does any unlisted extension.
	 */
	public static String mimeTypeOf(String url) {
		String type = null;
		int dotPos = url.lastIndexOf('.');
		String ext = url.substring(Math.max(0, dotPos));
		String lcasedExt = ext.toLowerCase();
		// фото
		if (lcasedExt.equals(".jpg")) {
			type = "image/jpeg";
		} else if (lcasedExt.equals(".jpeg")) {
			type = "image/jpeg";
		} else if (lcasedExt.equals(".gif")) {
			type = "image/gif";
		} else if (lcasedExt.equals(".png")) {
			type = "image/png";
		// видео
		} else if (lcasedExt.equals(".mp4")) {
			type = "video/mpeg4-generic";
		} else if (lcasedExt.equals(".3gp")) {
			type = "video/3gpp";
		}
		return type;
	}
	/**
	 * Small fonts until readScreenSettings picks a size.
	 */
	public Font plainFont = smallPlainFont;
	public Font boldFont = smallBoldFont;
	public Font boldUnderlinedFont = smallBoldUnderlinedFont;

	public final void readScreenSettings() {
		// The throwaway canvas exists only to measure the screen. Full-screen mode is set first so
		// getHeight and getWidth report the full-screen area.
		final Canvas temp = new Canvas() {
			public void paint(Graphics g) {
			}
		};
		try {
			temp.setFullScreenMode(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int val = 0;
		// высота
		this.screenHeight = temp.getHeight();
		// A stored size wins only when it is positive and not Integer.MAX_VALUE, which the code
		// treats as "not set".
		if ((val = Settings.getScreenHeight()) > 0 && val != Integer.MAX_VALUE) {
			this.screenHeight = val;
		}
		// ширина
		this.screenWidth = temp.getWidth();
		if ((val = Settings.getScreenWidth()) > 0 && val != Integer.MAX_VALUE) {
			this.screenWidth = val;
		}
		// клавиши
		int tmpKeyUp = 0;
		// Key overrides reject only Integer.MAX_VALUE, so zero or negative stored codes are taken
		// as they are.
		tmpKeyUp = Settings.getKeyUp();
		if (tmpKeyUp != Integer.MAX_VALUE)
			keyUp = tmpKeyUp;
		int tmpKeyDown = 0;
		tmpKeyDown = Settings.getKeyDown();
		if (tmpKeyDown != Integer.MAX_VALUE)
			keyDown = tmpKeyDown;
		int tmpKeyLeft = 0;
		tmpKeyLeft = Settings.getKeyLeft();
		if (tmpKeyLeft != Integer.MAX_VALUE)
			keyLeft = tmpKeyLeft;
		int tmpKeyRight = 0;
		tmpKeyRight = Settings.getKeyRight();
		if (tmpKeyRight != Integer.MAX_VALUE)
			keyRight = tmpKeyRight;
		int tmpKeyLeftSoft = 0;
		tmpKeyLeftSoft = Settings.getKeyLeftSoft();
		if (tmpKeyLeftSoft != Integer.MAX_VALUE)
			keyLeftSoft = tmpKeyLeftSoft;
		int tmpKeyRightSoft = 0;
		tmpKeyRightSoft = Settings.getKeyRightSoft();
		if (tmpKeyRightSoft != Integer.MAX_VALUE)
			keyRightSoft = tmpKeyRightSoft;
		int tmpKeyFire = 0;
		tmpKeyFire = Settings.getKeyFire();
		if (tmpKeyFire != Integer.MAX_VALUE)
			keyFire = tmpKeyFire;
		int tmpKeyStar = 0;
		tmpKeyStar = Settings.getKeyStar();
		if (tmpKeyStar != Integer.MAX_VALUE)
			keyStar = tmpKeyStar;
		int tmpKeyHash = 0;
		tmpKeyHash = Settings.getKeyHash();
		if (tmpKeyHash != Integer.MAX_VALUE)
			keyHash = tmpKeyHash;

		// шрифты: 0 - крупные, 1 - средние, 2 - мелкие
		switch (Settings.getFontSize()) {
		case 0:
			this.plainFont = largePlainFont;
			this.boldFont = largeBoldFont;
			this.boldUnderlinedFont = largeBoldUnderlinedFont;
			break;
		case 1:
			this.plainFont = mediumPlainFont;
			this.boldFont = mediumBoldFont;
			this.boldUnderlinedFont = mediumBoldUnderlinedFont;
			break;
		case 2:
			this.plainFont = smallPlainFont;
			this.boldFont = smallBoldFont;
			this.boldUnderlinedFont = smallBoldUnderlinedFont;
			break;
		default:
			this.plainFont = smallPlainFont;
			this.boldFont = smallBoldFont;
			this.boldUnderlinedFont = smallBoldUnderlinedFont;
			break;
		}
	}
}
