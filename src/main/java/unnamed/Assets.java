/*
 * Loads the game's graphics, fonts and music from the application's resources, keeps them, and
 * hands them out by slot index. init runs loadGameData, which fills the four sprite sheets and
 * three fonts in a fixed order while raising loadStep, and then calls finishLoading to set the
 * final step. loadIntros loads the intro images separately; releaseIntro frees them one at a time
 * and release frees everything. getMusic builds a new Player on every call and does not cache it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Assets {
	/**
	 * Each slot stays null until loadGameData fills it, and becomes null again after release.
	 */
	private static SpriteSheet[] sprites;
	private static BitmapFont[] fonts;
	private static Image[] intros;
	/**
	 * Progress value that other code reads: 0 before loading, 3 to 21 in steps of 3 while assets
	 * load, and 27 once finishLoading runs.
	 */
	public static int loadStep;


	public Assets() {
		super();
	}

	static {
		sprites = new SpriteSheet[4];
		fonts = new BitmapFont[3];
		intros = new Image[2];
		loadStep = 0;
	}
	
    /**
     * Any exception ends loading silently. loadStep then stays at the last step reached, and
     * the remaining slots stay null.
     */
    public static void init() {
        try {
            loadGameData();
            finishLoading();
        } catch (Exception e) {
            System.err.println("loadAllResources failure..." + e.toString());
        }
    }

    public static String dataPath(String path) {
        return "/data/" + path;
    }

    public static Image loadSprite(String path) throws IOException {
        // For "intro_1" this builds "/sprite/intro_1.png"; Image.createImage throws IOException
        // when the resource is absent.
        String p = "/sprite/" + path + ".png";
        return Image.createImage(p);
    }

    private static Image loadFont(String path) throws IOException {
        String p = "/font/" + path + ".png";
        return Image.createImage(p);
    }

    private static SpriteSheet createSprite(String name, int w, int h) {
        return new SpriteSheet(name, w, h);
    }

    /**
     * Slot order is the index callers pass to getSprite and getFont: sprites 0 "sprites", 1
     * "mback", 2 "back_top", 3 "back_bot"; fonts 0 big, 1 mid, 2 small. loadStep rises by 3
     * per asset up to 21.
     */
    private static void loadGameData() {
        sprites[0] = createSprite("sprites", 7, 2);
        loadStep = 3;
        sprites[1] = createSprite("mback", 1, 3);
        loadStep = 6;
        sprites[2] = createSprite("back_top", 1, 1);
        loadStep = 9;
        sprites[3] = createSprite("back_bot", 1, 1);
        loadStep = 12;
        fonts[0] = createFont("big");
        loadStep = 15;
        fonts[1] = createFont("mid");
        loadStep = 18;
        fonts[2] = createFont("small");
        loadStep = 21;
    }

    private static void finishLoading() {
        loadStep = 27;
    }

    /**
     * Any exception is swallowed. If createPlayer itself fails the result is null; if a later step
     * fails, the player is returned in whatever state it reached, possibly unrealized or without
     * the volume applied.
     */
    private static Player loadSound(String filename, String mime_str, int looping) {
        Player mm = null;
        try {

            mm = Manager.createPlayer(
                    GameController.getInstance().getClass().getResourceAsStream("/sound/" + filename),
                    mime_str);
            mm.realize();
            mm.prefetch();
            mm.setLoopCount(looping);

            MediaManager.setVolume(SettingsStore.getLevel(), mm);

        } catch (Exception ex) {
        }

        return mm;

    }

    public static void loadIntros() {
        int i = 0;
        try {
            // An IOException ends the loop, so intro_2 is never tried when intro_1 fails, and the
            // failed slot keeps its previous value.
            for (; i < 2; ++i) {
                intros[i] = loadSprite("intro_" + (i + 1));
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Reads w rows of h big-endian ints from /data/fname, and each row replaces the preallocated
     * one. For w 8 and h 8 the resource must hold 256 bytes; a shorter one leaves the remaining
     * entries and rows zero.
     */
    public static int[][] loadMatrix(String fname, int w, int h) {
        int i = 0;
        int[][] arr = new int[w][h];
        InputStream src = GameController.getInstance().getClass().getResourceAsStream(dataPath(fname));
        DataInputStream dis = new DataInputStream(src);

        while (i < w) {
            arr[i++] = readIntRow(dis, h);
        }
        try {
            dis.close();
        } catch (IOException ex) {
        }
        return arr;
    }

    // Reads up to count ints; a short stream leaves the remaining entries at zero.
    private static int[] readIntRow(DataInputStream stream, int count) {

        int j = 0;
        int[] row = new int[count];
        try {
            while (true) {
                // count also serves as the remaining-reads counter, so the loop stops after
                // exactly count reads or at the first IOException.
                if (count-- <= 0) {
                    break;
                }
                row[j++] = stream.readInt();
            }
        } catch (IOException ex) {
        }
        return row;
    }

    private static BitmapFont createFont(String size) {
        int[] enBigWidth = {
                3, 5, 1, 1, 1, 1, 1, 1, 1, 1, 5, 4, 5, 3, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 1, 5, 1, 6, 1, 7, 7, 6, 6, 6, 6,
                7, 6, 3, 6, 7, 6, 8, 7, 7, 6, 8, 6, 6, 7, 6, 7, 7, 7, 7, 6
        };
        int[] ruBigWidth = {
                7, 7, 7, 6, 7, 6, 7, 6, 7, 7, 7, 6, 8, 6, 7, 6, 6, 6, 7, 7, 7, 7, 7, 6, 7, 8, 7, 7, 6, 6, 8, 6
        };
        int[] enMidWidth = {
                3, 5, 1, 1, 1, 1, 3, 4, 4, 1, 5, 4, 5, 3, 5, 6, 4, 6, 6, 6, 5, 6, 6, 6, 6, 3, 3, 1, 5, 1, 5, 1, 6, 6, 6, 6, 5, 5,
                6, 6, 5, 5, 6, 5, 7, 6, 6, 5, 6, 6, 5, 5, 6, 7, 7, 7, 6, 6, 1, 1
        };
        int[] ruMidWidth = {
                6, 6, 6, 5, 7, 5, 7, 5, 6, 6, 6, 6, 7, 6, 7, 6, 5, 5, 5, 6, 7, 7, 7, 6, 6, 7, 6, 7, 5, 5, 7, 6
        };
        int[] enSmallWidth = {
                2, 4, 6, 6, 4, 6, 2, 3, 3, 4, 4, 2, 3, 2, 4, 4, 4, 4, 4, 5, 4, 5, 4, 5, 5, 2, 2, 4, 4, 4, 4, 6, 4, 4, 4, 4, 4, 4,
                4, 4, 4, 4, 4, 4, 6, 5, 4, 4, 5, 4, 4, 4, 4, 6, 6, 4, 4, 4
        };
        int[] ruSmallWidth = {
                4, 4, 4, 3, 6, 4, 6, 4, 5, 5, 4, 5, 6, 4, 4, 4, 4, 4, 4, 4, 6, 4, 5, 4, 6, 7, 5, 6, 4, 4, 6, 4
        };
        BitmapFont out = new BitmapFont();
        // Compares by identity, which matches because loadGameData passes string literals and
        // equal literals refer to one interned object. Any other size returns an empty BitmapFont.
        if (size == "big") {
            // Each size adds an en page and then a ru page; if the en image fails to load, the try
            // block ends before the ru page is added.
            try {
                out.addPage(new GlyphSheet(loadFont("en/font_big"), enBigWidth, 33, 90, 6, 10));
                out.addPage(new GlyphSheet(loadFont("ru/font_big"), ruBigWidth, 1040, 1071, 4, 8));
            } catch (IOException ex) {
            }
        } else if (size == "mid") {
            try {
                out.addPage(new GlyphSheet(loadFont("en/font_mid"), enMidWidth, 33, 90, 3, 20));
                out.addPage(new GlyphSheet(loadFont("ru/font_mid"), ruMidWidth, 1040, 1071, 2, 16));
            } catch (IOException ex) {
            }
        } else if (size == "small") {
            try {
                out.addPage(new GlyphSheet(loadFont("en/font_small"), enSmallWidth, 33, 90, 2, 29));
                out.addPage(new GlyphSheet(loadFont("ru/font_small"), ruSmallWidth, 1040, 1071, 4, 8));
            } catch (IOException ex) {
            }
        }
        return out;

    }

    /**
     * Returns a copy of the stored sheet, not the sheet itself. A slot that is null, before init
     * or after release, throws NullPointerException.
     */
    public static SpriteSheet loadSheet(int idx) {
        return sprites[idx].copy();
    }

    public static Image image(int idx) {
        return intros[idx];
    }

    public static BitmapFont font(int idx) {
        return fonts[idx];
    }

    /**
     * Index 0 loops without end (loop count -1), index 1 plays once, and any other index returns
     * null.
     */
    public static Player getMusic(int idx) {
        Player ret = null;
        switch (idx) {
            case 0:
                ret = loadSound("intro.mid", "audio/midi", -1);
                break;
            case 1:

                ret = loadSound("s.mid", "audio/midi", 1);
                break;
        }
        return ret;
    }

    public static void releaseIntro(int idx) {
        intros[idx] = null;
    }
    
    /**
     * After this, font and image return null and loadSheet throws until init and loadIntros run
     * again.
     */
    public static void release() {
        for (int i = 0; i < 4; i++)
            sprites[i] = null;
        for (int i = 0; i < 3; i++)
            fonts[i] = null;
        for (int i = 0; i < 2; i++)
            intros[i] = null;
    }
}
