package m2c.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Device;
import unnamed.LoginScreen;
import unnamed.MainCanvas;
import unnamed.Navigator;
import unnamed.NetworkQueue;

/**
 * Логика MIDlet 
 */
public class M2CMidlet extends MIDlet {
    private static Device device;
    private  static MainCanvas canvas;   
    private static Display display;   
    private Thread canvasThread;     
    private static NetworkQueue networkQueue;
    
    public M2CMidlet() {
        if (device == null) {
            device = new Device();
            device.init();
            
        }
    }
    
    /**
     * Инициализировать и загрузить экран входа 
     */
    public void startApp() {
        
        
        if (canvas == null) { 
            canvas = new MainCanvas(this);
            canvasThread = new Thread(canvas);
            display = Display.getDisplay(this);
            display.setCurrent(canvas);        
            try {
                canvas.setFullScreenMode(true);
            } catch(Exception e) {
                e.printStackTrace();
            }
            canvasThread.start();
            networkQueue = new NetworkQueue();
            M2CMidlet.getCanvas().setLoading(true);
            Navigator.push(new LoginScreen(null));
            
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
        
        networkQueue.stop();
        canvas.stop();
    }
    
    /**
     * Получить canvas
     * @return
     */
    public static MainCanvas getCanvas() {
        return canvas;
    }    

    /**
     * Получить объект Device
     * @return
     */
    public static Device getDevice() {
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
     * Получить NetworkQueue
     * @return
     */
    public static NetworkQueue getNetworkThread() {
        return networkQueue;
    }
}
