/*
 * Cancels a running file download when the cancel icon is tapped. It asks the file manager to
 * cancel the download for the file's server URL, then posts a FileCancelUpdater on the icon view,
 * which runs it 150 ms later to reset the views and store status 6.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanix.base.bean.QDFileBody;
import com.eldanix.base.bean.QDMessage;
import com.eldanix.base.http.QDFileManager;

public final class FileCancelListener extends MultiClickListener {
    public final QDFileBody body;
    public final ImageView iconView;
    public final TextView sizeView;
    public final QDMessage message;
    public final TextView statusView;

    public FileCancelListener(QDFileBody body, ImageView iconView,
                       TextView sizeView, QDMessage message, TextView statusView) {
        this.body = body;
        this.iconView = iconView;
        this.sizeView = sizeView;
        this.message = message;
        this.statusView = statusView;
    }

    @Override
    public void onMultiClick(View v) {
        // The URL must match the one passed to downloadFile, which the file view builds the same
        // way.
        QDFileManager.getInstance().cancelDownload(AppUtil.getWebFileServer2() + body.getUrl());
        iconView.postDelayed(new FileCancelUpdater(this), 150);
    }
}
