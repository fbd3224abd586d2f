/**
 * Sends the text messages for one purchase on its own thread, then moves the canvas on. kind
 * selects how many messages are needed: kinds 1 and 2 need one more, and kinds 3 and 4 resume from
 * the counters in smsCodes; with the defaults {2, 5}, kind 3 sends 3 and kind 4 sends 5. On
 * success it saves progress and opens the ending or the answer replay. On failure or abort it
 * reloads saved progress, which undoes the unlocks made before sending, and returns to the
 * purchase screen.
 */
final class PurchaseThread extends Thread {
    int kind;

    int target;

    /**
     * Purchase screen the thread was started from (91 or 92); it decides the message index, the
     * success target and the screen to return to.
     */
    int state;

    byte done;

    private final WaterCanvas canvas;

    public PurchaseThread(WaterCanvas canvas, int kind, int newState) {
        this.canvas = canvas;
        this.canvas.loadSmsCodes();
        this.state = newState;
        this.kind = kind;
        switch (this.kind) {
            case 1:
                this.target = 1;
                this.done = 0;
                return;
            case 2:
                this.target = 2;
                this.done = 1;
                return;
            case 3:
                this.target = 5;
                this.done = canvas.smsCodes[0];
                return;
            case 4:
                this.target = 10;
                this.done = canvas.smsCodes[1];
                break;
            default:
                break;
        }
    }

    public final synchronized void run() {
        try {
            int i = 0;
            while (this.done < this.target && !this.canvas.abort) {
                boolean loaded;
                if (this.state == 91 && this.kind != 4) {
                    // From screen 91, kinds 1 to 3 use message indexes shifted by 10, so kind 1
                    // sends index 11 there but index 1 from screen 92.
                    loaded = this.canvas.loader.sendMessage(this.done + 1 + 10, true);
                } else {
                    loaded = this.canvas.loader.sendMessage(this.done + 1, true);
                }
                if (!loaded) {
                    throw new Exception();
                }
                this.done++;
                switch (this.kind) {
                    case 3:
                        this.canvas.smsCodes[0]++;
                        break;
                    case 4:
                        this.canvas.smsCodes[1]++;
                        break;
                    default:
                        break;
                }
                // Counters are saved after every message, so an interrupted kind 3 or 4 purchase
                // resumes where it left off.
                this.canvas.saveSmsCodes();
            }
        }
        catch (Exception e) {}
        if (this.canvas.abort) {
            this.canvas.loadProgress();
            this.canvas.screen = this.state;
            return;
        }
        if (this.done >= this.target) {
            switch (this.state) {
                case 91:
                {
                    this.canvas.saveProgress();
                    this.canvas.saveRecord(this.canvas.level);
                    this.canvas.prevState = 91;
                    this.canvas.screen = 10;
                    this.canvas.nextState = 45;
                    break;
                }
                case 92:
                {
                    this.canvas.saveProgress();
                    this.canvas.prevState = 92;
                    this.canvas.screen = 10;
                    // On screen 92, success opens the answer replay for the current day.
                    this.canvas.nextState = 80;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        this.canvas.loadProgress();
        this.canvas.screen = this.state;
    }
}
