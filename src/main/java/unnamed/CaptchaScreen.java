/*
 * Shows a captcha for a request that needs one: a background thread downloads the image over HTTP
 * into a LoadingIcon while the user types the code into a text field inside a scroll panel. On
 * submit, the code and a fixed captcha id are appended to the held request's URL, and the request
 * is queued on the network thread with this screen as its RecordWriter. When writeBytes or
 * writeString is called, the screen pops itself and hands the reply to the original listener. The
 * loader thread and the UI share the cancelled flag, which dispose and onHide set so that a late
 * download stops without touching the cleared fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

public class CaptchaScreen extends Screen implements Runnable, RecordWriter {
    private TextLabel2 codeLabel;
    private UITextField captchaInput;
    private LoadingIcon captchaImage;
    private Thread worker;
    /**
     * Set by dispose and onHide and never cleared. run checks it before connecting, on every chunk
     * of the unknown-length read, and before handing the image over, so any loader started after
     * it is set returns without loading.
     */
    private boolean cancelled = false;
    private ScrollPanel form = null;
    private Font font;
    private MultipartRequest request;
    private RecordWriter listener;
    private int tag;

    public CaptchaScreen(MultipartRequest req, RecordWriter listener, int tag) {
        this.font = M2CMidlet.getCanvas().textFont;
        // Input stays locked while the screen is being built and is released as the last step of
        // the constructor.
        M2CMidlet.getCanvas().inputLocked = true;
        this.request = req;
        this.listener = listener;
        this.tag = tag;
        M2CMidlet.getCanvas().hideMessage();
        M2CMidlet.getCanvas().setTitle("");
        M2CMidlet.getCanvas().setInfoText("");
        M2CMidlet.getCanvas().setSoftKeys("", "");
        this.codeLabel = new TextLabel2("Код:", this.font, 8421504);
        this.captchaInput = new UITextField("Капча", 10, 1, this.font, 0);
        this.captchaInput.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
        // The csid value in this URL is the same literal that submitCode sends as fcsid.
        this.captchaImage = new LoadingIcon("", "http://userapi.com/data?act=captcha&csid=100000000", "http://userapi.com/data?act=captcha&csid=100000000");
        // The animation is started before the worker because run only downloads while the icon is
        // animating; the worker also reads the URL from the icon.
        this.captchaImage.startAnimation();
        // The panel starts two spacings below the header and ends two spacings above the bottom of
        // the body area. For example, with a header of 20, spacing 4 and body height 300, Y is 28,
        // H becomes 292 and the panel is 264 high.
        int Y = 2 * PagedCanvas.defaultSpacing + M2CMidlet.getCanvas().getHeaderHeight();
        int H = PagedCanvas.getBodyHeight();
        H -= 2 * PagedCanvas.defaultSpacing;
        // The panel is inset 10 pixels on the left and holds the image, the label and the input in
        // that order; key -5 picks its action from the type of the selected item.
        this.form = new ScrollPanel(10, Y, PagedCanvas.screenWidth - 10, H - Y, 7, new ListItem[]{this.captchaImage, this.codeLabel, this.captchaInput});
        this.worker = new Thread(this);
        this.worker.start();
        // The worker may still be downloading here, so the title, hint and soft keys are set
        // straight away and the image is filled in when run finishes.
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().setTitle("ВВЕДИТЕ КОД");
        M2CMidlet.getCanvas().setInfoText("Введите код c картинки");
        M2CMidlet.getCanvas().setSoftKeys("ОТПРАВИТЬ", "ОТМЕНА");
        M2CMidlet.getCanvas().inputLocked = false;
    }

    /**
     * Keys -7 and -6 do nothing while the canvas is loading. -7 pops the screen unless a message
     * is shown, and -6 dismisses a shown message or else submits the code. -5, which ignores
     * loading, edits the selected text field or reloads the image. -1 and -2 move through the
     * panel unless loading or a message is shown.
     */
    public final void handleKey(int keyCode) {
        switch(keyCode) {
            case -7:
                if (M2CMidlet.getCanvas().loading) {
                    return;
                }

                if (!M2CMidlet.getCanvas().messageVisible) {
                    ScreenStack.pop();
                    return;
                }
                break;
            case -6:
                if (M2CMidlet.getCanvas().loading) {
                    return;
                }

                if (M2CMidlet.getCanvas().messageVisible) {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("ОТПРАВИТЬ", "ОТМЕНА");
                    return;
                }

                // No message can be shown at this point, since that case returned above, so this
                // branch always submits.
                if (!M2CMidlet.getCanvas().messageVisible) {
                    this.submitCode();
                }
                break;
            case -5:
                UITextField field;
                // Both -5 branches need no message on screen and the image not animating, so no
                // second loader starts while one is running and the field cannot be opened during
                // a download.
                if (!M2CMidlet.getCanvas().messageVisible && !this.captchaImage.animating && this.form.getSelected() instanceof UITextField) {
                    field = (UITextField)this.form.getSelected();
                    field.showScreen();
                }
                if (!M2CMidlet.getCanvas().messageVisible && !this.captchaImage.animating && this.form.getSelected() instanceof LoadingIcon) {
                    // Selecting the image reloads it: a fresh worker runs the same download into
                    // the same icon.
                    this.worker = new Thread(this);
                    this.worker.start();
                    this.captchaImage.startAnimation();
                    return;
                }
                break;
            case -2:
            case -1:
                if (M2CMidlet.getCanvas().loading || M2CMidlet.getCanvas().messageVisible) {
                    return;
                }

                if (this.form != null) {
                    this.form.onKeyAction(keyCode);
                    return;
                }
        }

    }

    public final void paint(Graphics g) {
        if (this.form != null) {
            this.form.paint(g);
        }

    }

    /**
     * Setting cancelled lets a worker that is still downloading return instead of using the fields
     * nulled here.
     */
    public final void dispose() {
        this.form = null;
        this.cancelled = true;
        this.worker = null;
        this.codeLabel = null;
        this.captchaInput = null;
        this.captchaImage = null;
        this.form = null;
        this.font = null;
        this.request = null;
        this.listener = null;
    }

    /**
     * Shows the loading state, then rewrites the held request in place. Any earlier &fcsid part
     * and everything after it is cut off before the new parameters are appended, so submitting
     * again does not pile up parameters.
     */
    public final void submitCode() {
        M2CMidlet.getCanvas().setLoading(true);
        MultipartRequest req = this.request;
        String u = this.request.url;
        int pos;
        if ((pos = u.indexOf("&fcsid")) != -1) {
            u = u.substring(0, pos);
        }

        // For example, "?act=x&fcsid=1&fccode=ab" is cut back to "?act=x", then gets
        // "&fcsid=100000000&fccode=" followed by the URL-encoded input.
        req.url = u + "&fcsid=" + "100000000" + "&fccode=" + UrlEncoder.encode(this.captchaInput.text);
        // this screen is the callback, so it can close itself before passing the result on; the
        // request keeps the tag the listener sent it with
        NetworkRequest nreq = new NetworkRequest(req, this, this.tag);
        M2CMidlet.getNetworkThread().enqueue(nreq);
    }

    public final void writeBytes(NetworkRequest request, byte[] data) {
        // this screen is taken off the stack first, so the listener's own screen is on top when
        // it gets the result
        RecordWriter listener = this.listener;
        // The listener was read before popping, so the call below does not use the field, which
        // dispose clears.
        ScreenStack.pop();
        listener.writeBytes(request, data);
    }

    /**
     * Same order as writeBytes: pop this screen, then pass the string reply to the listener copied
     * beforehand.
     */
    public final void writeString(NetworkRequest request, String data) {
        RecordWriter listener = this.listener;
        ScreenStack.pop();
        listener.writeString(request, data);
    }

    /**
     * Title and hint are always restored, but the soft keys only when neither a message nor the
     * loading state is showing; otherwise the soft keys are left as they are.
     */
    public final void onResume() {
        M2CMidlet.getCanvas().setTitle("ВВЕДИТЕ КОД");
        M2CMidlet.getCanvas().setInfoText("Введите код c картинки");
        if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) {
            M2CMidlet.getCanvas().setSoftKeys("ОТПРАВИТЬ", "ОТМЕНА");
            return;
        }

    }

    /**
     * Hiding stops any running download, and since cancelled is never reset, a reload started
     * later also returns at once.
     */
    public final void onHide() {
        this.cancelled = true;
        this.worker = null;
    }

    /**
     * Downloads the icon's URL only while the icon is animating, then, unless cancelled, hands the
     * result to the icon and re-lays out the panel. The image is null when no download ran or it
     * failed.
     */
    public void run() {
        Image image = null;
        if (this.captchaImage != null && this.captchaImage.animating) {
            String url = this.captchaImage.url;
            HttpConnection con = null;
            DataInputStream in = null;
            if (this.cancelled) {
                return;
            }

            try {
                con = (HttpConnection)Connector.open(url);
                // getLength returns -1 when the server sends no content length, which selects the
                // chunked read below.
                int cl = (int)con.getLength();
                byte[] data;
                if (cl == -1) {
                    // unknown length: read in chunks of up to 512 bytes until the end of the stream
                    in = new DataInputStream(con.openInputStream());
                    data = new byte[512];
                    cl = 0;
                    int nr;

                    do {
                        if (this.cancelled) {
                            return;
                        }

                        // The buffer grows by 512 bytes whenever fewer than 512 are free after the
                        // data read so far. With 512 bytes stored in a 512 array it becomes 1024,
                        // while the first pass, with nothing stored, keeps the initial 512.
                        if (data.length < cl + 512) {
                            byte[] grown = new byte[cl + 512];
                            System.arraycopy(data, 0, grown, 0, data.length);
                            data = grown;
                        }
                        nr = in.read(data, cl, 512);
                        // A read of 0 adds nothing and the loop goes on; only -1 ends it, leaving
                        // cl as the total byte count.
                        if (nr > 0) {
                            cl += nr;
                        }
                    } while(nr != -1);
                } else {
                    data = new byte[cl];
                    in = new DataInputStream(con.openInputStream());
                    // readFully blocks until all cl bytes arrive and throws EOFException, an
                    // IOException, if the stream ends sooner.
                    in.readFully(data);
                }

                // Only the first cl bytes are decoded; the rest of a grown buffer is unused
                // capacity.
                image = Image.createImage(data, 0, cl);
            } catch (IOException e) {
                // the image stays null when loading fails
            } finally {
                // Errors on closing are ignored, so they cannot replace the image result.
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (con != null) {
                        con.close();
                    }
                } catch (IOException ignored) {
                }

            }
        }

        if (this.cancelled) {
            return;
        }

        // A failed or skipped download passes null here.
        this.captchaImage.setImage(image);
        this.form.relayout();
    }

    /**
     * Auto refresh has no effect on this screen.
     */
    public final void onAutoRefresh() {
    }
}
