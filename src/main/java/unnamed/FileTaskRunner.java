package unnamed;

import java.util.List;

/**
 * Base of a task made of steps: each step is checked in order, a step whose check gives 1000 is
 * committed, and the first other code stops the task. An async task runs on its own thread.
 */
public abstract class FileTaskRunner {

    public interface Step {
        int check();

        void commit();
    }

    public abstract List<Step> getSteps();

    public abstract boolean isAsync();

    public final void run() {
        if (isAsync()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runSteps();
                }
            }).start();
        } else {
            runSteps();
        }
    }

    public final int runSteps() {
        for (Step step : getSteps()) {
            int code = step.check();
            if (code != 1000) {
                return code;
            }
            step.commit();
        }
        return 1000;
    }
}
