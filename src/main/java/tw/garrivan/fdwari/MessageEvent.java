package tw.garrivan.fdwari;

/**
 * Posted on the EventBus by RegistrationIntentService: 0 registered, 1 failed, 8 driver info.
 */
public class MessageEvent {
    /**
     * Expected to be 0, 1 or 8 as listed above; nothing here checks it.
     */
    public final int status;
    public final String message;

    public MessageEvent(int status, String message) {
        this.status = status;
        this.message = message;
    }
}
