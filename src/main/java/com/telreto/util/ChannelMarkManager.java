/*
 * Saves and reads small encrypted mark files, one per target package, in a folder on external
 * storage. saveChannelMark writes the host package, the target package and the current time,
 * encrypted with AESUtils under the encryptKey field. readChannelMark decrypts the same file. The
 * single instance keeps the context from its first creation.
 */
package com.telreto.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Date;

/**
 * 渠道标记管理
 * 	用来保存和读取加密的渠道标记文件
 */

public class ChannelMarkManager {

	static ChannelMarkManager instance;

	String encryptKey = "ads8";

	String cacheDirName = "com.telreto";

	Context context;

	private ChannelMarkManager(Context context) {
		this.context = context;
	}

	public static ChannelMarkManager getInstance(Context context) {
		// Later calls return the first instance and ignore their context argument.
		if (instance == null)
			instance = new ChannelMarkManager(context);
		return instance;
	}

	private File getCacheFile() {
		File cacheFile = new File(Environment.getExternalStorageDirectory()
				+ "/" + cacheDirName);
		if (!cacheFile.exists())
			cacheFile.mkdirs();
		return cacheFile;
	}

	// 保存渠道标记文件
	// 标记文件名称为packageName
	// 标记文件内容由: 当前应用包名 , packageName ; 当前时间 拼接后加密而成
	public void saveChannelMark(String packageName) {
		File channelMarkFile = new File(getCacheFile().getPath() + "/"
				+ packageName);
		// For host a.b and target x.y the plain text is a.b,x.y; followed by the Date.toString()
		// output.
		StringBuilder channeldata = new StringBuilder();
		channeldata.append(context.getPackageName());
		channeldata.append(",");
		channeldata.append(packageName);
		channeldata.append(";");
		channeldata.append(new Date());
		try {
			if (!channelMarkFile.exists()) {
				channelMarkFile.createNewFile();
			}
			// FileOutputStream truncates an existing file, so only the latest mark is kept.
			FileOutputStream fos = new FileOutputStream(channelMarkFile);
			fos.write(AESUtils.encrypt(encryptKey, channeldata.toString())
					.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 读取渠道标记文件并解密
	public String readChannelMark(String packageName) {
		File channelMarkFile = new File(
				getCacheFile().getPath() + "/" + packageName);
		if (channelMarkFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(channelMarkFile);
				// The whole file is read in one call into a buffer sized by its length.
				byte[] result = new byte[(int) channelMarkFile.length()];
				fis.read(result);
				fis.close();
				String s = new String(result);
				System.out.println(s);
				return AESUtils.decrypt(encryptKey, s);
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				return "";
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		} else {
			// A missing file yields the same empty string as a read failure.
			return "";
		}
	}

}
