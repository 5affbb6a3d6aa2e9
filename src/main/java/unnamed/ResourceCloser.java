/*
 * Handles a resource and closes it only if that handling fails; on success the resource is left
 * open.
 */
package unnamed;

/**
 * 处理失败时关闭资源
 */
public final class ResourceCloser extends ResourceHandler {

    @Override
    public CloseableResource toResource(ResourceSource tabs) {
        return tabs.acquireNext();
    }

    @Override
    public void release(final CloseableResource resource) {
        // The callback runs on the executor from CallbackExecutors.direct(), and a failed future
        // closes the resource.
        FutureUtils.addCallback(handle(resource), new ResultCallback<Void>() {
            @Override
            public void onFailure(Throwable e) {
                resource.close();
            }

            @Override
            public void onSuccess(Void aVoid) {

            }
        }, CallbackExecutors.direct());
    }

    @Override
    public void reset() {
        // 无需清理
    }
}
