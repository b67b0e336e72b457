package com.quanerix.mywine.entity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A file part of a multipart upload: either bytes held in memory or a file on the device.
 */
public class UploadFile implements Serializable {
	private byte[] data;
	private String filePath;
	private String fileName;
	private String formName;
	private String contentType;

	public UploadFile(byte[] data, String fileName, String formName, String contentType) {
		this.data = data;
		this.fileName = fileName;
		this.formName = formName;
		this.contentType = contentType;
	}

	public UploadFile(String filePath, String formName, String contentType) {
		this.filePath = filePath;
		this.fileName = new File(filePath).getName();
		this.formName = formName;
		this.contentType = contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFormName() {
		return formName;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Byte count of the data, or of the file.
	 */
	public int getLength() {
		if (data != null) return data.length;
		return (int) new File(filePath).length();
	}

	/**
	 * A new stream over the data or the file; null when the file cannot be opened.
	 */
	public InputStream getInStream() {
		if (data != null) return new ByteArrayInputStream(data);
		try {
			return new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
