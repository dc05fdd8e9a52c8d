/*
 * A listener contract that reports one of four delivery outcomes per channel and message, plus
 * plain message delivery.
 */
package unnamed;

public interface OutcomeListener extends BaseListener {
    void handleOutcome(Channel channel, Outcome outcome, Message message);
    void onMessage(Message message);

    enum Outcome {
        PROCESSED,
        REFUSED,
        DROPPED,
        MISCARRIED;

        private Outcome() {
        }
    }
}
