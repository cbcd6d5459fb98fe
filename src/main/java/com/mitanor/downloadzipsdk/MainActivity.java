/*
 * Shows a download screen that fetches and unpacks game data, then opens the game activity named
 * in a bundled JSON config. onCreate reads the config, and if the cached version equals the
 * installed versionCode it launches the game at once; otherwise it builds the layout from asset
 * XML, gets storage permission and calls startDownload. startDownload sends app_id, code and sign
 * to the server on a worker thread, whose reply reaches onDownloadInfo or onMessageCode and is
 * moved to the UI thread. onDownloadInfo creates the Downloader, which reports progress, unzip
 * steps and errors through the listener methods, and onUnzipComplete records the version and calls
 * launchGame. Network changes from the registered receiver arrive in onNetworkChanged, which
 * pauses a running download when the code is 0.
 */
package com.mitanor.downloadzipsdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import sdk.download.core.DownloadButtonListener;
import app.download.listener.DownloadListener;
import app.download.listener.ProgressListener;
import sdk.download.core.net.ServerRequestTask;
import app.download.AssetLoader;
import app.download.Downloader;
import app.download.MarketOpenListener;
import app.download.StorageUtils;

import base.common.app.util.AppInfoUtils;

import androidx.core.app.ActivityCompat;

import com.mitanor.downloadzipsdk.recevice.NetBroadcastReceiver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class MainActivity extends Activity implements DownloadListener, ProgressListener {
	/**
	 * Created only in onDownloadInfo, so it stays null until the server has answered; every use
	 * outside that method checks it for null or runs after a download callback.
	 */
	public Downloader downloader;
	public ImageView homeBackground, appIcon;
	public TextView downloadButton;
	public TextView appNameView, summaryView;
	public TextView titleView;
	public TextView progressNumView;
	public ProgressBar progressBar;
	/**
	 * Time of the last back press that showed the exit toast; starts at 0, so the first press
	 * never exits.
	 */
	public long lastBackPress;
	public int gameId;
	/**
	 * Set from the server reply in onDownloadInfo and shown again by onResume; it is 0 before the
	 * reply arrives.
	 */
	public long totalSize;
	/**
	 * Stays 0 if the package lookup fails, and onUnzipComplete then writes no cache entry.
	 */
	public long versionCode;
	public String activityName;
	/**
	 * True between onUnzipStart and either onUnzipComplete or onError; onKeyDown only uses it to
	 * warn.
	 */
	public boolean unzipping;
	public boolean closeNetwork;
	public NetBroadcastReceiver netReceiver;
	public static String[] storagePermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Only onNetworkChanged sets this, and onDownloadInfo reads it to decide whether to start the
	 * download or create it paused.
	 */
	public boolean wifiConnected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Configuration comes from the bundled asset mitanor/mitanor.json. If it fails to parse, the
		// fields keep their defaults: gameId 0, activityName null and closeNetwork false.
		String configText = StorageUtils.readAssetText("mitanor/mitanor.json", this);

		try {
			JSONObject jsonObject = new JSONObject(configText);
			gameId = jsonObject.getInt("game_id");
			activityName = jsonObject.getString("activity");
			closeNetwork = jsonObject.getBoolean("close_network");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Both values must come from the config; without them neither the server request nor the
		// game launch can work, so onCreate stops before any layout is set.
		if (gameId == 0 || TextUtils.isEmpty(activityName)) {
			Toast.makeText(MainActivity.this,"数据异常无法下载，请联系客服！",Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		//读取缓存文件判断文件是否已经下载
		String cacheCode = null;
		try {
			cacheCode = StorageUtils.readCacheFile(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The cache holds the versionCode written after a successful unzip, so for example "42"
		// against an installed versionCode 42 skips the download; an empty or older value falls
		// through to the download screen.
		boolean isDownload = !TextUtils.isEmpty(cacheCode) && TextUtils.equals(cacheCode, String.valueOf(versionCode));
		if (isDownload) {
			launchGame();
			return;
		}

		View contentView = null;
		// The layout is chosen by the current orientation, and the views below are found by tag
		// instead of id because they come from inflated asset XML.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			contentView = AssetLoader.getInstance(this).inflateView("bf_land_activity_main.xml");
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			contentView = AssetLoader.getInstance(this).inflateView("bf_activity_main.xml");
		}
		setContentView(contentView);

		homeBackground = contentView.findViewWithTag("home_bg");
		appIcon = contentView.findViewWithTag("app_icon");
		appNameView = contentView.findViewWithTag("app_name");
		summaryView = contentView.findViewWithTag("app_summary");
		titleView = contentView.findViewWithTag("download_title");
		progressBar = contentView.findViewWithTag("progress_bar");
		progressNumView = contentView.findViewWithTag("progress_num");
		downloadButton = contentView.findViewWithTag("download_btn");
		downloadButton.setOnClickListener(new DownloadButtonListener(this));
		downloadButton.setBackground(AssetLoader.getInstance(this).loadDrawable("bf_download_btn_bg.xml"));
		// Hidden until onDownloadInfo has built a Downloader for the button to control.
		downloadButton.setVisibility(View.INVISIBLE);

		Bitmap bitmap = null;
		AssetManager assets = AssetLoader.appContext.getResources().getAssets();
		try {
			InputStream stream = assets.open("mitanor/bf_main_bg.png");
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		homeBackground.setImageBitmap(bitmap);
		progressBar.setProgressDrawable(AssetLoader.getInstance(this).loadDrawable("bf_greenprogress.xml"));
		appIcon.setImageDrawable(AppInfoUtils.getAppIcon(this));
		progressNumView.setText("0%");
		appNameView.setText(AppInfoUtils.getAppName(this));

		StorageUtils.getExternalFilesPath(this);

		//检查权限
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
					!= PackageManager.PERMISSION_GRANTED) {
				// Any empty permission entry fails fast with the same kind of error the support
				// library raises.
				for (int i = 0; i < storagePermissions.length; i++) {
					if (TextUtils.isEmpty(storagePermissions[i])) {
						throw new IllegalArgumentException(new StringBuilder().append("Permission request for permissions ")
								.append(Arrays.toString(storagePermissions)).append(" must not contain null or empty values")
								.toString());
					}
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (this instanceof ActivityCompat.RequestPermissionsRequestCodeValidator) {
						((ActivityCompat.RequestPermissionsRequestCodeValidator) this).validateRequestPermissionsRequestCode(1);
					}
					// Request code 1 is the one onRequestPermissionsResult checks.
					requestPermissions(storagePermissions, 1);
				} else if (this instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
					ActivityCompat.requestPermissions(this, storagePermissions, 1);
				}
			} else {
				startDownload();
			}
		} else {
			// Up to API 21 the permission is granted at install, so the server request starts right away.
			startDownload();
		}

		//监听网络状态
		if (netReceiver == null) {
			netReceiver = new NetBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			this.registerReceiver(netReceiver, filter);
			netReceiver.listener = this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (netReceiver != null) {
			this.unregisterReceiver(netReceiver);
		}
		// Marking the downloader cancelled and clearing its handler stops queued download messages
		// from reaching this destroyed activity.
		if (downloader != null) {
			downloader.cancelled = true;
			if (downloader.handler != null) {
				downloader.handler.removeCallbacksAndMessages(null);
				downloader.handler = null;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (unzipping) {
				Toast.makeText(MainActivity.this, "正在解压数据请勿退出", Toast.LENGTH_LONG).show();
			}
			// A second press within 1000 ms exits: a press at 5000 ms shows the toast and a press
			// at 5600 ms calls finish, while one at 6200 ms only shows the toast again.
			if (System.currentTimeMillis() - lastBackPress > 1000) {
				Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPress = System.currentTimeMillis();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// summaryView is null when onCreate returned early, so the size line is refreshed only
		// once the layout exists.
		if (summaryView != null) {
			summaryView.setText(new StringBuilder()
					.append("资源大小：").append(StorageUtils.formatSize(totalSize))
					.append("/当前剩余：").append(StorageUtils.getAvailableSpace())
					.toString());
		}
	}

	@Override
	public void onDownloadInfo(final long fileSize, final String url) {
		totalSize = fileSize;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String mUrl = url;
				summaryView.setText(new StringBuilder()
						.append("资源大小：").append(StorageUtils.formatSize(fileSize))
						.append("/当前剩余：").append(StorageUtils.getAvailableSpace())
						.toString());

				if (!mUrl.startsWith("https")) {
					StringBuffer s = new StringBuffer(mUrl);
					System.out.println(s.toString());
					s = s.replace(0, 4, "https");
					mUrl = s.toString();
				}

				// Existing OBB data is deleted before the new archive is fetched.
				deleteObbFile();

				// This resolves to the parent of the app's external files dir plus "downloader",
				// where mitanor.zip is saved resumably.
				String path = MainActivity.this.getExternalFilesDir(null).getParent() + File.separator + "downloader";

				File targetFile = new File(path);
				if (!targetFile.exists()) {
					targetFile.mkdirs();
				}

				Downloader.DownloadConfig config = new Downloader.DownloadConfig();
				config.context = MainActivity.this;
				config.saveDir = targetFile.getPath();
				config.fileSize = fileSize;
				config.fileName = "mitanor.zip";
				config.listener = MainActivity.this;
				config.resumable = true;
				config.url = mUrl;
				downloader = new Downloader(config);
				MainActivity.this.downloadButton.setVisibility(View.VISIBLE);
				// Without wifi the Downloader is created paused and the button reads start, so the
				// user must start it on mobile data.
				if (wifiConnected) {
					downloader.start();
					downloadButton.setText("暂停");
				} else {
					downloader.paused = true;
					downloadButton.setText("开始");
				}
			}
		});
	}

	@Override
	public void onMessageCode(final int code, final String message) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (code == 0) {
					Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
				} else if (code == 103) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					AlertDialog dialog = builder.create();
					View dialogView = AssetLoader.getInstance(MainActivity.this).inflateView("bf_dialog.xml");
					dialog.setView(dialogView, 0, 0, 0, 0);
					TextView buttonView = dialogView.findViewWithTag("btn");
					buttonView.setOnClickListener(new MarketOpenListener(dialog, MainActivity.this, message));
					// The dialog cannot be dismissed with back or an outside touch, so its button
					// is the only way out.
					dialog.setCancelable(false);
					dialog.show();
					// The size is set after show(), once the dialog's window exists, to 300 by 180
					// dp converted to pixels.
					WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
					layoutParams.width = AppInfoUtils.dpToPx(MainActivity.this, 300.0F);
					layoutParams.height = AppInfoUtils.dpToPx(MainActivity.this, 180.0F);
					dialog.getWindow().setAttributes(layoutParams);
				}
			}
		});
	}

	@Override
	public void onConnecting(long length) {
		titleView.setText("正在建立下载连接..");
	}

	@Override
	public void onProgressValue(int progress) {
		titleView.setText("正在下载游戏资源，请勿关闭当前界面...");
		progressNumView.setText(progress + "%");
		progressBar.setProgress(progress);
	}

	@Override
	public void onDownloadError(String message) {
		titleView.setText(message);
		// Marking the download paused lets the button act as retry.
		downloader.paused = true;
		downloadButton.setText("重试");
		//下载出错，清空缓存的版本code
		try {
			// Clearing the cached version makes the next start download again instead of launching
			// the game.
			StorageUtils.writeCacheFile(MainActivity.this, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUnzipProgress(String fileName, int percent) {
		// An empty name shows a generic unpacking message.
		if (!TextUtils.isEmpty(fileName)) {
			// Only the last path segment is shown, so "data/x/a.pak" shows as "a.pak".
			String[] s = fileName.split("[/]");
			titleView.setText(new StringBuilder().append("正在解压文件: ").append(s[s.length - 1]).toString());
		} else {
			titleView.setText("正在解文件....");
		}

		progressNumView.setText(percent + "%");
		progressBar.setProgress(percent);
	}

	@Override
	public void onUnzipStart() {
		unzipping = true;
		titleView.setText("开始解压....");
	}

	@Override
	public void onUnzipComplete() {
		unzipping = false;
		titleView.setText("解压完成.");
		progressNumView.setText("100%");
		progressBar.setProgress(100);
		// The same cancel and handler cleanup as in onDestroy, done before leaving so no download
		// message arrives after the game starts.
		if (downloader != null) {
			downloader.cancelled = true;
			if (downloader.handler != null) {
				downloader.handler.removeCallbacksAndMessages(null);
				downloader.handler = null;
			}
		}
		//解压完成，写入版本code
		if (versionCode != 0) {
			try {
				StorageUtils.writeCacheFile(this, String.valueOf(versionCode));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		launchGame();
	}

	@Override
	public void onDownloadComplete() {
		titleView.setText("下载完成");
		progressNumView.setText("100%");
		progressBar.setProgress(100);
		// The button is hidden once the archive is complete, because the unzip that follows cannot
		// be paused from here.
		downloadButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onError(Exception e) {
		unzipping = false;
		titleView.setText("解压失败.");
	}

	@Override
	public void onNetworkChanged(int code) {
		// Code 1 only marks wifi as present and does not resume a paused download; code 0 pauses a
		// running one; code -1 only shows a message.
		if (code == 1) {
			this.wifiConnected = true;
		} else if (code == 0) {
			this.wifiConnected = false;
			titleView.setText("您当前正在使用数据流量,请注意流量消耗,建议使用wifi下载!");
			if (downloader != null && !downloader.paused) {
				downloader.paused = true;
				downloadButton.setText("开始");
			}
		} else if (code == -1) {
			titleView.setText("网络链接失败，请检查网络连接!");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each returned permission is logged, and a granted write permission starts the download.
		if (requestCode == 1) {
			for (int i = 0; i < permissions.length; i++) {
				Log.e("MainActivity", new StringBuilder()
						.append("申请的权限为：")
						.append(permissions[i])
						.append(",申请结果：")
						.append(grantResults[i])
						.toString());
				if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					startDownload();
				} else {
					titleView.setText("加载资源需要读写权限，请打开读写权限!");
				}
			}
		}
	}

	/**
	 * Stops at once when getNetworkType returns -1, which this class treats as no network, so no
	 * request is sent offline.
	 */
	public final void startDownload() {
		//判断网络是否可用
		int networkType = AppInfoUtils.getNetworkType(this);
		if (networkType == -1) {
			titleView.setText("网络链接失败，请检查网络连接。");
			return;
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("app_id", String.valueOf(gameId));
		params.put("code", String.valueOf(AppInfoUtils.getVersionCode(this)));
		// The sign value comes from AppInfoUtils; the MD5 worked out below is only written to the
		// log.
		params.put("sign", AppInfoUtils.getAppSign(this,this.getPackageName()));
		Log.e("sam>>>>","appId>>>>"+gameId+"");
		Log.e("sam>>>>","code>>>>"+AppInfoUtils.getVersionCode(this)+"");
		Log.e("sam>>>>","sign>>>>"+AppInfoUtils.getAppSign(this,this.getPackageName()));
		StringBuilder builder = new StringBuilder().append("sign111>>>>");
		String packageName = this.getPackageName();
		Log.e("sam>>>>","PackageName>>>>"+packageName);
		//计算签名证书的MD5
		String signMd5 = null;
		Signature[] signatures;
		if (packageName != null && packageName.length() != 0) {
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				if (packageInfo != null) {
					signatures = packageInfo.signatures;
				} else {
					signatures = null;
				}
			} catch (PackageManager.NameNotFoundException e) {
				signatures = null;
			}
		} else {
			signatures = null;
		}
		// The first signing certificate is hashed with MD5 and turned into lowercase hex, two
		// characters per byte, giving a 32-character string.
		if (signatures != null && signatures.length > 0) {
			byte[] certBytes = signatures[0].toByteArray();
			char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(certBytes);
				byte[] hash = digest.digest();
				char[] hexChars = new char[hash.length * 2];
				int index = 0;
				for (int i = 0; i < hash.length; i++) {
					byte b = hash[i];
					// The byte is widened with its sign, so for 0xAB (int 0xFFFFFFAB) the high
					// nibble is (0xFFFFFFAB >>> 4) & 0xf = 0xA, giving "a", and the low nibble is
					// 0xB, giving "b".
					hexChars[index++] = hexDigits[b >>> 4 & 0xf];
					hexChars[index++] = hexDigits[b & 0xf];
				}
				signMd5 = new String(hexChars);
			} catch (Exception e) {
			}
		}
		Log.e("sam>>>>",builder.append(signMd5).toString());
		// The status text is set before the worker thread starts; the request's result comes back
		// through onDownloadInfo or onMessageCode.
		onRequestStart();//获取下载资源
		new Thread(new ServerRequestTask(params, "https://app.downloads.example/app_download?", this)).start();
	}


	@Override
	public void onRequestStart() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleView.setText("正在获取下载资源...");
			}
		});
	}

	/**
	 * 启动游戏
	 */
	public final void launchGame() {

		//要求关闭网络时，检测到有网络则不跳转
		int networkType = AppInfoUtils.getNetworkType(this);
		// When the config sets close_network, the game opens only with no network; otherwise the
		// user is told to turn off wifi and mobile data and restart.
		if (networkType != -1 && closeNetwork) {
			if (summaryView != null) {
				summaryView.setText("请关闭wifi和数据网络并重新启动游戏");
			}
			Toast.makeText(this, "请关闭wifi和数据网络并重新启动游戏", Toast.LENGTH_LONG).show();
			return;
		}

		//跳转
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The game activity is picked by the configured class name within this package, and
		// finish() takes this screen off the back stack.
		ComponentName componentName = new ComponentName(this.getPackageName(), activityName);
		intent.setComponent(componentName);
		startActivity(intent);
		finish();
	}

	/**
	 * 删除obb数据
	 */
	private void deleteObbFile() {
		// Removes the whole OBB directory tree, if present.
		File file = new File(StorageUtils.getObbPath(this));
		if (file.exists()) {
			StorageUtils.deleteRecursively(file);
		}
	}
}
