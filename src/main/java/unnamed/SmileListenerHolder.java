package unnamed;

/**
 * Where QDSmileFragment pages send their clicks: the face panel of the chat shown last sets itself here.
 */
public class SmileListenerHolder {
    public static SmileListener smileListener;

    public interface SmileListener {
        void onSmileClick(int mode, int position, boolean isDelete, String urlOrPath, String textOrExt);
    }
}
