/*
 * Holds one card's number, suit and face-up and highlight flags, converts it to and from a
 * three-value record, and draws it. A face-up card is cut from the shared fronts sheet by
 * clipping. A face-down card goes through the static draw, which other callers also use for a
 * blank face or for only the top peek pixels of a card.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A playing card, 23x44 pixels, cut from the Cards.png sheet (13 numbers by 4 suits).
 */
public class Card {

    public static final int WIDTH = 23;
    public static final int HEIGHT = CardPile.CARD_HEIGHT;

    public static Image frontsImage;
    public static Image backImage;

    /** 0 (ace) to 12 (king). */
    public int number;
    public int suit;
    public boolean faceUp;
    public boolean highlighted;

    public Card(int number, int suit) {
        this.number = number;
        this.suit = suit;
    }

    /** From 3 bytes { suit, number, faceUp }. */
    public Card(byte[] data, int offset) {
        // Records store suit first, so the indexes are swapped when passed on as (number, suit);
        // the int[] constructor and writeTo keep the same order.
        this(data[offset + 1], data[offset]);
        faceUp = data[offset + 2] != 0;
    }

    /** From { suit, number, faceUp }. */
    public Card(int[] data) {
        this(data[1], data[0]);
        faceUp = data[2] != 0;
    }

    public void writeTo(byte[] data, int offset) {
        data[offset] = (byte) suit;
        data[offset + 1] = (byte) number;
        data[offset + 2] = (byte) (faceUp ? 1 : 0);
    }

    public void draw(Graphics g, int x, int y) {
        if (faceUp) {
            g.setClip(x, y, WIDTH, HEIGHT);
            // Shifting the sheet left by number columns and up by suit rows puts the wanted card
            // at x, y inside the clip; e.g. number 2, suit 1 draws the sheet at x - 46, y - 44.
            g.drawImage(frontsImage, x - number * WIDTH, y - suit * HEIGHT, Graphics.TOP | Graphics.LEFT);
            Display.resetClip(g);
        } else {
            draw(g, x, y, false, HEIGHT, highlighted);
        }
    }

    /** A card without its face, or only its top peek pixels of it. */
    public static void draw(Graphics g, int x, int y, boolean faceUp, int peek, boolean highlighted) {
        g.setClip(x, y, WIDTH, peek);
        if (faceUp) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, WIDTH, HEIGHT);
            g.setColor(0x000000);
            g.drawRect(x, y, WIDTH - 1, HEIGHT - 1);
        } else {
            g.drawImage(backImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (highlighted) {
            g.setColor(0xFFFF00);
            g.drawRect(x, y, WIDTH - 1, HEIGHT - 1);
        }
        Display.resetClip(g);
    }

    public String toString() {
        return "Card " + number + " of suit " + suit + (faceUp ? " up" : " down");
    }
}
