/*
 * Runs on the UI thread through View.postDelayed to show a cancelled download. It hides the cancel
 * icon, shows the full file size, and sets and saves file status 6. The status text then reads
 * cancelled.
 */
package unnamed;

import android.view.View;

import com.eldanix.base.database.QDMessageDao;
import com.garvavan.teamwork.R;

public class FileCancelUpdater implements Runnable {
    public final FileCancelListener listener;

    public FileCancelUpdater(FileCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.iconView.setVisibility(View.GONE);
        listener.sizeView.setText(AppUtil.formatFileSize(listener.body.getSize()));
        listener.message.setFileStatus(6);
        QDMessageDao.getInstance().updateMessage(listener.message);
        listener.statusView.setText(R.string.file_download_cancel);
    }
}
