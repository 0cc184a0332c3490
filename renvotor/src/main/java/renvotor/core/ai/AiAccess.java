package renvotor.core.ai;

import java.io.IOException;

/**
 * Whether a feature of the assistant may be used right now. The launcher hands in the cloud's
 * check ({@code CloudSync::checkAi}); until then everything is allowed.
 */
public final class AiAccess {

    /** Refuses a feature by throwing (a {@link TclAi.AiError} with the reason for the user). */
    @FunctionalInterface
    public interface Gate {
        void check(String feature) throws IOException;
    }

    private static volatile Gate gate;

    private AiAccess() {}

    public static void gate(Gate gate) {
        AiAccess.gate = gate;
    }

    /** Asks the gate about one turn of {@code feature}. It may block on the network: not on the EDT. */
    public static void check(String feature) throws IOException {
        Gate g = gate;
        if (g != null) g.check(feature);
    }
}
