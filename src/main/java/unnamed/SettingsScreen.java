/*
 * Lets the user set a screen size by growing or shrinking a white preview rectangle with key
 * presses, then saves it through Settings and asks to restart. Key handling depends on which
 * canvas message is visible, matched by its exact text. The save prompt leads to saveSize, which
 * stores the size and shows the restart prompt, and confirming that prompt exits the application.
 * While any message is shown, the size keys are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class SettingsScreen
  extends Screen {
  private int width = 0;
  private int height = 0;
  private Font font;
  
  /**
   * Input is locked while the canvas is reset and unlocked at the end. The starting size comes
   * from the canvas's current screenWidth and screenHeight.
   */
  public SettingsScreen() {
    M2CMidlet.getCanvas().inputLocked = true;
    M2CMidlet.getCanvas().setInfoText(null);
    M2CMidlet.getCanvas().setTitle(null);
    M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
    this.width = PagedCanvas.screenWidth;
    this.height = PagedCanvas.screenHeight;
    this.font = M2CMidlet.getCanvas().textFont;
    M2CMidlet.getCanvas().setLoading(false);
    M2CMidlet.getCanvas().inputLocked = false;
  }
  
  /**
   * Fills a fixed 1000 by 1000 area black first, so the area outside the chosen size shows black
   * around the white rectangle. The size, such as "240x320", is drawn at the rectangle's centre.
   */
  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, 1000, 1000);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 1000, 1000);
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.width, this.height);
    graphics.setColor(0x194975);
    graphics.setFont(this.font);
    graphics.drawString(this.width + "x" + this.height, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.TOP);
  }
  
  private void saveSize() {
    Settings.setScreenHeight(this.height);
    Settings.setScreenWidth(this.width);
    M2CMidlet.getCanvas().showMessage("Требуется перезапуск приложения. Завершить приложение?", "ДА", "НЕТ", 2);
  }
  
  public final void handleKey(int keyCode) {
    // no key does anything while loading
    if (M2CMidlet.getCanvas().loading) {
		return;
	}
    switch (keyCode) {
    // Each press changes the size by one pixel. There is no upper limit, only the floor of 70
    // below.
    case -2:
      if (!M2CMidlet.getCanvas().messageVisible) {
        this.height++;
      }
      break;
    case -1:
      if (!M2CMidlet.getCanvas().messageVisible) {
        this.height--;
        // Dropping to 69 shows the warning and snaps the value back to 70.
        if (this.height < 70) {
          M2CMidlet.getCanvas().showMessage("Недопустимое значение", "ОК", null, 1);
          this.height = 70;
        }
      }
      break;
    case -4:
      if (!M2CMidlet.getCanvas().messageVisible) {
        this.width++;
      }
      break;
    case -3:
      if (!M2CMidlet.getCanvas().messageVisible) {
        this.width--;
        if (this.width < 70) {
          M2CMidlet.getCanvas().showMessage("Недопустимое значение", "ОК", null, 1);
          this.width = 70;
        }
      }
      break;
    case -6:
      // These comparisons must match the strings passed to showMessage exactly, so editing a
      // prompt's text in one place breaks this branch.
      if (M2CMidlet.getCanvas().messageVisible) {
		  if (M2CMidlet.getCanvas().messageText.equals("Требуется перезапуск приложения. Завершить приложение?")) {
			M2CMidlet.exit();
			return;
		  }
		  if (M2CMidlet.getCanvas().messageText.equals("Сохранить настройки?")) {
			saveSize();
			return;
		  }
		  M2CMidlet.getCanvas().hideMessage();
		  M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
		  break;	  
		}
      M2CMidlet.getCanvas().showMessage("Сохранить настройки?", "ДА", "НЕТ", 2);
      break;
    // Does nothing whether or not a message is visible.
    case -5:
      if (!M2CMidlet.getCanvas().messageVisible) {
        break;
      }
      break;
    case -7:
      // Closing any message restores the soft keys. With no message, the screen is popped and
      // unsaved size changes are dropped.
      if (M2CMidlet.getCanvas().messageVisible) {
      	if (M2CMidlet.getCanvas().messageText.equals("Требуется перезапуск приложения. Завершить приложение?")) {
      		M2CMidlet.getCanvas().hideMessage();
            M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
            return;
          }
        M2CMidlet.getCanvas().hideMessage();
        M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
      } else {
        ScreenStack.pop();
      }
      break;
    }
  }
  
  public final void dispose() {}
  
  public final void onHide() {}
  
  public final void onResume() {
    M2CMidlet.getCanvas().setInfoText(null);
    M2CMidlet.getCanvas().setTitle(null);
    // Skipped while a message or loading is showing, so that state's own soft-key labels are not
    // replaced.
    if ((!M2CMidlet.getCanvas().messageVisible) && (!M2CMidlet.getCanvas().loading)) {
      M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
    }
  }
  
  public final void onAutoRefresh() {}
}
