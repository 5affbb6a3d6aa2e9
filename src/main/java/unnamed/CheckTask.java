package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one step, and the runner is told it is asynchronous.
 */
public final class CheckTask extends FileTaskRunner {

    public AppContext context;

    public Account store;
    public Callback listener;
    public String token;

    public List<Step> steps = new ArrayList<Step>();

    public CheckTask(AppContext context, Callback listener, Account store, String token) {
        this.context = context;
        this.listener = listener;
        this.store = store;
        this.token = token;
        // The expected value is read from the context once, here, so later changes to it are not
        // seen by the step.
        CheckStep resolveUpdate = new CheckStep(this.token, this.store, this.listener, this.context.getExpected());
        this.steps.clear();
        this.steps.add(resolveUpdate);
    }

    @Override
    public final List<Step> getSteps() {
        return this.steps;
    }

    @Override
    public final boolean isAsync() {
        return true;
    }

    public static final class CheckStep implements Step {

        public String token;
        public Account store;
        public Callback listener;
        public String expected;

        public CheckStep(String token, Account store, Callback listener, String expected) {
            this.token = token;
            this.store = store;
            this.listener = listener;
            this.expected = expected;
        }

        @Override
        public final int check() {
            if (!FileUtils.exists(this.token)) {
                return 1003;
            }

            if (!TokenUtil.isValid(this.token)) {
                return 1003;
            }

            String secret = this.store.getSecret();
            if (!FileUtils.matches(expected, secret)) {
                return 1003;
            }

            // Only a matching secret is applied, so a rejected run leaves the token file as it was.
            FileUtils.applySecret(this.token, secret);

            return 1000;
        }

        @Override
        public final void commit() {
            // Reports twice, first the token and then a freshly read secret.
            this.listener.onResult(this.token);
            this.listener.onResult(this.store.getSecret());
        }
    }

}
