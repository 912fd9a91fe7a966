/*
 * Builds and runs a login form: label and text-field pairs plus a save checkbox inside a
 * ScrollPanel, driven by handleKey. Submitting queues a GET request on the shared network thread,
 * with this screen as the RecordWriter for the reply. writeBytes then reads the session id held in
 * Settings. Depending on that value it reports an error, rebuilds the form with a captcha image
 * and code field, asks for a numeric id, or calls finishLogin, which stores the values and
 * replaces the screen stack with a MenuScreen. The captcha image is fetched on a separate thread
 * through run(), which polls the destroyed flag.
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

public final class LoginScreen extends Screen implements RecordWriter, Runnable
{

    private TextLabel2 emailLabel;
    private TextLabel2 passwordLabel;
    private TextLabel2 captchaLabel;
    private TextLabel2 idLabel;
    private UITextField emailField;
    private UITextField passwordField;
    private UITextField captchaField;
    private UITextField idField;
    private CheckBox saveCheckbox;
    /**
     * Carries the captcha image URL and also acts as a selectable panel item; run() only downloads
     * while its animating flag is set.
     */
    private LoadingIcon captchaImage;
    private Thread loaderThread;
    /**
     * Set by dispose and onHide and cleared by onResume; run() checks it before connecting, on
     * every read chunk and before touching the form.
     */
    private boolean destroyed;
    /**
     * When true, startLogin requires the captcha code and adds it to the request URL.
     */
    private boolean captchaMode;
    /**
     * When true, the confirm key calls finishLogin instead of startLogin and the soft keys get the
     * id-mode labels.
     */
    private boolean idMode;
    /**
     * Replaced with a new panel by initForm, showCaptcha and showIdRequest rather than edited; the
     * field objects are reused, so text already typed carries over.
     */
    private ScrollPanel form;
    private Font font;

    public LoginScreen()
    {
        this.destroyed = false;
        this.captchaMode = false;
        this.idMode = false;
        this.form = null;
        this.font = M2CMidlet.getCanvas().textFont;
        // Key input is blocked while the form is built, so no key event reaches a half-built form;
        // it is unlocked again at the end.
        M2CMidlet.getCanvas().inputLocked = true;
        M2CMidlet.getCanvas().setTitle("\u0414\u041E\u0411\u0420\u041E \u041F\u041E\u0416\u0410\u041B\u041E\u0412\u0410\u0422\u042C");
        M2CMidlet.getCanvas().setInfoText("Введите email или логин и пароль");
        // Soft keys are blanked first and only given the login labels when no message is open, so
        // an open message keeps its own keys.
        M2CMidlet.getCanvas().setSoftKeys("", "");
        this.initForm();
        M2CMidlet.getCanvas().setLoading(false);
        if (!M2CMidlet.getCanvas().messageVisible)
        {
            M2CMidlet.getCanvas().setSoftKeys("\u0412\u0425\u041E\u0414", "\u041D\u0410\u0417\u0410\u0414");
        }
        M2CMidlet.getCanvas().inputLocked = false;
    }

    private void initForm()
    {
        this.emailLabel = new TextLabel2("Email или Логин:", this.font, 0x2b587a);
        this.passwordLabel = new TextLabel2("Пароль:", this.font, 0x2b587a);
        this.emailField = new UITextField("Email или Логин:", 10, 1, this.font, 0);
        this.emailField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
        this.passwordField = new UITextField("Пароль:", 10, 1, this.font, 2);
        this.passwordField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
        this.saveCheckbox = new CheckBox("Сохранить", Settings.isSaveLogin());
        // Top edge is the header height plus two spacings; bottom is the body height minus two
        // spacings. For example, header 20, spacing 4 and body 300 give top 28, bottom 292 and
        // panel height 264.
        int i = M2CMidlet.getCanvas().getHeaderHeight() + 2 * PagedCanvas.defaultSpacing;
        int j = PagedCanvas.getBodyHeight() - 2 * PagedCanvas.defaultSpacing;
        this.form = new ScrollPanel(10, i, PagedCanvas.screenWidth - 10, j - i, 7, new ListItem[] {
                    this.emailLabel, this.emailField, this.passwordLabel, this.passwordField, this.saveCheckbox
                });
        M2CMidlet.getCanvas().setInfoText("Введите email или логин и пароль");
        if (!M2CMidlet.getCanvas().messageVisible)
        {
            M2CMidlet.getCanvas().setSoftKeys("\u0412\u0425\u041E\u0414", "\u041D\u0410\u0417\u0410\u0414");
        }
        // Runs on every rebuild, so returning from id mode refills the fields from saved values
        // when saving is on.
        this.loadSavedCredentials();
    }

    private void loadSavedCredentials()
    {
        // The checkbox starts from Settings.isSaveLogin, so saved values are only loaded when
        // saving was on. A null stored value leaves the field as it was.
        if (this.saveCheckbox.checked)
        {
            String password = Settings.loadPassword();
            String email = Settings.loadEmail();
            if (email != null)
            {
                this.emailField.text = email;
            }
            if (password != null)
            {
                this.passwordField.text = password;
            }
        }
    }

    private void showCaptcha()
    {
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().setSoftKeys("\u0412\u0425\u041E\u0414", "\u041D\u0410\u0417\u0410\u0414");
        this.captchaLabel = new TextLabel2("Код:", this.font, 0x2b587a);
        this.captchaField = new UITextField("\u041A\u0430\u043F\u0442\u0447\u0430", 10, 1, this.font, 0);
        this.captchaField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
        // The same fixed id used in this image URL is sent as fcsid by startLogin in captcha mode.
        this.captchaImage = new LoadingIcon("", "http://userapi.com/data?act=captcha&csid=100000000", "http://userapi.com/data?act=captcha&csid=100000000");
        this.captchaImage.startAnimation();
        int i = M2CMidlet.getCanvas().getHeaderHeight() + 2 * PagedCanvas.defaultSpacing;
        int j = PagedCanvas.getBodyHeight() - 2 * PagedCanvas.defaultSpacing;
        // Keeps the credential items and appends the captcha image, label and code field, so the
        // user can correct the email or password alongside the code.
        this.form = new ScrollPanel(10, i, PagedCanvas.screenWidth - 10, j - i, 7, new ListItem[] {
                    this.emailLabel, this.emailField, this.passwordLabel, this.passwordField, this.saveCheckbox, this.captchaImage, this.captchaLabel, this.captchaField
                });
        this.captchaMode = true;
        // Each call starts a fresh fetch thread, because a Thread object cannot be started twice.
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    private void showIdRequest()
    {
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().setSoftKeys("\u0412\u041F\u0415\u0420\u0415\u0414", "\u041D\u0410\u0417\u0410\u0414");
        M2CMidlet.getCanvas().showMessage("Невозможно получить id. Введите ваш номер вручную.", "ОК", null, 1);
        M2CMidlet.getCanvas().setInfoText("Введите свой номер. Узнать его можно на своей странице сайта, Моя страница->Мои настройки->Ваш номер");
        this.idLabel = new TextLabel2("Ваш номер:", this.font, 0x2b587a);
        this.idField = new UITextField("Ваш номер:", 10, 1, this.font, 1);
        this.idField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
        int i = M2CMidlet.getCanvas().getHeaderHeight() + 2 * PagedCanvas.defaultSpacing;
        int j = PagedCanvas.getBodyHeight() - 2 * PagedCanvas.defaultSpacing;
        // The id form shows only the id label, the id field and the disabled checkbox. The email
        // and password fields are still held, because finishLogin saves them afterwards.
        this.saveCheckbox.setEnabled(false);
        this.form = new ScrollPanel(10, i, PagedCanvas.screenWidth - 10, j - i, 7, new ListItem[] {
                    this.idLabel, this.idField, this.saveCheckbox
                });
        this.idMode = true;
        // The saved id is only prefilled when login saving is on.
        if (this.saveCheckbox.checked)
        {
            String s = Settings.loadUserId();
            if (s != null)
            {
                this.idField.text = s;
            }
        }
    }

    /**
     * Dispatches raw key codes. Codes -1 and -2 go to the panel only when nothing is loading and
     * no message is open; -6 confirms, -7 backs out, -5 activates the selected item. Loading and
     * open messages are checked first in each branch.
     */
    public final void handleKey(int i)
    {
        switch (i)
        {
            case -2:
            case -1:
                if (!M2CMidlet.getCanvas().loading && !M2CMidlet.getCanvas().messageVisible && this.form != null)
                {
                    this.form.onKeyAction(i);
                }
                break;

            // Priority: cancel a running request, otherwise close an open message and restore the
            // soft keys for the current mode, otherwise submit the id (id mode) or the
            // credentials.
            case -6:
                if (M2CMidlet.getCanvas().loading)
                {
                    this.cancelRequest();
                }
                else if (M2CMidlet.getCanvas().messageVisible)
                {
                    M2CMidlet.getCanvas().hideMessage();
                    if (!this.idMode)
                    {
                        M2CMidlet.getCanvas().setSoftKeys("\u0412\u0425\u041E\u0414", "\u041D\u0410\u0417\u0410\u0414");
                    }
                    else
                    {
                        M2CMidlet.getCanvas().setSoftKeys("\u0412\u041F\u0415\u0420\u0415\u0414", "\u041D\u0410\u0417\u0410\u0414");
                    }
                }
                else if (this.idMode)
                {
                    this.finishLogin();
                }
                else
                {
                    this.startLogin();
                }
                break;

            // While loading this cancels; in id mode it returns to the credential form; otherwise
            // it pops this screen. An open message blocks both the return and the pop.
            case -7:
                if (M2CMidlet.getCanvas().loading)
                {
                    this.cancelRequest();
                }
                else if (this.idMode)
                {
                    if (!M2CMidlet.getCanvas().messageVisible)
                    {
                        // Both ids are cleared before the credential form is rebuilt, so the next
                        // submit starts without the earlier session and user id.
                        Settings.setSessionId(null);
                        Settings.setUserId(null);
                        this.idMode = false;
                        this.captchaMode = false;
                        this.initForm();
                    }
                }
                else if (!M2CMidlet.getCanvas().messageVisible)
                {
                    ScreenStack.pop();
                }
                break;

            // Opens the edit screen for a selected text field, restarts the captcha download when
            // the image is selected and not already animating, or toggles the save checkbox.
            case -5:
                if (!M2CMidlet.getCanvas().messageVisible && (this.form.getSelected() instanceof UITextField))
                {
                    UITextField textfield = (UITextField)this.form.getSelected();
                    textfield.showScreen();
                }
                else if (!M2CMidlet.getCanvas().messageVisible && this.captchaImage != null && !this.captchaImage.animating && (this.form.getSelected() instanceof LoadingIcon))
                {
                    this.loaderThread = new Thread(this);
                    this.loaderThread.start();
                    this.captchaImage.startAnimation();
                }
                else if (!M2CMidlet.getCanvas().messageVisible && this.saveCheckbox != null && (this.form.getSelected() instanceof CheckBox))
                {
                    this.saveCheckbox.toggle();
                }
                break;
        }
    }

    /**
     * Writes the entered values to Settings: the store calls when the save box is checked, the set
     * calls otherwise. It then puts a MenuScreen on a cleared stack. An empty id in id mode
     * returns before anything is written. An exception while saving is printed, and navigation
     * still happens.
     */
    private void finishLogin()
    {
        try
        {
            if (this.idMode)
            {
                if (this.idField == null || this.idField.text == null || this.idField.text.equals(""))
                {
                    M2CMidlet.getCanvas().showMessage("Введите ваш номер", "ОК", null, 1);
                    return;
                }
                if (this.saveCheckbox != null && this.saveCheckbox.checked)
                {
                    Settings.storeUserId(this.idField.text);
                }
                else
                {
                    Settings.setUserId(this.idField.text);
                }
            }
            if (this.saveCheckbox != null && this.saveCheckbox.checked)
            {
                Settings.storeEmail(this.emailField.text);
                Settings.storePassword(this.passwordField.text);
                Settings.setSaveLogin(true);
            }
            else
            {
                Settings.setEmail(this.emailField.text);
                Settings.setPassword(this.passwordField.text);
                Settings.setSaveLogin(false);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.clear();
        ScreenStack.push(new MenuScreen(null));
    }

    /**
     * Builds a login GET URL with the URL-encoded email and password, and in captcha mode also the
     * fixed captcha id and the encoded code. It queues the request with this screen as the reply
     * writer. Input is refused only when email and password are both empty, or when the code is
     * empty in captcha mode.
     */
    private void startLogin()
    {
        String email = this.emailField.text;
        String password = this.passwordField.text;
        if ((email == null || email.equals("")) && (password == null || password.equals("")))
        {
            M2CMidlet.getCanvas().showMessage("Пустой Email или пароль недопустим", "ОК", null, 1);
            return;
        }
        if (this.captchaMode)
        {
            String captchaCode = this.captchaField.text;
            if (captchaCode == null || captchaCode.equals(""))
            {
                M2CMidlet.getCanvas().showMessage("Пустой код недопустим", "ОК", null, 1);
                return;
            }
            MultipartRequest request = new MultipartRequest();
            request.url = (new StringBuffer()).append("http://login.userapi.com/auth?login=force&site=1&email=").append(UrlEncoder.encode(email)).append("&pass=").append(UrlEncoder.encode(password)).append("&fcsid=").append("100000000").append("&fccode=").append(UrlEncoder.encode(this.captchaField.text)).toString();
            request.method = "GET";
            request.isLogin = true;
            NetworkRequest task = new NetworkRequest(request, this, -1);
            M2CMidlet.getNetworkThread().enqueue(task);
        }
        else
        {
            MultipartRequest request = new MultipartRequest();
            request.url = (new StringBuffer()).append("http://login.userapi.com/auth?login=force&site=1&email=").append(UrlEncoder.encode(email)).append("&pass=").append(UrlEncoder.encode(password)).toString();
            request.method = "GET";
            request.isLogin = true;
            NetworkRequest task = new NetworkRequest(request, this, -1);
            M2CMidlet.getNetworkThread().enqueue(task);
        }
    }

    /**
     * Asks the network thread to cancel this screen's request and puts back the login soft keys;
     * both -6 and -7 call it while loading.
     */
    private void cancelRequest()
    {
        M2CMidlet.getNetworkThread().cancel(this);
        M2CMidlet.getCanvas().setSoftKeys("\u0412\u0425\u041E\u0414", "\u041D\u0410\u0417\u0410\u0414");
    }

    public final void paint(Graphics g)
    {
        if (this.form != null)
        {
            this.form.paint(g);
        }
    }

    /**
     * Sets destroyed first, so a running captcha thread returns at its next check. It then drops
     * every reference and asks for garbage collection.
     */
    public final void dispose()
    {
        this.destroyed = true;
        this.saveCheckbox = null;
        this.idField = null;
        this.idLabel = null;
        this.emailLabel = null;
        this.passwordLabel = null;
        this.captchaLabel = null;
        this.emailField = null;
        this.passwordField = null;
        this.captchaField = null;
        this.captchaImage = null;
        this.font = null;
        this.form = null;
        this.loaderThread = null;
        System.gc();
    }

    /**
     * Reply callback for the login request. The byte array is not read; the outcome comes from
     * Settings.getSessionId. Values -1 and -4 show a credentials error. Values -2 and -3 show an
     * error and switch to the captcha form. Any other value longer than two characters counts as
     * success. A null or shorter value reports that no session could be opened.
     */
    public final void writeBytes(NetworkRequest networkrequest, byte abyte0[])
    {
        try
        {
            if (Settings.getSessionId() != null)
            {
                if (Settings.getSessionId().equals("-1"))
                {
                    M2CMidlet.getCanvas().showMessage("Неправильный email или пароль", "ОК", null, 1);
                }
                else if (Settings.getSessionId().equals("-2"))
                {
                    M2CMidlet.getCanvas().showMessage("Неправильный captcha код", "ОК", null, 1);
                    // Each rejected code rebuilds the captcha form and starts a fresh image
                    // download.
                    this.showCaptcha();
                }
                else if (Settings.getSessionId().equals("-3"))
                {
                    M2CMidlet.getCanvas().showMessage("Неправильный email или пароль", "ОК", null, 1);
                    this.showCaptcha();
                }
                else if (Settings.getSessionId().equals("-4"))
                {
                    M2CMidlet.getCanvas().showMessage("Неправильный email или пароль", "ОК", null, 1);
                }
                else if (Settings.getSessionId() != null && Settings.getSessionId().length() > 2)
                {
                    // On success, a known user id finishes the login at once; without one, the
                    // user is asked to enter the id by hand.
                    if (Settings.getUserId() != null)
                    {
                        this.finishLogin();
                    }
                    else
                    {
                        this.showIdRequest();
                    }
                }
                else
                {
                    M2CMidlet.getCanvas().showMessage("Невозможно открыть сессию", "ОК", null, 1);
                }
            }
            else
            {
                M2CMidlet.getCanvas().showMessage("Невозможно открыть сессию", "ОК", null, 1);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final void writeString(NetworkRequest networkrequest, String s)
    {
        // Any text reply for this screen's request is shown unchanged in a message box.
        M2CMidlet.getCanvas().showMessage(s, "ОК", null, 1);
    }

    /**
     * Restores the title and info text on return. The soft keys are only reset when idle and no
     * message is open, using the labels for the current mode. Clearing destroyed lets a later
     * captcha download proceed.
     */
    public final void onResume()
    {
        M2CMidlet.getCanvas().setTitle("\u0414\u041E\u0411\u0420\u041E \u041F\u041E\u0416\u0410\u041B\u041E\u0412\u0410\u0422\u042C");
        M2CMidlet.getCanvas().setInfoText("Введите email или логин и пароль");
        if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading)
        {
            if (!this.idMode)
            {
                M2CMidlet.getCanvas().setSoftKeys("\u0412\u0425\u041E\u0414", "\u041D\u0410\u0417\u0410\u0414");
            }
            else
            {
                M2CMidlet.getCanvas().setSoftKeys("\u0412\u041F\u0415\u0420\u0415\u0414", "\u041D\u0410\u0417\u0410\u0414");
            }
        }
        this.destroyed = false;
    }

    public final void onHide()
    {
        // Stops an in-flight captcha download at its next check; the thread itself is not
        // interrupted, only its reference dropped.
        this.destroyed = true;
        this.loaderThread = null;
    }

    public final void onAutoRefresh()
    {
    }

    /**
     * Downloads the captcha image over HTTP and hands it to captchaImage, then re-lays out the
     * form. An IOException leaves image null, and that null is still passed to setImage.
     */
    public final void run()
    {
        Image image = null;
        if (this.captchaImage != null && this.captchaImage.animating)
        {
            String url = this.captchaImage.url;
            HttpConnection httpconnection = null;
            DataInputStream datainputstream = null;
            if (this.destroyed)
            {
                return;
            }
            try
            {
                httpconnection = (HttpConnection)Connector.open(url);
                // A length of -1 means the server sent no length, so the chunked path is used;
                // otherwise exactly that many bytes are read with readFully.
                int i = (int)httpconnection.getLength();
                byte data[];
                if (i == -1)
                {
                    // Length unknown: read in 512-byte chunks, growing the buffer as needed
                    int j = 0;
                    datainputstream = new DataInputStream(httpconnection.openInputStream());
                    data = new byte[512];
                    int bytesRead;
                    do
                    {
                        if (this.destroyed)
                        {
                            return;
                        }
                        // Before each read the buffer is grown so that 512 bytes fit past offset
                        // j. For example, after a first read of 300 bytes, j is 300, and 512 <
                        // 812, so the buffer grows to 812 and the old bytes are copied over.
                        if (data.length < j + 512)
                        {
                            byte grown[] = new byte[j + 512];
                            System.arraycopy(data, 0, grown, 0, data.length);
                            data = grown;
                        }
                        bytesRead = datainputstream.read(data, j, 512);
                        // read returns -1 at end of stream, which ends the loop; a read of 0
                        // leaves j unchanged.
                        if (bytesRead > 0)
                        {
                            j += bytesRead;
                        }
                    }
                    while (bytesRead != -1);
                    // i becomes the filled byte count, so createImage decodes only real data and
                    // not the spare tail.
                    i = j;
                }
                else
                {
                    data = new byte[i];
                    datainputstream = new DataInputStream(httpconnection.openInputStream());
                    datainputstream.readFully(data);
                }
                image = Image.createImage(data, 0, i);
            }
            catch (IOException ioexception) { }
            finally
            {
                // The stream is closed before the connection, and any close failure is ignored.
                try
                {
                    if (datainputstream != null)
                    {
                        datainputstream.close();
                    }
                    if (httpconnection != null)
                    {
                        httpconnection.close();
                    }
                }
                catch (IOException ioexception1) { }
            }
        }
        if (this.destroyed)
        {
            return;
        }
        this.captchaImage.setImage(image);
        this.form.relayout();
    }

}
