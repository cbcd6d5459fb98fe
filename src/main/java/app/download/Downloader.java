/*
 * Downloads an archive from an http(s) URL into a local file, optionally continuing after bytes
 * already on disk, then extracts its entries and reports each stage to a DownloadListener. start
 * launches a DownloadThread. transfer writes a stream into a target File from the earlier length
 * onward, then hands the file to extractZip. Every stage is reported as a handler message whose
 * integer what code handleMessage maps to a listener callback. The downloading, paused and
 * cancelled flags are shared between callers and the transfer loop.
 */
package app.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.download.listener.DownloadListener;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Downloader {
	/**
	 * Settings read once by the constructor; later changes to a config do not reach an existing
	 * Downloader.
	 */
	public static class DownloadConfig {
		public String url;
		public Context context;
		public long fileSize;
		public String fileName;
		public String saveDir;
		public boolean resumable;
		public DownloadListener listener;
	}

	/**
	 * Set by transfer to the full expected length, total plus sz when resuming; progress
	 * percentages are computed against it.
	 */
	public long totalBytes = 0;
	/** 上次的总长度 */
	public long fileSize;
	public final String url, fileName, saveDir;
	/** 是否支持断点续传 */
	public final boolean resumable;
	/**
	 * downloading keeps start from launching a second thread and is cleared when transfer ends;
	 * paused and cancelled are polled by transfer between buffer reads, and start resets both.
	 */
	public boolean downloading, paused, cancelled;
	public DownloadListener listener;

	public Downloader(DownloadConfig config) {
		this.url = config.url;
		//上次总长度
		this.fileSize = config.fileSize;
		this.fileName = config.fileName;
		this.saveDir = config.saveDir;
		this.resumable = config.resumable;
		this.listener = config.listener;
	}

	/**
	 * Built with the no-argument constructor, so messages are delivered on the Looper of the
	 * thread that creates the Downloader. Codes without a case, and every message while listener
	 * is null, produce no callback.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener == null) {
				return;
			}
			Bundle data = msg.getData();
			switch (msg.what) {
				case 1:
					int percent = data.getInt("percent");
					listener.onProgressValue(percent);
					break;
				case 5:
					listener.onDownloadComplete();
					break;
				case 2:
					listener.onUnzipStart();
					break;
				case 3:
					String errorStr = data.getString("errorStr");
					listener.onDownloadError(errorStr);
					break;
				case 6:
					String fileStr = data.getString("file");
					int progress = data.getInt("percent");
					listener.onUnzipProgress(fileStr, progress);
					break;
				case 7:
					listener.onUnzipComplete();
					break;
				case 8:
					// Code 8 carries its exception in obj rather than in the Bundle.
					Exception e = (Exception) msg.obj;
					listener.onError(e);
					break;
				case 9:
					long remainSize = data.getLong("remainSize");
					listener.onConnecting(remainSize);
					break;
			}
		}
	};

	/***
	 * 开始下载。
	 */
	public void start() {
		paused = false;
		cancelled = false;
		// While a transfer is running, a call only clears the pause and cancel flags, so the
		// running loop keeps going.
		if (!downloading) {
			if (TextUtils.isEmpty(url)) {
				sendError("下载地址错误无法正常下载，请联系客服！");
			} else if (url.toUpperCase().startsWith("HTTP")) {
				downloading = true;
				// downloading is set before the thread starts, so a second start in the meantime
				// is ignored.
				new DownloadThread(this, url).start();
			} else {
				sendError("下载地址错误无法正常下载，请联系客服！");
			}
		}
	}

	public void sendError(String error) {
		if(handler==null){
			return;
		}
		Message msg=handler.obtainMessage();
		msg.what=3;
		Bundle b = new Bundle();
		b.putString("errorStr", error);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	public File getTargetFile(String dlurl) {
		//save dir
		String targetSaveDir = this.saveDir;
		if (this.saveDir == null) {
			targetSaveDir = "Downloader";
		}
		File target = new File(targetSaveDir);
		if (!target.exists()) {
			target.mkdirs();
		}
		StringBuilder targetPath = new StringBuilder();
		targetPath.append(target.getAbsolutePath()).append(File.separator);
		String targetFileName = this.fileName;
		if (targetFileName == null) {
			// 获取文件名
			if (dlurl.contains("/") && dlurl.contains(".")) {
				targetFileName = dlurl.substring(dlurl.lastIndexOf("/") + 1);
			} else {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
				targetFileName = simpleDateFormat.format(new Date()) + ".zip";
			}
		}

		targetPath.append(targetFileName);
		return new File(targetPath.toString());
	}

	/**
	 * total is added to sz, the bytes already in target: sz 400 and total 600 give totalBytes
	 * 1000.
	 */
	public void transfer(InputStream stream, long total, final long sz, final File target) {
		RandomAccessFile raf = null;
		try {
			byte[] buf = new byte[8192];
			long sum = 0;

			if (sz == 0) {
				//正常下载
				totalBytes = total;
			} else {
				//在原总长度上加上传过来的总长度（sz是上次总长度）
				totalBytes = total + sz;
			}

			// total 0 with sz above 0 makes totalBytes equal sz, so the file on disk is taken as
			// complete and extracted without reading the stream.
			if (sz > 0 && totalBytes == sz) {
				//如果下载的zip文件已经下载完成（也就是与本地文件一样大）
				//直接进行读取文件等操作
				extractZip(target);
			} else if (totalBytes == 0) {
				if (sz == 0) {
					sendError("文件异常无法正常下载，请联系客服！");
				} else {
					if (resumable) {//读取已有的zip文件
						extractZip(target);
					} else {//不支持断点续传，则进行删除本地压缩包操作
						target.delete();
					}
				}
			} else {//没有下载完的部分
				//创建可读写的RandomAccessFile对象
				raf = new RandomAccessFile(target, "rw");

				//移动到指定位置开始写
				raf.seek(sz);
				int rc = 0;
				// Pause or cancel is checked before each buffer is written; it sends code 4 and
				// leaves the bytes written so far in the file.
				while ((rc = stream.read(buf)) != -1) {
					if (paused || cancelled) {
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 4;
							handler.sendMessage(msg);
						}
						break;
					} else {
						raf.write(buf, 0, rc);
						sum += rc;
						long downloaded = sum + sz;//总
						// The percentage includes the resumed part: with sz 400 and totalBytes
						// 1000, 100 new bytes give (100+400)*100/1000 = 50. The multiply is done
						// in long before the int cast.
						int percent = (int) (downloaded * 100L / totalBytes);
						//进度回调
						sendProgress(totalBytes, sum + sz, percent);
					}
				}
				raf.close();
				// A pause or a cancel skips extraction; only the end of the stream goes on to
				// extractZip.
				if (!paused && !cancelled) {
					extractZip(target);
				}
			}
		} catch (Exception e) {
			// Read, write and seek failures end here as code 3; failures inside extractZip's own
			// try block arrive as code 8 instead.
			Log.e("alex>>>>", "e>>>>111"+e.toString());
			sendError("下载失败!");
		} finally {
			// Clearing this lets start launch again. Closing raf a second time has no effect.
			downloading = false;
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				Log.e("alex>>>>", "e>>>>2222"+e.toString());
				sendError("下载失败!");
			}
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				Log.e("alex>>>>", "e>>>>3333"+e.toString());
				sendError("下载失败!");
			}

		}
	}

	/**
	 * The byte counts travel in the Bundle as well, but handleMessage reads only percent.
	 */
	public void sendProgress(long total, long progress, int percent) {
		if(handler==null){
			return;
		}
		//启动handler，传输内容，sendMessage()方法
		//回调进度，更新进度条
		Message msg = handler.obtainMessage();
		msg.what = 1;
		Bundle b = new Bundle();
		b.putLong("total", total);
		b.putLong("progress", progress);
		b.putInt("percent", percent);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Code 9 reaches onConnecting with the remaining size.
	 */
	public void sendRemainSize(final long remainSize) {
		if(handler==null){
			return;
		}
		Message msg = handler.obtainMessage();
		msg.what = 9;
		Bundle b = new Bundle();
		b.putLong("remainSize", remainSize);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	//解压所有文件到目录下
	public void extractZip(final File target) {
		// With no handler, nothing is extracted.
		if(handler==null){
			return;
		}
		//启动handler，传输内容，sendMessage()方法
		Message msg = handler.obtainMessage();
		// Code 2 (onUnzipStart) is sent before code 5 (onDownloadComplete), so listeners see the
		// unzip start first.
		msg.what = 2;
		msg.obj = target;
		//直接发送内容到hander类那里
		handler.sendMessage(msg);

		// A missing target skips extraction and sends no further message.
		if (target.exists()) {
			ZipFile zipFile = new ZipFile(target, null);

			Charset charset = Charset.forName("UTF-8");
			if (charset == null) {
				throw new IllegalArgumentException("charset cannot be null");
			}
			zipFile.setCharset(charset);
			boolean isZip = zipFile.getFile().exists();
			if (isZip) {//读取zip文件到内存结构，中心目录..
				try {
					//中心目录
					if (zipFile.isSplitArchive()) {
						// 逐个检查文件是否存在
						Iterator<File> it = zipFile.getSplitZipFiles().iterator();
						while (it.hasNext() && it.next().exists()) {
						}
					}
				} catch (Exception e) {

				}
			}

			if (handler != null) {
				Message msg1 = handler.obtainMessage();
				msg1.what = 5;
				handler.sendMessage(msg1);
			}

			// Entries outside data/ are written under the external storage root, keeping their
			// paths inside the archive.
			String extractDir = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;

			// 异步解压，下面轮询进度
			zipFile.setRunInThread(true);
			try {
				// A second ZipFile on the same archive supplies the entry list, while zipFile
				// performs the extractions.
				ZipFile headerZip = new ZipFile(target, null);
				List<FileHeader> list = headerZip.getFileHeaders();
				for (FileHeader fileHeader : list) {

					String entryName = fileHeader.getFileName();

					// Directories, .apk entries and two fixed marker text names are never
					// extracted.
					if (fileHeader.isDirectory() || entryName.toLowerCase().endsWith(".apk")) {
						continue;
					}
					if (entryName.contains("mitanor.txt") || entryName.toLowerCase().endsWith("byfencom.txt")) {
						continue;
					}

					// isInsideDir drops any entry whose resolved path leaves its destination, e.g.
					// ../x under /data/ resolves to /x and is skipped.
					String destDir = entryName.startsWith("data/") ? "/data/" : extractDir;
					if (!isInsideDir(new File(destDir), entryName)) {
						continue;
					}

					if (entryName.startsWith("data/")){
						zipFile.extractFile(entryName,"/data/");
					}else {
						zipFile.extractFile(entryName, extractDir);
					}

					// With run-in-thread set, extractFile returns before its work is done. This
					// loop polls every 10 ms and sends code 6 with the entry name and percent
					// until the monitor is READY, so entries are extracted one after another.
					ProgressMonitor monitor = zipFile.getProgressMonitor();
					while (true) {
						if (!monitor.getState().equals(ProgressMonitor.State.READY)) {
							int percents = monitor.getPercentDone();
							if (handler != null) {
								Message msg1 = handler.obtainMessage();
								msg1.what = 6;
								Bundle b = new Bundle();
								b.putString("file",entryName);
								b.putInt("percent", percents);
								msg1.setData(b);
								handler.sendMessage(msg1);
							}
							Thread.sleep(10);
						} else {
							// SUCCESS and CANCELLED both move on to the next entry; ERROR rethrows
							// the zip4j cause into the catch below, which sends code 8 and skips
							// all remaining entries.
							if (monitor.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
								break;
							} else if (monitor.getResult().equals(ProgressMonitor.Result.ERROR)) {
								throw new Exception(monitor.getException());
							} else if (monitor.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
							}
							break;
						}
					}
				}
				// Code 7 and the call to StorageUtils.deleteRecursively on the archive's parent
				// folder come only after every entry has been handled.
				if (handler != null) {
					Message msg1 = handler.obtainMessage();
					msg1.what = 7;
					handler.sendMessage(msg1);

					StorageUtils.deleteRecursively(target.getParentFile());
				}
			} catch (Exception e) {
				if (handler != null) {
					Message msg1 = handler.obtainMessage();
					msg1.what = 8;
					msg1.obj = e;
					handler.sendMessage(msg1);
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first; the added
	 * trailing separator keeps /data2 from passing as inside /data.
	 */
	private static boolean isInsideDir(File dir, String entryName) throws IOException {
		String base = dir.getCanonicalPath();
		String path = new File(dir, entryName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
}
