/*
 * Shows a group's shared files and lets the user open, download, upload and delete them. The file
 * list is fetched once in onCreate through loadGroupFiles and held by the adapter. Uploads add a
 * file to the top of that list and deletes remove one row, so the list is not fetched again. A tap
 * opens a file from StoragePaths.fileDir if it is already there, and otherwise downloads it there
 * first. When the starting intent carries a "fileId", the list scrolls to that file and its row
 * flashes after the list loads.
 */
package com.garvavan.teamwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.eldanix.base.QDClient;
import com.eldanix.base.callback.QDFileCallBack;
import com.eldanix.base.callback.QDFileDownLoadCallBack;
import com.eldanix.base.callback.QDResultCallBack;
import com.eldanix.base.model.QDFileModel;
import com.eldanix.base.model.QDLoginInfo;
import com.eldanix.base.util.QDUtil;
import com.garvavan.teamwork.R;
import com.garvavan.teamwork.adapter.QDGroupFileAdapter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppUtil;
import unnamed.MultiItemClickListener;
import unnamed.PermissionHelper;
import unnamed.StoragePaths;
import com.baoyz.swipemenulistview.SwipeMenuCreator;

public class QDGroupFileActivity extends QDBaseActivity{

	public SwipeMenuListView listView;
	public View emptyView;
	public QDGroupFileAdapter adapter;
	/**
	 * Read from the intent in onCreate; when no "groupRole" extra is given it is 0, the most
	 * restricted case.
	 */
	public int groupRole; // 群内角色，为0时只能删除自己上传的文件

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application);
		initTitleView();
		initView();

		// The group id itself is not stored; loadGroupFiles and onActivityResult each read
		// "groupId" from the intent again.
		groupRole = getIntent().getIntExtra("groupRole", 0);
		tvTitleBack.setText(R.string.group_file);
		// When AppUtil.hasCflag(8) is true the upload button is hidden, so the upload flow below
		// cannot be started.
		if (AppUtil.hasCflag(8)) {
			tvTitleRight.setVisibility(View.GONE);
		}else {
			tvTitleRight.setVisibility(View.VISIBLE);
		}
		tvTitleRight.setText(R.string.str_upload);
		adapter = new QDGroupFileAdapter(context);

		// Every row gets the same single red "delete" swipe action, so in the menu click handler
		// index is always 0 and is not checked.
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem del = new SwipeMenuItem(context);
				del.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				del.setWidth(AppUtil.dpToPx(context, 90));
				del.setTitle(R.string.str_del);
				del.setTitleColor(Color.WHITE);
				del.setTitleSize(18);
				menu.addMenuItem(del);
			}
		};

		listView.setMenuCreator(creator);
		listView.setAdapter(adapter);
		// Started only after the adapter is attached, because the success callback fills the
		// adapter and then positions the list.
		loadGroupFiles();

		tvTitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On Android 11 and later, all-files access is needed first; without it the
				// settings screen opens and this tap ends, so the user must tap upload again after
				// granting access.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (!Environment.isExternalStorageManager()) {
						PermissionHelper.openAllFilesAccessSettings(context);
						return;
					}
				}
				PermissionHelper.requestStoragePermission(context, new QDResultCallBack() {
					@Override
					public void onSuccess(Object result) {
						Intent intent = new Intent(context, QDFilesActivity.class);
						// The picked file returns through onActivityResult with a "filePath"
						// extra.
						startActivityForResult(intent, 104);
					}

					@Override
					public void onError(String errorDescribe) {
					}
				});
			}
		});

		listView.setOnItemClickListener(new MultiItemClickListener() {
			@Override
			public void OnMultiItemClickListener(AdapterView<?> parent, View view, int position, long id) {
				QDFileModel app = adapter.getItem(position);
				// The local copy is named after the server file name inside StoragePaths.fileDir,
				// so files with the same name share one local path.
				String localPath = StoragePaths.fileDir + app.getName();
				// Stops a name such as "../x" from resolving outside the download folder; the
				// download is refused with the same toast shown for a failed download.
				if (!isInsideDir(StoragePaths.fileDir, localPath)) {
					QDUtil.showToast(context, R.string.file_download_failed);
					return;
				}
				File f = new File(localPath);
				// An existing local file is opened without downloading again, even if the server
				// copy has changed since.
				if (f.exists()) {
					AppUtil.openLinkPlain(context, localPath);
				} else {
					downloadFile(localPath, app.getUrl());
				}
			}
		});

		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				QDFileModel file = adapter.getItem(position);
				// Users are compared case-insensitively; when groupRole is 0 a user may delete
				// only files they created, and any other role may delete any file.
				if (!file.getCreateUaccount().equalsIgnoreCase(QDLoginInfo.getInstance().getUserId()) && groupRole == 0) {
					QDUtil.showToast(context, R.string.cloud_no_permission_del);
					return false;
				}
				getWaitingDialog().show();
				QDClient.getInstance().getGroupManager().deleteGroupFile(file.getGroupId(), file.getGid(), new QDResultCallBack() {
					@Override
					public void onSuccess(Object result) {
						getWaitingDialog().dismiss();
						// The row is removed locally by its position only after the server
						// confirms the delete.
						adapter.removeFile(position);
					}

					@Override
					public void onError(String errorDescribe) {
						getWaitingDialog().dismiss();
						QDUtil.showToast(context, errorDescribe);
					}
				});
				// Returning false lets the swipe menu close; the row itself goes away later in the
				// success callback.
				return false;
			}
		});
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, before comparing. An
	 * empty base means the current directory, and any IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(TextUtils.isEmpty(baseDir) ? "." : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps a sibling from matching: with base "/d/files",
			// "/d/files2/a" fails while "/d/files/a" passes. The base folder itself also fails,
			// because it lacks the separator.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public final void initView() {
		listView = findViewById(R.id.lv_list);
		emptyView = findViewById(R.id.view_stub);
		// The view with id view_stub is shown by the list whenever the adapter is empty.
		listView.setEmptyView(emptyView);
	}

	/**
	 * 下载文件到本地路径，成功后打开
	 */
	public final void downloadFile(String localPath, String url) {
		// The waiting dialog stays up until either the success or the failure callback dismisses
		// it; progress updates are ignored.
		getWaitingDialog().show();
		QDClient.getInstance().getFileManager().downloadFile(localPath, AppUtil.toAbsoluteUrl(url), new QDFileDownLoadCallBack() {
			@Override
			public void onDownLoadSuccess(String filePath) {
				getWaitingDialog().dismiss();
				AppUtil.openLinkPlain(context, filePath);
			}

			@Override
			public void onDownLoading(int downLoadProgress) {

			}

			@Override
			public void onDownLoadFailed(String errorDescribe) {
				getWaitingDialog().dismiss();
				QDUtil.showToast(context, R.string.file_download_failed);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick from QDFilesActivity triggers an upload; the request code is not
		// checked.
		if (resultCode == Activity.RESULT_OK) {
			String uploadFilePath = data.getStringExtra("filePath");
			File uploadFile = new File(uploadFilePath);
			Map<String, String> args = new HashMap<>();
			// The upload parameters tie the file to this group and to the logged-in user; the name
			// sent is the last path segment of the picked file.
			args.put("type", "group"); // 群组值固定为group
			args.put("name", uploadFile.getName());
			args.put("group_id", getIntent().getStringExtra("groupId"));
			args.put("user_id", QDLoginInfo.getInstance().getUserId());
			getWaitingDialog().show();
			QDClient.getInstance().getFileManager().uploadFile(uploadFile, args, new QDFileCallBack<QDFileModel>() {
				@Override
				public void onUploadSuccess(QDFileModel response) {
					getWaitingDialog().dismiss();
					// The new file goes to the top of the list instead of the list being fetched
					// again.
					adapter.prependFile(response);
				}

				@Override
				public void onUploadFailed(String errorDescribe) {
					getWaitingDialog().dismiss();
					QDUtil.showToast(context, R.string.file_upload_failed);
				}

				@Override
				public void onUploading(String uploadFile, int percent) {

				}
			});
		}
	}

	/**
	 * 获取群文件列表
	 */
	public final void loadGroupFiles() {
		getWaitingDialog().show();
		QDClient.getInstance().getGroupManager().getGroupFile(getIntent().getStringExtra("groupId"), new QDResultCallBack<List<QDFileModel>>() {
			@Override
			public void onSuccess(List<QDFileModel> result) {
				getWaitingDialog().dismiss();
				adapter.setFiles(result);
				// Runs after setFiles so the position lookup searches the freshly loaded list.
				locateFile();
			}

			@Override
			public void onError(String errorDescribe) {
				getWaitingDialog().dismiss();
				QDUtil.showToast(context, errorDescribe);
			}
		});
	}

	/**
	 * 若传入了fileId，定位到该文件所在的位置然后闪烁一下
	 */
	public final void locateFile() {
		String fileId = getIntent().getStringExtra("fileId");
		// With no "fileId" extra, or an empty one, nothing is scrolled or flashed; an id not found
		// in the list (-1) is ignored too.
		if (TextUtils.isEmpty(fileId)) return;
		int position = adapter.findPositionByGid(fileId);
		if (position == -1) return;
		scrollToPosition(position);
		flashItem(position);
	}

	public final void scrollToPosition(final int position) {
		// Posted to the list with a 100 ms delay so the selection is applied after the new data is
		// in place. If the position is past the end, the last row is chosen instead: with 5 items,
		// position 7 selects 4.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (position >= adapter.getCount())
					listView.setSelection(adapter.getCount() - 1);
				else
					listView.setSelection(position);
			}
		}, 100);
	}

	public final void flashItem(final int position) {
		// The 500 ms delay comes after the 100 ms scroll, so the row is looked up once the list
		// has moved.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startFlashAnimation(getViewByPosition(position));
			}
		}, 500);
	}

	public final void startFlashAnimation(View view) {
		// Fades from opaque to transparent over 300 ms; 4 repeats in REVERSE mode give 5 passes
		// (out, in, out, in, out), 1500 ms in total, and the view then returns to full opacity.
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(300);
		aa.setInterpolator(new LinearInterpolator());
		aa.setRepeatCount(4);
		aa.setRepeatMode(Animation.REVERSE);
		view.startAnimation(aa);
	}

	/**
	 * 获取指定位置Item的View
	 */
	public View getViewByPosition(int pos) {
		/**第一个可见的位置**/
		int firstVisiblePosition = listView.getFirstVisiblePosition();
		/**最后一个可见的位置**/
		int lastVisiblePosition = firstVisiblePosition + listView.getChildCount() - 1;
		/**在可见范围内直接取子View，否则由适配器生成**/
		if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
			/**获得指定位置view对象**/
			View view = listView.getChildAt(pos - firstVisiblePosition);
			return view;
		}
		// Outside the visible range the adapter builds a new row view that is not one of the
		// list's children.
		return adapter.getView(pos, null, listView);
	}

}
