// Stand-in for the social network's server: starts it (UserApiServer) and then MicroEmulator's window
// with the MIDlet jar, the emulator's JVM reaching the server as its HTTP proxy.
package userapi;

public final class Start {
    /** args: [port (default 8089), MIDlet jar path (default target/m2c.jar)] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        UserApiServer server = UserApiServer.start(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.out.println("userapi stand-in on 127.0.0.1:" + server.port());
        org.microemu.app.Main.main(new String[] {args.length > 1 ? args[1] : "target/m2c.jar"});
    }
}
