import java.util.Vector;

/**
 * Test-only billing answer: it pays the first `paid` messages and refuses the rest, and keeps the
 * indexes it was asked to send.
 */
class PaidLoader extends ResourceLoader {
    final Vector<Integer> sent = new Vector<>();

    private final int paid;

    PaidLoader(int paid) {
        super(null, "/game.png");
        this.paid = paid;
    }

    public boolean sendMessage(int index, boolean confirm) {
        if (this.sent.size() >= this.paid) {
            return false;
        }
        this.sent.add(index);
        return true;
    }
}
