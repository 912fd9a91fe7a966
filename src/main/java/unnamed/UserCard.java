/*
 * Friends-list card showing an avatar, a name and a status line. The constructor repairs and
 * strips the text, shortens both lines to fit and sizes the card. paint draws a bordered box,
 * tinted when deleted, rejected or accepted is set, and puts the matching label under the name.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

/**
 * Класс описывающий внешний вид элемента списка друзей.<br>
 * Если элемент принадлежит странице онлайн пользователей,принадлежность определяется полем onlineFlag<br>  
 * Может иметь дополнительно статус (заявка принята или отклонена).см accepted,deleted,rejected
 *
 */
public final class UserCard extends ListItem {

    public String userId;
    public String text;
    private String onlineFlag;
    private Image avatar;
    /**
     * Computed once when the class loads, so the canvas screen width must be known by then.
     * Example: width 240 gives 216.
     */
    private static final int CARD_WIDTH = (int) (PagedCanvas.screenWidth * 0.90);
    /**
     * Static and recomputed by every constructor just before setSize.
     */
    private static int CARD_HEIGHT;
    /**
     * Fonts are read from the canvas as each card is created, so the canvas must already exist.
     */
    private Font nameFont = M2CMidlet.getCanvas().largeFont;
    private Font statusFont = M2CMidlet.getCanvas().textFont;
    private String wrappedName = null;
    private String statusLine = null;
    public boolean deleted = false;
    public boolean rejected = false;
    public boolean accepted = false;

    /**
     * Конструктор. Создает объект с полями userId,text и onlineFlag и utf8.<br>
     * Запрашивает рисунки аватаров(User)
     * @param userId
     * @param text
     * @param avatarUrl
     * @param onlineFlag
     * @param utf8
     */
    public UserCard(String userId, String text,String avatarUrl,String onlineFlag,boolean utf8) {
        this.userId = userId;
        // utf8 chooses which text repair to apply after trimming. The result is then stripped to
        // plain text.
        text = utf8?MojibakeFixer.fixUtf8Mojibake(text.trim()):MojibakeFixer.fixCp1251Mojibake(text.trim());
        text = HtmlUtil.toPlainText(text);
        this.text = text;
        this.onlineFlag = onlineFlag;
        avatar = ImageRegistry.getImage(ImageRegistry.USER); 
        CARD_HEIGHT = 2 + nameFont.getHeight() + 2 + statusFont.getHeight() + 2;
        // Example: fonts 16 and 14 give 2+16+2+14+2 = 36. An avatar 50 high gives 66, and the
        // larger value, 66, is used.
        CARD_HEIGHT = Math.max(avatar.getHeight() + 16, CARD_HEIGHT);
        // Text width is the card width minus the avatar, a 4-pixel gap and 8 more. Example: 216 −
        // 54 − 8 = 154.
        wrappedName = TextWrapper.ellipsize(
            text,
            nameFont,
            CARD_WIDTH - (avatar.getWidth() + 4) - 8);
        // Only "1" counts as online; any other value shows the offline label.
        statusLine = TextWrapper.ellipsize(
            onlineFlag.equals("1") ? "он-лайн" : "оффлайн",
            statusFont,
            CARD_WIDTH - (avatar.getWidth() + 4) - 8);     
        this.setFocused(true);
        super.setSize(CARD_WIDTH, CARD_HEIGHT);
    }
    
    /**
     * Перрисовать изображение
     * @param g
     */
    public final void paint(Graphics g) {
        int cardX = super.x;
        int cardY = super.y;
        int cardW = super.width;
        int cardH = super.height;
        // The clip is one pixel larger than the card because drawRect covers width+1 by height+1
        // pixels.
        g.setClip(cardX, cardY, cardW + 1, cardH + 1);

        int border;
        if (super.selected) {
            border = 0x154572;
        } else {
            border = 0xdae2e8;
        }
        if(deleted || rejected || accepted){
            g.setColor(0xfefae4);
        }else{
            g.setColor(0xe7f1f9);    
        }
        g.fillRect(cardX, cardY, cardW, cardH);

        g.setColor(border);
        g.drawRect(cardX, cardY, cardW, cardH);
        g.drawRect(cardX + 1, cardY + 1, cardW - 2, cardH - 2);

        int contentX = cardX + 4;
        int contentY = cardY + 8;

        if (avatar != null) {
            g.setClip(cardX, cardY, cardW + 1, cardH + 1);
            int avatarX = contentX;
            // The avatar is centred vertically but kept at least 8 pixels below the card's top.
            int avatarY = Math.max(
                    contentY,
                    (cardY + ((super.height - avatar.getHeight()) / 2)));
            g.drawImage(avatar, avatarX, avatarY, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(cardX, cardY, cardW + 1 - 4, cardH + 1);
        int textX = cardX + 4 + avatar.getWidth() + 4;
        int textY = cardY + 2;
        // deleted takes priority over rejected, which takes priority over accepted. Any of them
        // replaces the online line with its label.
        if(deleted){
            g.setColor(0x154572);
            g.setFont(nameFont);
            g.drawString(wrappedName, textX, textY, Graphics.LEFT | Graphics.TOP);        
            textY += nameFont.getHeight() + 2;
            g.setColor(0x908851);
            g.setFont(statusFont);
            g.drawString("Пользователь удален",textX,textY,Graphics.LEFT|Graphics.TOP);
        }else if(rejected){
            g.setColor(0x154572);
            g.setFont(nameFont);
            g.drawString(wrappedName, textX, textY, Graphics.LEFT | Graphics.TOP);        
            textY += nameFont.getHeight() + 2;
            g.setColor(0x908851);
            g.setFont(statusFont);
            g.drawString("Заявка отклонена",textX,textY,Graphics.LEFT|Graphics.TOP);
        }else if(accepted){
            g.setColor(0x154572);
            g.setFont(nameFont);
            g.drawString(wrappedName, textX, textY, Graphics.LEFT | Graphics.TOP);        
            textY += nameFont.getHeight() + 2;
            g.setColor(0x908851);
            g.setFont(statusFont);
            g.drawString("Заявка принята",textX,textY,Graphics.LEFT|Graphics.TOP);
        }else{
            g.setColor(0x154572);
            g.setFont(nameFont);
            g.drawString(wrappedName, textX, textY, Graphics.LEFT | Graphics.TOP);        
            textY += nameFont.getHeight() + 2;
            g.setColor(0x000);
            g.setFont(statusFont);
            g.drawString(statusLine, textX, textY, Graphics.LEFT | Graphics.TOP);
        }
        // The clip is reset to the whole screen so later drawing isn't cut to this card.
        g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
    }
}
