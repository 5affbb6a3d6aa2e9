/*
 * Passes each camera capture event on to every callback in the callbacks list, in list order, with
 * the same config id and the same result or failure. Completion, failure and cancellation each
 * walk the list the same way. If one callback throws, the callbacks after it get nothing for that
 * event.
 */
package unnamed;

import androidx.camera.core.impl.CameraCaptureFailure;

import java.util.Iterator;
import java.util.List;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureResult;

public final class CompositeCaptureCallback extends CameraCaptureCallback {
    /**
     * Must be assigned before the first event arrives. The getter returns this same list, so
     * changes made through it change who receives later events.
     */
    public List<CameraCaptureCallback> callbacks;

    @Override
    public void onCaptureCompleted(int captureConfigId, CameraCaptureResult cameraCaptureResult) {
        Iterator<CameraCaptureCallback> it = this.callbacks.iterator();
        while (it.hasNext()) {
            it.next().onCaptureCompleted(captureConfigId, cameraCaptureResult);
        }
    }

    public List<CameraCaptureCallback> getCallbacks() {
        return this.callbacks;
    }

    @Override
    public void onCaptureFailed(int captureConfigId, CameraCaptureFailure cameraCaptureFailure) {
        Iterator<CameraCaptureCallback> it = this.callbacks.iterator();
        while (it.hasNext()) {
            it.next().onCaptureFailed(captureConfigId, cameraCaptureFailure);
        }
    }

    @Override
    public void onCaptureCancelled(int captureConfigId) {
        Iterator<CameraCaptureCallback> it = this.callbacks.iterator();
        while (it.hasNext()) {
            it.next().onCaptureCancelled(captureConfigId);
        }
    }
}
