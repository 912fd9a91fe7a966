/*
 * Starts the app and keeps its shared objects (KeyCodes, PagedCanvas, Display, NetworkThread) in
 * static fields that other classes read through the static getters. The first startApp builds and
 * runs the canvas, creates the network queue and pushes the first screen. Later startApp calls
 * only wake the canvas. The canvas, display and network getters return null until startApp has
 * run.
 */
package m2c.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyCodes;
import unnamed.MainMenuScreen;
import unnamed.PagedCanvas;
import unnamed.ScreenStack;
import unnamed.NetworkThread;

/**
 * Логика MIDlet 
 */
public class M2CMidlet extends MIDlet {
    private static KeyCodes device;
    private  static PagedCanvas canvas;   
    private static Display display;   
    private Thread canvasThread;     
    private static NetworkThread networkQueue;
    
    public M2CMidlet() {
        // The field is static, so screen settings are read once per loaded class even if the
        // MIDlet is constructed again.
        if (device == null) {
            device = new KeyCodes();
            device.readScreenSettings();
            
        }
    }
    
    /**
     * Инициализировать и загрузить экран входа 
     */
    public void startApp() {
        
        
        // A null canvas marks the first start. When startApp runs again after pauseApp, only
        // showNotify is called, and the existing screens and threads are kept.
        if (canvas == null) { 
            canvas = new PagedCanvas(this);
            canvasThread = new Thread(canvas);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);        
            // If full-screen mode fails, the error is only logged and startup continues.
            try {
                canvas.setFullScreenMode(true);
            } catch(Exception e) {
                e.printStackTrace();
            }
            canvasThread.start();
            networkQueue = new NetworkThread();
            M2CMidlet.getCanvas().setLoading(true);
            ScreenStack.push(new MainMenuScreen(null));
            
        } else {
            canvas.showNotify();
        }
    }
    
    /**
     * Неиспользуется 
     * @param unconditional
     */
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Вызвать canvas.hideNotify()
     */
    public void pauseApp() {
        canvas.hideNotify();
    }
     
    /**
     * Выход из приложения
     */
    public static void exit() {
        
        // Both fields are set only in startApp, so exit must not be called before it.
        networkQueue.stop();
        canvas.stop();
    }
    
    /**
     * Получить canvas
     * @return
     */
    public static PagedCanvas getCanvas() {
        return canvas;
    }    

    /**
     * Получить объект KeyCodes
     * @return
     */
    public static KeyCodes getDevice() {
        return device;
    }
    
    /**
     * Получить Display
     * @return
     */
    public static Display getDisplay() {
      return display;
    }
 
    /**
     * Получить NetworkThread
     * @return
     */
    public static NetworkThread getNetworkThread() {
        return networkQueue;
    }
}
