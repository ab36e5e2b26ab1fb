/*
 * Streams a download into a file: the constructor creates the file and starts the download thread,
 * each chunk is appended and counted, and completion closes the file.
 */
package com.lorbeza.engine.application;

import java.io.File;
import java.io.FileOutputStream;

public class UrlDownloaderFile extends UrlDownloader {

	// Member variables
	private File m_file;
	private FileOutputStream m_stream;
	/**
	 * Volatile because the download thread writes it while other threads read it through
	 * getDataSize.
	 */
	private volatile int m_size;
	
	public UrlDownloaderFile(String url, String dstFile,
		int timeout, String httpMethod, String[] httpHeaders,
		byte[] httpPostData) throws Exception {
		super(url, timeout, httpMethod, httpHeaders, httpPostData);
		m_file = new File(dstFile);
		// Opened before startThread so the download thread always finds a stream to write to.
		m_stream = new FileOutputStream(m_file);
		
		// Launch the thread which will take care of the download
		startThread();
	}

	@Override
	public byte[] getData() {
		// Not supported for this class
		return(null);
	}

	@Override
	public int getDataSize() {
		return(m_size);
	}

	@Override
	protected void onDataReceived(byte[] data, int numBytes) throws Exception {
		m_stream.write(data, 0, numBytes);
		m_size += numBytes;
	}

	@Override
	protected void onCompletion() throws Exception {
		m_stream.close();
		m_stream = null;
	}
}
