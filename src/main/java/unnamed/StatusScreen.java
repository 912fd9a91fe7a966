/*
 * Shows a one-field form for editing the user's status, seeded from the sixth entry of the given
 * array, with an options menu holding edit and delete commands. Key codes from the canvas move
 * focus inside a scroll panel, open the field's editor, answer or close canvas messages, or pop
 * the screen. Edit and delete each enqueue a GET request on the shared network thread with this
 * screen as its writer, and the request tag (1 for edit, 2 for delete) tells writeBytes which
 * reply it holds. A reply whose "ok" value is "1" updates the profile listener; after a parsed
 * reply the screen pops itself.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class StatusScreen extends Screen implements RecordWriter, CommandListener2 {
    
    private TextLabel2 statusLabel;
    private UITextField statusField;
    private ScrollPanel itemForm = null;
    private TextLabel editCommand = new TextLabel("Изменить статус");
    private TextLabel deleteCommand = new TextLabel("Удалить статус");
    private Font font = M2CMidlet.getCanvas().textFont;
    private String[] statusValues;
    private ProfileScreen listener;    
            

   /**
    * Input stays locked while the form and commands are built. Soft keys are blanked first and
    * only labelled at the end, and only if no canvas message is showing.
    */
   public StatusScreen(String[] statusValues, ProfileScreen listener) {
        // Блокируем ввод и ставим заголовок
        M2CMidlet.getCanvas().inputLocked = true;
        M2CMidlet.getCanvas().setTitle("НОВЫЙ СТАТУС");
        M2CMidlet.getCanvas().setInfoText(null);
        M2CMidlet.getCanvas().setSoftKeys("", "");
        this.listener = listener;
        this.statusValues = statusValues;
        
        createComponents();
        setupCommands();

        // Устанавливаем значения кнопок софт-меню. Если показано сообщение,
        // то кнопок нет
        if (M2CMidlet.getCanvas().messageVisible == false) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }

        // Оповещаем холст, что загрузка окончена и убираем блокировку ввода
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().inputLocked = false;
    }


    private void createComponents() {
        statusLabel = new TextLabel2("Ваш Статус:", font, 0x2b587a);
        statusField = new UITextField("Ваш Статус:", 10, 5, font, 0);
        // statusValues needs at least six entries; index 5 holds the current status, and a shorter
        // array throws here.
        statusField.text = statusValues[5];
        // The field is capped at 90% of the screen width, so a 240 px screen gives 216 px.
        statusField.limitWidth((int) (PagedCanvas.screenWidth * 0.9));


        // Панель занимает область между заголовком и нижней границей тела экрана
        int top = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
        int bottom = M2CMidlet.getCanvas().getBodyHeight() - PagedCanvas.defaultSpacing;
        itemForm = new ScrollPanel(10, top, PagedCanvas.screenWidth - 10, bottom - top,
                7, new ListItem[] { statusLabel, statusField });
       
    }

    private void setupCommands() {
        // Команды меню опций
        clearItems();
        addItem(editCommand);
        addItem(deleteCommand);
    }


    public final void handleKey(int k) {
        // Keys -1 to -4 go to the panel unless loading. -5 opens the selected field. -7 cancels a
        // pending request, else closes a message, else pops the screen. -6 only acts on a visible
        // message.
        switch (k) {
            case -1:
            case -2:
            case -3:
            case -4:
                {
                    if (M2CMidlet.getCanvas().loading == true) {
                        return;
                    }

                    if (itemForm != null) {
                        itemForm.onKeyAction(k);
                    }
                }
                break;

            case -5:
                {
                    // Открываем редактирование выбранного поля ввода
                    if (itemForm.getSelected() instanceof UITextField) {
                        UITextField tf = (UITextField) itemForm.getSelected();
                        tf.showScreen();
                    }

                }
                break;

            case -7:
                {
                    if (M2CMidlet.getCanvas().loading == true) {
                        cancelRequest();
                    } else if (M2CMidlet.getCanvas().messageVisible == true) {
                        M2CMidlet.getCanvas().hideMessage();
                        M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                    } else {
                        // pop disposes this screen and nulls its fields, so the method returns at
                        // once.
                        ScreenStack.pop();
                        return;
                    }
                }
                break;


            case -6:
                {
                    if (M2CMidlet.getCanvas().loading == true) {
                        return;
                    }

                    if (M2CMidlet.getCanvas().messageVisible == true) {
                        // The delete confirmation is recognised by exact text match with the
                        // prompt shown in onCommand, so both strings must stay identical.
                        if (M2CMidlet.getCanvas().messageText.equals("Вы действительно хотите удалить статус?")) {
                            M2CMidlet.getCanvas().hideMessage();
                            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                            sendDeleteRequest();
                        } else {
                            M2CMidlet.getCanvas().hideMessage();
                            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                        }
                    }

                }
                break;
        }
    }

    public final void dispose() {
        statusLabel = null;
        statusField = null;
        listener = null;
        itemForm = null;
        statusValues = null;
        font = null;

        System.gc();
    }

    private void sendDeleteRequest() {
        MultipartRequest r = new MultipartRequest();
        r.url = "http://userapi.com/data?act=clear_activity&sid=" + Settings.getSessionId();
        r.method = "GET";

        NetworkRequest task = new NetworkRequest(r, this, 2);
        M2CMidlet.getNetworkThread().enqueue(task);

    }
    
    private void sendEditRequest() {
        String status = statusField.text;        
        // The typed status is URL-encoded before it is joined into the query string, so spaces or
        // ampersands in it cannot break the URL.
        status = UrlEncoder.encode(status);

        MultipartRequest r = new MultipartRequest();
        r.url = "http://userapi.com/data?act=set_activity&text=" + status + "&sid=" + Settings.getSessionId();
        r.method = "GET";

        // Tag 1 lets writeBytes tell this edit reply from a delete reply.
        NetworkRequest task = new NetworkRequest(r, this, 1);
        M2CMidlet.getNetworkThread().enqueue(task);
    }


    private void cancelRequest() {
            // Cancellation is keyed on this screen as the writer, and the normal soft keys come
            // back.
            M2CMidlet.getNetworkThread().cancel(this);
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");     
    }

    public final void paint(Graphics g) {
        if (itemForm != null) {
            itemForm.paint(g);
        }      
    }

    public final void onHide() {
    }

    public final void onResume() {
        M2CMidlet.getCanvas().setTitle("НОВЫЙ СТАТУС");
        M2CMidlet.getCanvas().setInfoText(null);
        // Soft keys are restored only when neither a message nor a load is in progress.
        if ((M2CMidlet.getCanvas().messageVisible == false) && (M2CMidlet.getCanvas().loading == false)) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
    }

    public final void onAutoRefresh() {
    }

    public final void writeString(NetworkRequest rq, String s) {

        // A text reply is shown to the user as-is, with a single OK button.
        M2CMidlet.getCanvas().showMessage(s, "ОК", null, 1);
    }

    public final void writeBytes(NetworkRequest rq, byte[] b) {
        try {
	    // 1 - изменение статуса, 2 - удаление статуса
	    if (rq.tag == 1) {    
        
		String jsonbuf = new String(b);
		JsonObject json = null;
        
		try {            
		    json = new JsonObject(jsonbuf);

		    // The "ok" value is compared as the string "1", whatever JSON type it holds.
		    String ok = json.get("ok").toString();
		    
		    if (ok.equals("1")) {
		        M2CMidlet.getCanvas().showMessage("Статус был изменен", "ОК", null, 0);
			// The listener gets the raw, unencoded text. This and the pop below must follow this
			// order, since pop calls dispose, which nulls listener and statusField.
			listener.updateStatus(statusField.text);
		    } else {
		        M2CMidlet.getCanvas().showMessage("Невозможно изменить статус", "ОК", null, 1);
		    }
		    
		    // The screen pops on success and on failure alike, so the result message stays visible
		    // over the screen underneath.
		    ScreenStack.pop();		    
		    
		} catch (JsonException e) {
		    e.printStackTrace();
		    M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
		    return;
		}

	    } else if (rq.tag == 2) {
		String jsonbuf = new String(b);
		JsonObject json = null;
        
		try {            
		    json = new JsonObject(jsonbuf);

		    String ok = json.get("ok").toString();
		    
		    if (ok.equals("1")) {
		        M2CMidlet.getCanvas().showMessage("Статус был удален", "ОК", null, 0);
			
			// Null tells the listener that the status is now empty.
			listener.updateStatus(null);
		    } else {
		        M2CMidlet.getCanvas().showMessage("Невозможно удалить статус", "ОК", null, 1);
		    }
		    
		    ScreenStack.pop();
		} catch (JsonException e) {
		    e.printStackTrace();
		    M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
		}

	    }
            
        } catch (Exception err) {
	    err.printStackTrace();
        }

    }


    public final void onCommand(TextLabel cmd) {

	if (cmd == deleteCommand) {
	    // Delete first asks for confirmation; the request is only sent from the -6 key handler
	    // when this exact prompt is showing.
	    M2CMidlet.getCanvas().showMessage("Вы действительно хотите удалить статус?", "ДА", "НЕТ", 2);
            return;
	}
	if (cmd == editCommand) {
	    sendEditRequest();
            return;
	}
	
    }

}
