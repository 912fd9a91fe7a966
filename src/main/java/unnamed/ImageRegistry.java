/*
 * Maps small integer ids to bundled PNG images. Each image is loaded on first request and cached
 * in a static array for later calls. Ids come from a counter in the static initializer, so each
 * id's position must match its entry in the path table.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageRegistry {

    private static int nextId = 0;

    public static final int BROKEN;
    public static final int AUDIO;
    public static final int LOADING_DOT;
    public static final int COMMENT;
    public static final int LETTER_OPEN;
    public static final int LETTER_CLOSE;
    public static final int USER;
    public static final int GRAFFITI;
    public static final int PHOTO;
    public static final int VIDEO;
    /**
     * COUNT is taken last, so it equals the number of ids and sizes the cache.
     */
    public static final int COUNT;

    // ids are handed out in order, matching the entries of imagePaths
    static {
        BROKEN = nextId++;
        AUDIO = nextId++;
        LOADING_DOT = nextId++;
        COMMENT = nextId++;
        LETTER_OPEN = nextId++;
        LETTER_CLOSE = nextId++;
        USER = nextId++;
        GRAFFITI = nextId++;
        PHOTO = nextId++;
        VIDEO = nextId++;
        COUNT = nextId++;
    }

    private static Image[] images = new Image[COUNT];

    /**
     * Indexed by id, so adding an image means adding a constant before COUNT and a path at the
     * same position here.
     */
    private static final String[] imagePaths = {
            "/broken.png",
            "/audio.png",
            "/loading_dot.png",
            "/comment.png",
            "/letter_open.png",
            "/letter_close.png",
            "/user.png",
            "/graffiti.png",
            "/photo.png",
            "/video.png"
    };

    private static void loadImage(int id) {
        if (id < 0 || id >= COUNT) {
            System.out.println("imgID: " + id + " is invalid");
        }

        try {
            images[id] = Image.createImage(imagePaths[id]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Image getImage(int id) {
        // A failed load leaves the slot null, so the next call tries the resource again.
        if (images[id] == null) {
            loadImage(id);
        }

        return images[id];
    }
}
