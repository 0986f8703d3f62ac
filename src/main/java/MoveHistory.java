import java.util.Vector;

/**
 * A list of 3-byte move records { from, count, to }; a flip is { pile, 0, flip }.
 */
public class MoveHistory {

    private Vector moves = new Vector();

    public static byte[] encodeMove(int from, int count, int to) {
        return new byte[] {(byte) from, (byte) count, (byte) to};
    }

    public static byte[] encodeFlip(int pile, int flip) {
        return encodeMove(pile, 0, flip);
    }

    public void push(byte[] move) {
        moves.addElement(move);
    }

    /** The newest record. */
    public byte[] pop() {
        byte[] move = (byte[]) moves.lastElement();
        moves.removeElementAt(moves.size() - 1);
        return move;
    }

    /** The oldest record. */
    public byte[] poll() {
        byte[] move = (byte[]) moves.firstElement();
        moves.removeElementAt(0);
        return move;
    }

    public int size() {
        return moves.size();
    }

    /** A count byte, then the records; a save keeps the newest 127, as many as the byte counts. */
    public byte[] toBytes() {
        int count = Math.min(moves.size(), 127);
        int first = moves.size() - count;
        byte[] data = new byte[1 + count * 3];
        data[0] = (byte) count;
        for (int i = 0; i < count; i++) {
            System.arraycopy((byte[]) moves.elementAt(first + i), 0, data, 1 + i * 3, 3);
        }
        return data;
    }

    /** The records alone, without the count byte. */
    public void fromBytes(byte[] data) {
        moves.removeAllElements();
        for (int i = 0; i + 3 <= data.length; i += 3) {
            push(encodeMove(data[i], data[i + 1], data[i + 2]));
        }
    }
}
