/*
 * Shows a bottom-aligned dialog listing the departments and then the users from the four lists
 * given to newInstance. Each row's remove button deletes the entry at the same index from both the
 * contact list and its id list, then refreshes the list. The dialog closes when the confirm button
 * is tapped or when the last entry is removed. Every dismissal calls onDismissListener first and
 * then dismissListener.
 */
package com.garvavan.teamwork.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.garvavan.teamwork.R;
import com.garvavan.teamwork.entity.QDContact;

import java.util.List;

import unnamed.ImageLoaderUtil;
import unnamed.MemberViewHolder;
import unnamed.MultiClickListener;

/**
 * Bottom sheet of a picker's current selection, departments first, each with a remove button.
 * Removals go to the very lists the picker passed in (ids and entries are parallel lists), so the
 * picker re-reads its own lists when told of the dismissal.
 */
public class QDSelectedDialogFragment extends DialogFragment {
    /**
     * These hold the caller's lists by reference, not copies, so removals here change the caller's
     * data. users must stay index-aligned with userIds, and depts with deptIds.
     */
    public List<QDContact> users;
    public List<String> userIds;
    public List<QDContact> depts;
    public List<String> deptIds;
    public OnDismissListener onDismissListener;
    public DismissListener dismissListener;

    /**
     * The lists are kept only in fields, not in the arguments Bundle. Listeners are attached
     * afterwards through the setters.
     */
    public static QDSelectedDialogFragment newInstance(List<QDContact> users, List<String> userIds, List<QDContact> depts, List<String> deptIds) {
        QDSelectedDialogFragment fragment = new QDSelectedDialogFragment();
        fragment.users = users;
        fragment.userIds = userIds;
        fragment.depts = depts;
        fragment.deptIds = deptIds;
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window is styled before the view is inflated. The transparent background leaves only
        // the layout's own shape visible, and the window slides in at the bottom.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawableResource(R.color.colorTransparent);
        window.setWindowAnimations(R.style.Animations_BottomPush);
        window.setGravity(Gravity.BOTTOM);
        View view = inflater.inflate(R.layout.fragment_selected, container, false);
        ((ListView) view.findViewById(R.id.lv_list)).setAdapter(adapter);
        view.findViewById(R.id.tv_sure).setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized on each start to full screen width and content height.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Each listener is checked for null separately, so either one, both or neither may be set.
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The count is zero while either list is null. Otherwise departments and users are
            // added, so 2 departments and 3 users give 5 rows.
            return depts == null || users == null ? 0 : depts.size() + users.size();
        }

        @Override
        public QDContact getItem(int position) {
            // Positions below depts.size() are departments, and the rest are users shifted by that
            // size. With 2 departments, position 3 reads users.get(1).
            return position < depts.size() ? depts.get(position) : users.get(position - depts.size());
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MemberViewHolder holder;
            // A new row view is inflated only when none is recycled. The holder is kept in the
            // view's tag so that its child views can be reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_user, null);
                holder = new MemberViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MemberViewHolder) convertView.getTag();
            }
            QDContact contact = getItem(position);
            // Department rows get a fixed group icon. User rows load an avatar from the contact's
            // id, name and icon.
            if (position < depts.size()) {
                holder.iconView.setImageResource(R.mipmap.ic_default_group_icon);
            } else {
                ImageLoaderUtil.getInstance().loadAvatar(getContext(), contact.getId(), contact.getName(), contact.getIcon(), holder.iconView);
            }
            holder.nameView.setText(contact.getName());
            holder.actionView.setText(R.string.str_remove);
            // The click handler captures the position at bind time. notifyDataSetChanged rebinds
            // every visible row, so each handler gets its new position after a removal.
            holder.actionView.setOnClickListener(new MultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    // With 2 departments and 3 users, tapping position 3 removes index 1 from both
                    // users and userIds. depts.size() does not change between the two removals.
                    if (position < depts.size()) {
                        depts.remove(position);
                        deptIds.remove(position);
                    } else {
                        users.remove(position - depts.size());
                        userIds.remove(position - depts.size());
                    }
                    notifyDataSetChanged();
                    // nothing left to show
                    if (getCount() == 0) {
                        // Dismissing here also runs onDismiss, so the listeners hear about the
                        // emptied selection.
                        dismiss();
                    }
                }
            });
            return convertView;
        }
    };

    /**
     * This interface and DismissListener have the same shape. Both are called on every dismissal.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    public interface DismissListener {
        void onDismiss();
    }
}
