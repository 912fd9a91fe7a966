/*
 * Builds a list row for one message from string fields: it works out whether the current user sent
 * or received it and whether it is deleted or unread, then lays out an icon, a name line and a
 * one-line plain-text preview, both lines ellipsized to the space beside the icon. paint picks the
 * background from the deleted and unread state and draws a double border in the selection colour.
 * open converts the text to plain form and pushes a MessageScreen for this item, and markRead
 * switches the item to the read state and icon.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

public final class MessageItem extends ListItem {
    public String messageId;
    public String date;
    public String text;
    private String status;
    public String senderId;
    public String senderName;
    public String senderAvatar;
    private String readFlag;
    public String recipientId;
    public String recipientName;
    public String recipientAvatar;
    private String deletedFlag;
    private Image icon;
    /**
     * Both sizes are shared by all instances; every constructor recomputes itemHeight from the
     * fonts and its icon, so the static holds the last computed value.
     */
    private static final int itemWidth = (int)(PagedCanvas.screenWidth * 0.9);
    private static int itemHeight = 0;
    private Font titleFont = M2CMidlet.getCanvas().largeFont;
    private Font textFont = M2CMidlet.getCanvas().textFont;
    /**
     * received is true when someone other than the current user sent the message; unread follows
     * status "0" and deleted follows deletedFlag "1".
     */
    public boolean received = false;
    public boolean deleted = false;
    public boolean unread = false;
    /**
     * enabled chooses whose name heads the row: the sender's when true, the recipient's when
     * false.
     */
    public boolean enabled = true;
    private String titleLine = null;
    private String bodyLine = null;

    /**
     * text, senderName, recipientName, senderId, readFlag, deletedFlag and status must be non-null, since
     * trim or equals is called on them; the avatar widths are not kept
     */
    public MessageItem(String messageId, String date, String text, String senderId, String senderName, String senderAvatar, String senderAvatarWidth, String readFlag, String recipientId, String recipientName, String recipientAvatar, String recipientAvatarWidth, String deletedFlag, String status, boolean enabled) {
        this.enabled = enabled;
        this.messageId = messageId;
        this.date = date;
        this.text = text.trim();
        this.status = status;
        this.senderId = senderId;
        this.senderName = MojibakeFixer.fixUtf8Mojibake(senderName.trim());
        this.senderAvatar = senderAvatar;
        this.readFlag = readFlag;
        this.readFlag.equals("1");
        this.recipientId = recipientId;
        this.recipientName = MojibakeFixer.fixUtf8Mojibake(recipientName.trim());
        this.recipientAvatar = recipientAvatar;
        this.deletedFlag = deletedFlag;
        // Only the exact string "1" marks the message deleted.
        this.deleted = this.deletedFlag.equals("1");
        // the current user's own name is shown as "я"
        if (this.senderId.equals(Settings.getUserId())) {
            this.received = false;
            this.senderName = "я";
        } else {
            this.received = true;
            this.recipientName = "я";
        }

        // Status "0" means unread, with the closed-letter icon; any other status counts as read.
        if (status.equals("0")) {
            this.icon = ImageRegistry.getImage(ImageRegistry.LETTER_CLOSE);
            this.unread = true;
        } else {
            this.icon = ImageRegistry.getImage(ImageRegistry.LETTER_OPEN);
            this.unread = false;
        }

        // The height fits the two text lines with 2-pixel gaps but is at least the icon height
        // plus 16. Fonts of 16 and 14 give 36, and a 24-pixel icon raises it to 40.
        itemHeight = 2 + this.titleFont.getHeight() + 2 + this.textFont.getHeight() + 2;
        itemHeight = Math.max(this.icon.getHeight() + 16, itemHeight);
        if (this.enabled) {
            // The text space is the item width minus the icon, its 4-pixel gap and 8 more pixels.
            this.titleLine = TextWrapper.ellipsize(this.senderName, this.titleFont, itemWidth - (this.icon.getWidth() + 4) - 8);
        } else {
            this.titleLine = TextWrapper.ellipsize(this.recipientName, this.titleFont, itemWidth - (this.icon.getWidth() + 4) - 8);
        }

        // The preview is converted to plain text before ellipsizing and repaired for mojibake
        // afterwards, so the cut is measured on the unrepaired text.
        this.bodyLine = TextWrapper.ellipsize(HtmlUtil.toPlainText(this.text), this.textFont, itemWidth - (this.icon.getWidth() + 4) - 8);
        this.bodyLine = MojibakeFixer.fixUtf8Mojibake(this.bodyLine);
        setFocused(true);
        super.setSize(itemWidth, itemHeight);
    }

    public final void open() {
        M2CMidlet.getCanvas().setLoading(true);
        // The stored text is replaced by its plain, repaired form before the message screen is
        // built from this item.
        this.text = MojibakeFixer.fixUtf8Mojibake(HtmlUtil.toPlainText(this.text));
        ScreenStack.push(new MessageScreen(this));
    }

    public final void paint(Graphics g) {
        int ix;
        int iy;
        int iw;
        int ih;
        ix = super.x;
        iy = super.y;
        iw = super.width;
        ih = super.height;
        // Drawing is clipped to the item plus one pixel so the drawRect edges at x + width and y +
        // height are kept.
        g.setClip(ix, iy, iw + 1, ih + 1);
        int bcol;
        if (super.selected) {
            bcol = 1394034;
        } else {
            bcol = 14344936;
        }

        // The fill colour is checked in order: deleted first, then unread (status "0"), else read.
        // The border uses a different colour when selected.
        if (this.deleted) {
            g.setColor(16710372);
        } else if (this.status.equals("0")) {
            g.setColor(15200761);
        } else {
            g.setColor(16250871);
        }

        g.fillRect(ix, iy, iw, ih);
        g.setColor(bcol);
        g.drawRect(ix, iy, iw, ih);
        // A second rectangle one pixel inside makes the border two pixels thick.
        g.drawRect(ix + 1, iy + 1, iw - 2, ih - 2);
        int padding = 4;
        ix += padding;
        iy += 8;
        if (this.icon != null) {
            g.setClip(super.x, super.y, iw + 1, ih + 1);
            // The icon is centred vertically but never placed higher than 8 pixels below the
            // item's top.
            iy = Math.max(iy, (super.height - this.icon.getHeight()) / 2 + super.y);
            g.drawImage(this.icon, ix, iy, 20);
        }

        ix += this.icon.getWidth() + 4;
        iy = super.y + 2;
        // The clip is 4 pixels narrower on the right than the item, so text stays off the border.
        g.setClip(super.x, super.y, iw + 1 - 4, ih + 1);
        // A deleted message keeps its name line but shows a fixed notice instead of the preview.
        if (this.deleted) {
            g.setColor(1394034);
            g.setFont(this.titleFont);
            g.drawString(this.titleLine, ix, iy, 20);
            iy += this.titleFont.getHeight() + 2;
            g.setColor(9472081);
            g.setFont(this.textFont);
            g.drawString("Сообщение удалено", ix, iy, 20);
        } else {
            g.setColor(1394034);
            g.setFont(this.titleFont);
            g.drawString(this.titleLine, ix, iy, 20);
            iy += this.titleFont.getHeight() + 2;
            g.setColor(0);
            g.setFont(this.textFont);
            g.drawString(this.bodyLine, ix, iy, 20);
        }

        // The clip is reset to the full screen so later drawing is not confined to this row.
        g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
    }

    /**
     * Matches the read branch of the constructor; the background changes too, because paint checks
     * status.
     */
    public final void markRead() {
        this.unread = false;
        this.status = "1";
        this.icon = ImageRegistry.getImage(ImageRegistry.LETTER_OPEN);
    }
}
