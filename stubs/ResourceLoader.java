/*
 * Stand-in for the SMS billing sender, a service that is not rebuilt here. It sends nothing and
 * answers unpaid (false) to every message, so a purchase never goes through.
 */
import javax.microedition.midlet.MIDlet;

public class ResourceLoader {
    public ResourceLoader(MIDlet midlet, String path) {
    }

    /**
     * Returns true when the message was sent and paid; here never.
     */
    public boolean sendMessage(int index, boolean confirm) {
        return false;
    }
}
