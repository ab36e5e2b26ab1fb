/*
 * Buffers a download in memory: chunks from the download thread are appended to a byte stream and
 * counted, and the bytes are handed out only after a successful finish.
 */
package com.lorbeza.engine.application;

import java.io.ByteArrayOutputStream;

public class UrlDownloaderMemory extends UrlDownloader {

	// Member variables
	private volatile byte[] m_data;
	private volatile int m_size;
	private ByteArrayOutputStream m_arrayStream;
	
	public UrlDownloaderMemory(String url,
		int timeout, String httpMethod, String[] httpHeaders,
		byte[] httpPostData) throws Exception {
		super(url, timeout, httpMethod, httpHeaders, httpPostData);
		// Created before startThread so onDataReceived always has a buffer.
		m_arrayStream = new ByteArrayOutputStream();
		
		// Launch the thread which will take care of the download
		startThread();
	}

	@Override
	public byte[] getData() {
		// Returns null while the thread runs or after any failure, even when getDataSize is
		// already nonzero.
		return(getState()==UrlDownloader.STATE_DONE ? m_arrayStream.toByteArray() : null);
	}

	@Override
	public int getDataSize() {
		return(m_size);
	}

	@Override
	protected void onDataReceived(byte[] data, int numBytes) throws Exception {
		m_arrayStream.write(data, 0, numBytes);
		m_size += numBytes;
	}

	@Override
	protected void onCompletion() throws Exception {
	}
}
