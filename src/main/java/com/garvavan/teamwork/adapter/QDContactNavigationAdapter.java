/*
 * Renders an ordered trail of contacts in a RecyclerView, with the final entry styled as the
 * current position: it has no arrow after it and a lighter grey text. Callers push levels with
 * addContact or addContacts and pop one with removeLastContact. Tapping an earlier entry reports
 * its id and type to the ContactClickListener, then cuts the trail back so that entry becomes the
 * last one. Every change calls notifyDataSetChanged, so all rows rebind.
 */
package com.garvavan.teamwork.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;

import java.util.ArrayList;
import java.util.List;

public class QDContactNavigationAdapter extends RecyclerView.Adapter<QDContactNavigationAdapter.ContactViewHolder> {
    public Context context;
    public List<QDContact> contacts;

    public ContactClickListener listener;

    public void setListener(ContactClickListener listener) {
        this.listener = listener;
    }

    public QDContactNavigationAdapter(Context context) {
        this.context = context;
        this.contacts = new ArrayList<>();
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder{

        public TextView titleView;
        public ImageView arrowView;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            arrowView = itemView.findViewById(R.id.iv_arrow);
        }
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact_navigation, null);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        QDContact contact = contacts.get(position);
        holder.titleView.setText(contact.getName());
        // Only the last entry gets the second color, and only when it is not also the first. With
        // one item, position 0 is both first and last and keeps #646464. With three items,
        // positions 0 and 1 get #646464 and position 2 gets #909090.
        if (position == 0 || position != getItemCount()-1){
            holder.titleView.setTextColor(Color.parseColor("#646464"));
        } else {
            holder.titleView.setTextColor(Color.parseColor("#909090"));
        }
        // The arrow is hidden only on the last entry, so arrows sit between entries and never
        // trail the list.
        if (position == getItemCount() - 1) {
            holder.arrowView.setVisibility(View.GONE);
        } else {
            holder.arrowView.setVisibility(View.VISIBLE);
        }

        // The listener captures the position from this bind. Each change to the list calls
        // notifyDataSetChanged, so rows rebind and the captured position follows the current list.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the last entry is the current level
                if (position == getItemCount()-1){
                    return;
                }
                // With no listener set, the tap does nothing at all, and no truncation happens
                // either.
                if (listener != null){
                    listener.onContactClick(contact.getId(), contact.getType());
                    // The tapped entry becomes the new last item; for example, tapping position 1
                    // of four entries keeps entries 0 and 1.
                    truncateTo(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    public void addContact(QDContact contact) {
        contacts.add(contact);
        notifyDataSetChanged();
    }

    public void addContacts(List<QDContact> qdContacts) {
        contacts.addAll(qdContacts);
        notifyDataSetChanged();
    }

    public void removeLastContact() {
        // Precondition: the list is not empty; with zero entries the index is -1 and remove
        // throws.
        contacts.remove(getItemCount() - 1);
        notifyDataSetChanged();
    }

    public QDContact getLastContact() {
        // Same precondition as removeLastContact: an empty list gives index -1 and get throws.
        return contacts.get(getItemCount()-1);
    }

    public void truncateTo(int position) {
        // Keeps indices 0 through position inclusive, and the field now holds a subList view of
        // the previous list.
        contacts = contacts.subList(0, position+1);
        notifyDataSetChanged();
    }

    /**
     * Called for taps on any entry except the last, with that contact's id and type.
     */
    public interface ContactClickListener {
        void onContactClick(String id, int type);
    }
}
