/*
 * Maps the icon resource ids of chat input panel function items to display names taken from the
 * im_chat_function_item_info string array. The names are resolved once, in the constructor, into a
 * list that follows the order of itemIds. Ids that the switch does not recognise get no name, so
 * after such an id the two lists no longer line up by position. If itemIds is changed later,
 * resolveItemNames must be called again to refresh the names.
 */
package unnamed;

import android.content.Context;

import com.garvavan.teamwork.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天输入面板扩展功能项。
 */
public class ChatFunctionItems {

    public final Context context;

    /**
     * Holds the caller's list itself, not a copy, so outside changes to that list show up in
     * getItemId.
     */
    public ArrayList<Integer> itemIds;

    public List<String> itemNames;

    public ChatFunctionItems(Context context, ArrayList<Integer> itemIds) {
        this.context = context;
        this.itemIds = itemIds;

        resolveItemNames();
    }

    /**
     * Returns 0 for a position outside the list; for example, with three ids, positions 3 and -1
     * both give 0.
     */
    public int getItemId(int function) {
        if (function >= itemIds.size() || function < 0) {
            return 0;
        }

        return itemIds.get(function);
    }

    public List<String> getItemNames() {
        return itemNames;
    }

    public final void resolveItemNames() {
        // The array index for each item is fixed in the switch below and does not follow the case
        // order (photo uses 0, image uses 1). Reordering the string array needs matching changes
        // here, and an array shorter than 16 entries throws for the later cases.
        String[] array = context.getResources().getStringArray(R.array.im_chat_function_item_info);
        this.itemNames = new ArrayList<>(itemIds.size());
        for (int i : itemIds) {
            switch (i) {
                case R.mipmap.im_chat_func_image:
                    itemNames.add(array[1]);
                    break;
                case R.mipmap.im_chat_func_file:
                    itemNames.add(array[2]);
                    break;
                case R.mipmap.im_chat_func_photo:
                    itemNames.add(array[0]);
                    break;
                case R.mipmap.im_chat_func_location:
                    itemNames.add(array[6]);
                    break;
                case R.mipmap.im_chat_func_shoot:
                    itemNames.add(array[3]);
                    break;
                case R.mipmap.im_chat_func_voice:
                    itemNames.add(array[4]);
                    break;
                case R.mipmap.im_chat_func_video:
                    itemNames.add(array[5]);
                    break;
                case R.mipmap.im_chat_func_card:
                    itemNames.add(array[7]);
                    break;
                case R.mipmap.im_chat_func_sgin:
                    itemNames.add(array[8]);
                    break;
                case R.mipmap.im_chat_func_collect:
                    itemNames.add(array[9]);
                    break;
                case R.mipmap.im_chat_func_schedule:
                    itemNames.add(array[10]);
                    break;
                case R.mipmap.im_chat_func_vote:
                    itemNames.add(array[11]);
                    break;
                case R.mipmap.im_chat_func_shake:
                    itemNames.add(array[12]);
                    break;
                case R.mipmap.im_chat_func_cloud:
                    itemNames.add(array[13]);
                    break;
                case R.mipmap.ic_chat_func_succession:
                    itemNames.add(array[14]);
                    break;
                case R.mipmap.ic_chat_func_meeting:
                    itemNames.add(array[15]);
                    break;
                default:
                    break;
            }
        }
    }

}
