/*
 * Lists meeting rooms for reservation, each row showing the room name with its capacity and a
 * time-slot view of the periods already taken, along with timeMillis. The taken periods come from
 * each room's meetings as "begin~end" strings. addMeeting appends a meeting to one room, and
 * removeReservedMeetings filters meetings out of rooms by id; both then refresh the list.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDMeetingRoomEntity;
import com.garvavan.teamwork.entity.QDMeetingRoomEntity.Meeting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.RoomViewHolder;

public class QDMeetingRoomListAdapter extends BaseAdapter {
    public Context context;

    public List<QDMeetingRoomEntity> rooms;
    /**
     * Passed to every row's time-slot view. setTimeMillis does not refresh, so a new value shows
     * only on the next rebind.
     */
    public long timeMillis;

    public QDMeetingRoomListAdapter(Context context) {
        this.context = context;
    }

    public void setRooms(List<QDMeetingRoomEntity> rooms) {
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms == null ? 0 : rooms.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_meeting_room_reserve, null);
            holder = new RoomViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RoomViewHolder) convertView.getTag();
        }

        QDMeetingRoomEntity room = rooms.get(position);
        // The capacity is turned into a string and formatted into the people_count resource, then
        // shown in parentheses after the name.
        String roomName = room.getName() + " (" + context.getString(R.string.people_count, room.getMaxNum() + "") + ")";
        holder.nameView.setText(roomName);
        // Rebuilt from the room's meetings on every bind; a room with no meetings gives an empty
        // list.
        List<String> usedList = new ArrayList<>();
        for (Meeting meeting : room.getMeetings()) {
            // Each entry joins begin and end time with a tilde, exactly as stored.
            usedList.add(meeting.getBeginTime() + "~" + meeting.getEndTime());
        }
        holder.timeSlotView.setUsedList(usedList);
        holder.timeSlotView.setTimeInMillis(timeMillis);

        return convertView;
    }

    @Override
    public QDMeetingRoomEntity getItem(int position) {
        return rooms.get(position);
    }

    /**
     * Changes the list returned by the room's getMeetings in place, so that list must accept
     * additions.
     */
    public void addMeeting(int position, Meeting meeting) {
        QDMeetingRoomEntity room = getItem(position);
        room.getMeetings().add(meeting);
        notifyDataSetChanged();
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    /**
     * The map goes from a room id to the ids of meetings to drop from that room; rooms missing
     * from the map are left as they are. Example: room r1 with meetings a, b and c and the entry
     * r1 -> [b] ends with a and c.
     */
    public void removeReservedMeetings(final Map<String, List<String>> reservedTimes) {
        Iterator<QDMeetingRoomEntity> it = rooms.iterator();
        while (it.hasNext()) {
            QDMeetingRoomEntity room = it.next();
            String roomId = room.getId();
            if (!reservedTimes.containsKey(roomId)) {
                continue;
            }

            List<String> times = reservedTimes.get(roomId);
            List<Meeting> list = room.getMeetings();
            // A filtered copy is built and set instead of removing from the room's own list during
            // the for-each loop, which would throw ConcurrentModificationException.
            List<Meeting> temps = new ArrayList<>();
            for (Meeting meeting : list) {
                if (!times.contains(meeting.getId())) {
                    temps.add(meeting);
                }
            }
            room.setMeetings(temps);
        }
        // A single refresh runs after all rooms are processed.
        notifyDataSetChanged();
    }
}
