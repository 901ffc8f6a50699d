/*
 * Small file helpers: a whole-file UTF-8 read and write built on copy, an existence check, and
 * unpacking of a password-protected zip through zip4j.
 */
package com.prisaria.pcradio.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.lingala.zip4j.ZipFile;

public class FileUtils {

	public static boolean checkFile(String path) {
		return new File(path).exists();
	}

	public static String readFile(String path) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The whole file is gathered before decoding, so multi-byte characters split across read
		// buffers still decode correctly.
		InputStream in = new FileInputStream(path);
		try {
			copy(in, data);
		} finally {
			in.close();
		}
		return data.toString("UTF-8");
	}

	public static void writeFile(String data, String path) throws IOException {
		// Replaces any existing content of the file.
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Copies in to out until the end of in; returns the number of bytes copied.
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int size = 0;
		int count;
		// Neither stream is closed here; callers close them.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
			size += count;
		}
		return size;
	}

	/**
	 * Unpacks every file of the zip into folder; the password is used only when the zip needs it.
	 */
	public static void unpackZipFiles(String zipFile, String folder, String password) throws IOException {
		// password must not be null, since toCharArray is called on it.
		new ZipFile(zipFile, password.toCharArray()).extractAll(folder);
	}
}
