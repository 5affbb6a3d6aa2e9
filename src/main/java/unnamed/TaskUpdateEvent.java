package unnamed;

import com.eldanix.base.model.QDTask;

/**
 * EventBus event: a task was changed.
 */
public class TaskUpdateEvent {
    public QDTask task;

    public TaskUpdateEvent(QDTask task) {
        this.task = task;
    }

    public QDTask getTask() {
        return task;
    }
}
