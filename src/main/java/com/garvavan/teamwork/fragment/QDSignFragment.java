/*
 * A ticker updates the clock text every second while the fragment lives. updateLocation stores the
 * place, and the map page (request 100 is the contact picker, 101 the map) can replace it. sign()
 * sends the user, place, note and recipient ids to saveSignNew or saveSign depending on isNew, and
 * disables the button while the request runs. On success it clears the note and passes the new
 * record id to QDClockActivity.addRecord.
 */
package com.garvavan.teamwork.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldanix.base.http.QDBaseEntity;
import com.eldanix.base.http.QDBaseObserver;
import com.eldanix.base.manager.QDSignManager;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.activity.QDClockActivity;
import com.garvavan.teamwork.activity.QDLocationActivity;
import com.garvavan.teamwork.activity.QDSelectContactActivity;
import com.garvavan.teamwork.entity.QDContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import unnamed.DateFormatUtil;
import unnamed.MultiClickListener;

/**
 * Field sign-in: the current place (pushed in by QDClockOnAndOffFragment), a remark and the
 * people the sign-in is reported to. isNew sends it to the rule-based attendance (addon_kqx).
 */
public class QDSignFragment extends QDBaseFragment {
    public View rootView;
    public TextView locationView, recipientView, timeView;
    public EditText noteEdit;
    public View signLayout;
    /**
     * These default to 0, 0 and null until updateLocation runs. A null or empty address keeps the
     * sign button disabled.
     */
    public double latitude, longitude;
    public String address;
    /**
     * This is set only through updateLocation and decides which endpoint sign() calls.
     */
    public boolean isNew;
    /**
     * The current selection is handed to the picker so it starts from it. It is replaced wholesale
     * by the picker's result.
     */
    public ArrayList<String> selectedIds = new ArrayList<>();
    public ArrayList<QDContact> selectedUsers = new ArrayList<>();
    public Handler handler = new Handler();
    /**
     * The ticker reschedules itself every 1000 ms. It is started in onActivityCreated and removed
     * in onDestroy, which ends the loop.
     */
    public Runnable ticker = new Runnable() {
        @Override
        public void run() {
            timeView.setText(DateFormatUtil.format(System.currentTimeMillis(), "HH:mm:ss"));
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sign, container, false);
            locationView = rootView.findViewById(R.id.tv_location);
            recipientView = rootView.findViewById(R.id.tv_recipient);
            timeView = rootView.findViewById(R.id.tv_time);
            noteEdit = rootView.findViewById(R.id.et_note);
            signLayout = rootView.findViewById(R.id.layout_sign);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first tick runs right away, so the time shows without waiting a second.
        handler.post(ticker);
        // This applies any place stored by updateLocation before the view existed. With none
        // stored, it shows the loading text and leaves the button disabled.
        showLocation();
        recipientView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(context, QDSelectContactActivity.class);
                intent.putExtra("selectMode", 1001);
                intent.putExtra("isEmpty", true);
                // The current ids and contacts go to the picker, and its result comes back under
                // request 100.
                intent.putStringArrayListExtra("selectedIdList", selectedIds);
                intent.putParcelableArrayListExtra("selectedUserList", selectedUsers);
                startActivityForResult(intent, 100);
            }
        });
        locationView.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // the place is fine-tuned on the map page, which hands it back (request 101)
                Intent intent = new Intent(context, QDLocationActivity.class);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("address", address);
                startActivityForResult(intent, 101);
            }
        });
        signLayout.setOnClickListener(new MultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                sign();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(ticker);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed pick replaces both lists and shows how many people are chosen.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            selectedIds = data.getStringArrayListExtra("selectedIdList");
            selectedUsers = data.getParcelableArrayListExtra("selectedUserList");
            recipientView.setText(getString(R.string.had_selected_user, String.valueOf(selectedIds.size())));
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            // A missing coordinate falls back to 0. The current isNew is passed back unchanged, so
            // the endpoint stays the same.
            updateLocation(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0), data.getStringExtra("address"), isNew);
        }
    }

    /**
     * This may be called before the view exists. It then only stores the values, and
     * onActivityCreated displays them later through showLocation.
     */
    public void updateLocation(double latitude, double longitude, String address, boolean isNew) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.isNew = isNew;
        if (locationView != null) {
            showLocation();
        }
    }

    /**
     * The button works only once there is a fix.
     */
    public final void showLocation() {
        // A null or empty address shows the loading text, disables the button and uses the
        // unfocused background. Otherwise the address is shown and the button is enabled.
        locationView.setText(TextUtils.isEmpty(address) ? getString(R.string.str_loading) : address);
        signLayout.setEnabled(!TextUtils.isEmpty(address));
        signLayout.setBackgroundResource(TextUtils.isEmpty(address) ? R.drawable.bg_sign_round_unfocus : R.drawable.bg_sign_out_round);
    }

    /**
     * This sends the current place, note and recipients. The address is only non-empty here
     * because the button stays disabled until showLocation sees one.
     */
    public final void sign() {
        final String note = noteEdit.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("user_id", QDLoginInfo.getInstance().getUserId());
        params.put("user_name", QDLoginInfo.getInstance().getUserName());
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        params.put("area", address);
        params.put("note", note);
        // the people it is reported to, as comma-separated ids
        params.put("recv", TextUtils.join(",", selectedIds));
        // Disabling the button blocks repeat submissions until one of the callbacks enables it
        // again.
        signLayout.setEnabled(false);
        getWaitingDialog().show();
        QDSignManager.getInstance();
        // isNew picks saveSignNew, while the default picks saveSign. Both take the same parameter
        // map.
        Observable<QDBaseEntity> call = isNew ? QDSignManager.service.saveSignNew(params) : QDSignManager.service.saveSign(params);
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new QDBaseObserver<QDBaseEntity>() {
                    @Override
                    public void onHandleSuccess(QDBaseEntity resultData) {
                        getWaitingDialog().dismiss();
                        signLayout.setEnabled(true);
                        // Any status other than 1 shows the server message and keeps the note, so
                        // the user can retry.
                        if (resultData.getStatus() != 1) {
                            QDUtil.showToast(context, resultData.getMsg());
                            return;
                        }
                        QDUtil.showToast(context, R.string.send_success);
                        noteEdit.setText("");
                        // the last argument marks a field sign-in, unlike a clock record
                        String id = resultData.getData().getAsJsonObject().get("id").getAsString();
                        ((QDClockActivity) getActivity()).addRecord(id, System.currentTimeMillis(), address, note, true);
                    }

                    @Override
                    public void onHandleError(String msg) {
                        // An error re-enables the button and keeps the note, just like a rejected
                        // status.
                        getWaitingDialog().dismiss();
                        signLayout.setEnabled(true);
                        QDUtil.showToast(context, msg);
                    }
                });
    }
}
