/*
 * Draws a text value in a bordered box on the canvas and edits it on a native form. showScreen
 * pauses the canvas and shows a Form holding a TextField prefilled with the current text.
 * commandAction copies the edited string back only for OK, then resumes the canvas and returns to
 * full-screen mode. Type 0 is plain, type 1 numeric, and type 2 is edited as plain text but
 * painted as asterisks. The box size comes from the column and row counts. The public setSize
 * ignores resizing, so limitWidth can only narrow the box.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import m2c.main.M2CMidlet;

/**
 * M2C: UITextField
 *
 */
public final class UITextField extends ListItem implements CommandListener {
    private Form form;
    private TextField textField;
    /**
     * Both commands are shared by all instances; commandAction tells them apart by identity.
     */
    private static Command okCommand = new Command("ОК", Command.OK, 1);
    private static Command cancelCommand = new Command("НАЗАД", Command.BACK, 1);
    public String text = new String();
    private String title;
    private int type;
    private Font font;
    private int columns;
    private int rows;

    /**
     * Initializes a new instance of the UITextField class.
     * @param aTitle Title.
     * @param aColumns Column count.
     * @param aRows Row count.
     * @param aFont Font.
     * @param aType Type.
     */
    public UITextField(String aTitle, int aColumns, int aRows, Font aFont, int aType) {
        super();
        title = aTitle;
        // Only types 0, 1 and 2 are accepted. The font is stored before setDimensions because the
        // size is measured with it.
        if (aType >= 0 && aType < 3) {
            type = aType;
            font = aFont;
            setDimensions(aColumns, aRows);
            setFocused(true);
        } else {
            throw new RuntimeException("incorrect type of UITextField");
        }
    }

    /**
     * Shows edit screen.
     */
    public final void showScreen() {
        // The canvas stays paused while the form is shown; both commands in commandAction resume
        // it.
        M2CMidlet.getCanvas().pause();
        form = new Form(title);
        switch (type) {
        case 0:
            // 512 is the field's maximum text length, and constraint 0 allows any characters. Type
            // 2 uses the same unconstrained field, since only paint masks it.
            textField = new TextField(null, text, 0x200, 0);
            break;
        case 1:
            textField = new TextField(null, text, 0x200, TextField.NUMERIC);
            break;
        case 2:
            textField = new TextField(null, text, 0x200, 0);
            break;
        default:
            textField = new TextField(null, text, 0x200, 0);
            break;
        }
        form.append(textField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        M2CMidlet.getDisplay().setCurrent(form);
    }

    /**
     * Paints the object.
     * @param g Graphics.
     */
    public final void paint(Graphics g) {
        int a = super.x;
        int b = super.y;
        int c = super.width;
        int d = super.height;
        g.setFont(font);
        g.setClip(a, b, c + 1, d + 1);
        int borderColor, fillColor, textColor;
        if (selected) {
            borderColor = 12634837;
            fillColor = 14807295;
            textColor = 0;
        } else {
            borderColor = 14344936;
            fillColor = 16777215;
            textColor = 0x808080;
        }
        GraphicsUtil.drawBox(g, a, b, c, d, fillColor, borderColor);
        g.setColor(textColor);
        g.setClip(a + 4, b + 4, c - 8 + 1, d - 8 + 1);
        // Wrapping uses the real text even when it is masked, so masked lines break where the
        // plain text would.
        String[] l = TextWrapper.wrapText((text == null ? "" : text), font, c - 8 + 1);
        if (type == 2) {
            for (int i = 0; i < l.length; i++) {
                for (int k = 0; k < l[i].length(); k++) {
                    // One asterisk is drawn per character, moving right by the asterisk's width;
                    // each wrapped line starts again at the left edge.
                    g.drawString("*", a + 4, b + 4, Graphics.TOP | Graphics.LEFT);
                    a += font.charWidth("*".charAt(0));
                }
                a = super.x;
                // The line pitch is the font height plus 4, matching the height setDimensions
                // reserves per row.
                b += font.getHeight() + 4;
            }
        } else {
            for (int i = 0; i < l.length; i++) {
                g.drawString(l[i], a + 4, b + 4, Graphics.TOP | Graphics.LEFT);
                b += font.getHeight() + 4;
            }
        }
        g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
    }

    /**
     * Not supported.
     * @param w Nothing.
     * @param h Nothing.
     */
    public final void setSize(int w, int h) {

    }

    /**
     * Handles commands.
     * @param c Command.
     * @param d Displayable.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // Only OK copies the edited string back; the back command leaves text unchanged.
            text = textField.getString();
            M2CMidlet.getCanvas().resume();
            M2CMidlet.getDisplay().setCurrent(M2CMidlet.getCanvas());
            try {
                // Full-screen mode is restored after returning to the canvas; failures there are
                // only printed.
                M2CMidlet.getCanvas().setFullScreenMode(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (c == cancelCommand) {
            M2CMidlet.getCanvas().resume();
            M2CMidlet.getDisplay().setCurrent(M2CMidlet.getCanvas());
            try {
                M2CMidlet.getCanvas().setFullScreenMode(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets size using columns and rows.
     * @param aColumns Column count.
     * @param aRows Row count.
     */
    private void setDimensions(int aColumns, int aRows) {
        rows = aRows;
        columns = aColumns;
        // The width fits the given number of 'W' characters plus 4 pixels on each side. The height
        // holds the rows with 4 pixels above, between and below them, e.g. 2 rows of a 12-pixel
        // font give 24 + 12 = 36.
        super.setSize((columns * font.charWidth("W".charAt(0))) + 8, (rows * font.getHeight()) + ((rows + 1) * 4));
    }

    /**
     * Limits the maximum width.
     * @param aMaxWidth Maximum width.
     */
    public final void limitWidth(int aMaxWidth) {
        // Goes through super.setSize because this class's setSize ignores all calls. The width can
        // only shrink, and the height is kept.
        super.setSize(Math.min(super.width, aMaxWidth), super.height);
    }
}
