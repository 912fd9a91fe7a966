package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Элемент с одной строкой текста; полный текст открывается в диалоге
 *
 */
public final class MessageCard extends ListItem {

    public String text;
    private String wrappedText;
    private javax.microedition.lcdui.Font font;
    
    /**
     * Конструктор.Принимает текст и шрифт.
     * @param text
     * @param font
     * @param flags
     */
    public MessageCard(String text, javax.microedition.lcdui.Font font, int flags) {    
        this.text = HtmlUtil.toPlainText(text);
        this.font = font;
        setSize((int) (PagedCanvas.screenWidth * 0.85), -1);
        setFocused(true);
        selected = false;
    }

    /**
     * Scale текста
     * @param aWidth
     * @param aHeight
     */
    public final void setSize(int aWidth, int aHeight) {
        super.setSize(aWidth, this.font.getHeight() + 6);
        wrappedText = TextWrapper.ellipsize(this.text, font, aWidth);
    }
    
    /**
     * Вызвать диалоговое окно
     */
    public final void showDialog() {

        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new ScrollableTextScreen("", text + "\n\n\n\n",null));
    }

    /**
     * Перерисовать текст
     * @param g
     */
    public final void paint(Graphics g) {
        if (selected) {
            GraphicsUtil.drawBox(g, super.x, super.y, super.width, super.height, 0xffffff, 0x154572);
        }
        g.setColor(0x2b587a);
        g.setFont(font);
        GraphicsUtil.drawOutlinedText(
            g, 
            0xffffff, 
            wrappedText, 
            super.x +4, 
            super.y +3, 
            Graphics.LEFT|Graphics.TOP
        );
    }
}
