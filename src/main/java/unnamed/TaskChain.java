package unnamed;

import java.util.List;

/**
 * Runs its steps in order once isValid() holds. A step that gives anything but 1000 is told of its
 * failure and ends the chain with that code.
 */
public abstract class TaskChain {

    public interface Step {
        int execute();

        void onFailure();
    }

    public abstract List<Step> getSteps();

    public abstract boolean isValid();

    public final int run() {
        if (!isValid()) {
            return 1003;
        }
        for (Step step : getSteps()) {
            int code = step.execute();
            if (code != 1000) {
                step.onFailure();
                return code;
            }
        }
        return 1000;
    }
}
