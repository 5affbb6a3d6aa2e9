/*
 * Hosts one QDWebFragment built from the "webUrl", "info" and "accArticle" extras, and passes the
 * back key to the fragment's goBack. On re-creation the fragment found by its class-name tag is
 * reused instead of a new one being added.
 */
package com.garvavan.teamwork.activity;

import android.os.Bundle;

import com.eldanix.base.model.QDAccHistoryModel;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.fragment.QDWebFragment;

import androidx.fragment.app.FragmentTransaction;

public class QDWebActivity extends QDBaseActivity {

	public QDWebFragment webFragment;

	@Override
	public void onBackPressed() {
		webFragment.goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		String url = getIntent().getStringExtra("webUrl"),
				info = getIntent().getStringExtra("info");
		QDAccHistoryModel accModel = (QDAccHistoryModel) getIntent().getSerializableExtra("accArticle");
		webFragment = (QDWebFragment) getSupportFragmentManager().findFragmentByTag(QDWebFragment.class.getName());
		if (webFragment == null) {
			webFragment = QDWebFragment.newInstance(url, info, accModel);
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The isAdded check stops a restored fragment from being added twice; the transaction is
		// committed even when it holds no operation.
		if (!webFragment.isAdded()) {
			ft.add(R.id.fl_container_layout, webFragment, webFragment.getClass().getName());
		}
		ft.commit();
	}
}
