import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A pile of cards.
 *  The top card is the last item in the vector of cards
 *  and the bottom card is the first.
 */
public class CardPile {
    public int x, y;                  // Starting point for this pile
    public int pileIndex;
    public Vector cards;
    public  short[] cardOffsets;      // Y position of each card (as used for layout)

    public int scrollOffset = 0;

    public static int screenHeight; // set by World: the top of the stock row

    public static int dealY;

    // DONT CHANGE THIS. Logic is tightly wound around this problem domain!!
    public static final int CARD_HEIGHT = 44;

    public static final int MAX_FAN = (Math.max(2, 5));
    /**
     * With MAX_FAN = 5 this is 5 + (11 - 5) / 2 = 8.
     */
    public static final int MIN_FAN = (MAX_FAN + (11 - MAX_FAN) / 2);

    public CardPile (int x, int y, int pileIndex) {
        this.x = x;
        this.y = y;

        this.pileIndex = pileIndex;

        clear();

        // The layout methods write one entry per card, so a pile can hold at most 52 cards.
        cardOffsets = new short[50 + 2];
    }

    public void draw (Graphics g) {
        int size = size();

        if (size == 0) {
            drawEmpty(g);
            return;
        }

        for (int i = 0; i < size; i++) {
            Card c = (Card)cards.elementAt(i);
            c.draw(g, x, cardOffsets[i]);
        }
    }

    /** Plot out even card spacing from a pile's x/y. */
    public void layoutEvenly() {
        int size = size();
        int yOffset = y;

        for (int i = 0; i < size; i++) {
            cardOffsets[i] = (short)yOffset;
            yOffset += 11;
        }
    }

    /** Offset to make the focused card appear
     *  "in focus" by spreading out cards.
     */
    public void layoutFocused() {
        int size = size();

        int screenLimit = (screenHeight - y);

        // If all cards can fit, just show them all:
        if (((CARD_HEIGHT+(size-1)*11) < screenLimit) || (pileIndex < 0)) {
            layoutEvenly();
            return;
        }

        int focusIndex;

        // Ensure focused card is in the focused pile
        if (SolitaireGame.selectedPile == pileIndex) {
            focusIndex = SolitaireGame.selectedCard;
        } else {
            focusIndex = size - 1;
        }

        // Clamped so the focus never falls on the last card, whose full height was reserved
        // separately.
        if (focusIndex > size - 2) {
            focusIndex = size - 2;
        }

        screenLimit -= CARD_HEIGHT;

        // Spacing of the cards fanned out around the focused card
        int fanSpacing = 9;

        // We have num cards to squidge in
        int totalAvailableSpace = (screenLimit - 11) - ((fanSpacing*2));            // 11 for the focused card, (fanSpacing*2) for fan above and below

        // Example: screenHeight - y = 300 leaves 256 after CARD_HEIGHT, and 256 - 11 - 18 = 227 is
        // shared. With 30 cards that is 26 unfocused cards, so spacing is 227 / 26 = 8.
        int unfocusedCards = size - 2 - 2;

        int spacing = totalAvailableSpace / unfocusedCards;
        // Compressed cards are never spread wider than the fanned ones.
        if (spacing > fanSpacing) {
           spacing = fanSpacing;
        }
        int yOffset = y;

        // Work out how many cards on each side of focused card to expand:
        int fanRadius;

        // Near an end there is only one side to fan, so more neighbours are spread: 4 at the first
        // card, 2 at the second, otherwise 1 on each side.
        if (focusIndex == 0 || focusIndex == size-1) {
            fanRadius = 4;
        } else if (focusIndex == 1 || focusIndex == size - 2) {
            fanRadius = 2;
        } else {
            fanRadius = 1;
        }

        // Each offset is stored before advancing, so the step chosen for card i is the gap between
        // card i and card i+1.
        for (int i = 0; i < size; i++) {
            cardOffsets[i] = (short)yOffset;
            int distance = Math.abs(i - focusIndex);
            if (i == focusIndex) {
                yOffset += 11;
            } else if (distance <= fanRadius) {
                yOffset += fanSpacing;
            } else {
                yOffset += spacing;
            }
        }
    }

    public int cardY(int cardIndex) {
        // Offsets depend on the current focus, so they are recomputed before reading.
        layoutFocused();
        return offsetOf(cardIndex);
    }

    public void paint(Graphics g) {
        layoutFocused();
        draw(g);
    }

    public int indexAt(int yPos) {
        int size = size();

        if (size == 0) {
            // An empty pile still accepts hits down to one card height below its y, reported as
            // index 0.
            if (yPos <= (y + CARD_HEIGHT)) {
                return 0;
            } else {
                return -1;
            }
        }
        layoutFocused();

        // TODO: Should use a binary search of some kind, for speed, but..
        // ..should switch to even distribution of spare space - i.e. in
        // most-to-least-required order.
        for (int i = 1; i < size; i++) {
            if (yPos < cardOffsets[i]) {
                return i - 1;
            }
        }

        // Only the top card shows its full height, so its hit area reaches CARD_HEIGHT below its
        // offset.
        if (yPos < (cardOffsets[size-1] + CARD_HEIGHT)) {
            return size - 1;
        }
        return -1;
    }

    public int offsetOf(int cardIndex) {
        if (size() == 0) {
            return y;
        } else {
            return cardOffsets[cardIndex];
        }
    }

    public void drawEmpty (Graphics g) {
        Display.resetClip(g);
    }

    public void drawCards(Graphics g, int xInc, int countInc, int peek) {
        if (cards.size() == 0) {
            drawEmpty(g);
            return;
        }
        int spacing = 8;
        int xOffset = x;
        int yOffset = y;
        for (int i = 0; i < cards.size(); i += countInc) {
            Card c = (Card)cards.elementAt(i);
            if (peek > 0) {
                Card.draw(g, xOffset, yOffset, c.faceUp, peek, c.highlighted);
            } else {
                c.draw(g, xOffset, yOffset);
            }
            xOffset += (spacing * xInc);
        }
    }

    public void paintDeck(Graphics g) {
        // Draws every 7th card, stepping 8 pixels left; 52 cards draw indexes 0, 7, ..., 49.
        drawCards(g,-1,7,-1);
    }
    public void paintFinished(Graphics g) {
        // Draws every 13th card, stepping 8 pixels right, with a peek of 12.
        drawCards(g, 1, 13, 12);
    }

    public void clear() {
        // Clearing keeps the same Vector instance.
        if (cards != null) {
            cards.removeAllElements();
        } else {
            cards = new Vector();
        }
    }

    public void moveCards(CardPile target, int amount, int faceUp) {
        if (target == this) {
            GameUtil.log("EEEEEEK - transferTopCardsToPile: warning, same pile transfer, NOT DOING!");
            return;
        }

        // eg: count = 9, amount = 3, start index = 6
        // therefore start is at count-1-(amount-1)
       int start = cards.size()-amount;
       if (start < 0) {
           GameUtil.log("Cannot transfer card from pile, not enough. Got "+cards.size()+" want to move: "+amount);
           logCards();
           return;
       }
       for (int i = start; i < cards.size(); i++) {
           Card c = (Card)cards.elementAt(i);
           // Above 0 turns cards up, below 0 turns them down, and 0 leaves them as they are.
           if (faceUp > 0) {
                c.faceUp = true;
           } else if (faceUp < 0) {
               c.faceUp = false;
           }
           target.addCard (c);
       }

       // Delete cards that were moved
       while (cards.size() > start) {
           cards.removeElementAt(cards.size()-1);
       }
    }
    public void logCards() {
        for (int i = 0; i < cards.size(); i++) {
            GameUtil.log(""+cards.elementAt(i));
        }
    }

    public void addCard(Card c) {
        cards.addElement(c);
    }

    public void shuffle(int count) {
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < cards.size(); j++) {
               Card c = (Card)cards.elementAt(j);
               cards.removeElementAt(j);
               int index = GameUtil.random (cards.size());
               cards.insertElementAt (c, index);
            }
        }
    }

    public void flipTopCard() {
        if (cards.size() <= 0) {
            return;
        }
        Card topCard = (Card) cards.elementAt(cards.size()-1);
        topCard.faceUp = true;
    }

    public Card cardAt(int index) {
        // Out-of-range indexes are logged and give null rather than throwing.
        if (index < 0) {
            GameUtil.log("EEP! asked for card: "+index);
            return null;
        } else if (index >= cards.size()) {
            GameUtil.log("EEP! asked for card: "+index+" of max: "+(cards.size()-1));
            return null;
         } else {
            return (Card)cards.elementAt(index);
        }
    }

    public int size() {
        return cards.size();
    }
    public Card topCard() {
        if (cards.size() == 0) {
            return null;
        } else {
            return cardAt(size()-1);
        }
    }

    public byte[] toBytes() {
        GameUtil.log("CardPile @ "+x+":"+y+" saving...");

        // One count byte, then 3 bytes per card; 10 cards give 31 bytes.
        byte[] data = new byte[size() * 3 + 1];
        data [0] = (byte) size();
        int index = 1;
        for (int i = 0; i < size(); i++) {
            Card card = cardAt(i);
            card.writeTo(data, index);
            index += 3;
        }
        return data;
    }

    public void fromBytes(byte[] bytes) {
        GameUtil.log("CardPile: load. Data size: "+bytes.length+" expecting "+(bytes.length/ 3)+" cards.");

        clear();

        int index = 0;
        // Reads whole 3-byte records from offset 0; a remainder of 1 or 2 bytes is ignored.
        for (int i = 0; i < bytes.length/3; i++) {
            addCard(new Card(bytes, index));
            index += 3;
        }
        GameUtil.log("Loaded.");
    }

    public void setCards(int [][] arr) {
        GameUtil.log("loadFromArray, size: "+arr.length);
        clear();
        for (int i = 0; i < arr.length; i++) {
            addCard(new Card(arr[i]));
        }
        GameUtil.log("Deck size now: "+size());
    }
}
