package com.lorbeza.engine.application;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Downloads a URL on its own thread. Subclasses receive chunks through onDataReceived and one
 * onCompletion call at the end, whatever the outcome.
 */
public abstract class UrlDownloader {

	// Type definitions
	public static final int STATE_RUNNING = 0;
	public static final int STATE_DONE = 1;
	public static final int STATE_CANCELLED = 2;
	public static final int STATE_TIMEDOUT = 3;
	public static final int STATE_SOCKETERROR = 4;
	public static final int STATE_IOERROR = 5;
	
	// Constants
	private static final long ABORT_CHECK_DELAY = 50000000L;	// nanoseconds
	
	// Member variables
	private Thread m_thread;
	private volatile int m_responseCode;
	
	private String m_url;
	private int m_timeout;
	private String m_httpMethod;
	private String[] m_httpHeaders;
	private byte[] m_httpPostData;
	private volatile boolean m_abort;
	private volatile int m_state;	
	
	public UrlDownloader(String url, int timeout, String httpMethod,
		String[] httpHeaders, byte[] httpPostData) throws Exception {
		m_url = url;
		m_timeout = timeout;
		m_httpMethod = httpMethod;
		m_httpHeaders = httpHeaders;
		m_httpPostData = httpPostData;
	}
	
	// Call this method within the constructor to launch the download thread
	protected final void startThread() {
		// cancel and getState dereference m_thread. Calling them before this runs throws
		// NullPointerException.
		m_thread = new Thread(new Runnable() {
			// Launch the threadproc as a Runnable
			@Override
			public void run() {
				threadProc();
			}
		});
		m_thread.setName(String.format("Url Download Thread: %s", m_url));
		m_thread.start();
	}
	
	// Cancel a download in progress. The method blocks until the thread has terminated
	// or, when a timeout is set, until the timeout has elapsed.
	public final void cancel() throws Exception {
		// Only the first call acts; later calls return at once.
		if(!m_abort) {
			m_abort = true;			
			if(m_timeout>0) {
				long startWait = System.currentTimeMillis();
				// After join, the loop interrupts the thread if it is still alive once m_timeout
				// ms have passed since the wait began.
				m_thread.join(m_timeout);
				for(;;) {
					// Wait for the thread to end, interrupt it once the timeout has elapsed
					if(!m_thread.isAlive()) {
						break;
					}
					if(System.currentTimeMillis()-startWait>m_timeout) {
						m_thread.interrupt();
						break;
					}
				}
			} else {
				m_thread.join();
			}
		}
	}

	// Return the current download state
	public final int getState() {
		// While the thread is alive this is always STATE_RUNNING. m_state is only reported once
		// the thread has ended.
		return(m_thread.isAlive() ? STATE_RUNNING : m_state);
	}
	
	// Return the HTTP response code
	public final int getResponseCode() {
	    return(m_responseCode);
	}
	
	// Thread launched to do the remote connection and download
	protected final void threadProc() {
		InputStream is = null;
		URLConnection connection = null;
		boolean cbActive = false;
		ExecutorService executor = null;
		
		try {
			// These defaults stand if setup throws before a task runs, for example on a malformed
			// URL.
			m_responseCode = -1;
			m_state = STATE_SOCKETERROR;
			
			// Open the connection
			URL url = new URL(m_url);
			connection = url.openConnection();
			
			// Initialize timeout
			connection.setConnectTimeout(m_timeout);
			connection.setReadTimeout(m_timeout);
			
			// Avoid using caches even if the response is already present
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			
			// Set the method, headers, and post data
			if(connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				
				// Set the method if specified
				if(m_httpMethod!=null) {
					httpConnection.setRequestMethod(m_httpMethod);
				}
				
				// Set the headers if present
				if(m_httpHeaders!=null) {
					// Headers are a flat name/value array. An odd length throws
					// ArrayIndexOutOfBoundsException, which ends as STATE_SOCKETERROR.
					for(int i=0; i<m_httpHeaders.length; i+=2) {
						httpConnection.setRequestProperty(m_httpHeaders[i], m_httpHeaders[i+1]);
					} 
				}
				
				// Set the post data if present
				if(m_httpPostData!=null) {
					// Output must be enabled before connecting. The body itself is written by
					// ConnectCb.
					httpConnection.setDoOutput(true);
				}
			}
			
			// Create the thread to run the connection
			executor = Executors.newSingleThreadExecutor();
			
			// Connect, open and read through tasks run on the executor so that
			// each step can be aborted or timed out.
			ConnectCb connectTask = new ConnectCb(connection, m_httpPostData);
			try {
				m_responseCode = callWithAbortCheckOnSocket(executor, connectTask);
			} catch(TimeoutException e) {
				m_state = STATE_TIMEDOUT;
				return;
			} catch(InterruptedException e) {
				m_state = STATE_CANCELLED;
				return;
			}
			
			// Get the InputStream for the URLConnection.
			OpenStreamCb openTask = new OpenStreamCb(connection);
			try {
				is = callWithAbortCheckOnSocket(executor, openTask);
			} catch(TimeoutException e) {
				m_state = STATE_TIMEDOUT;
				return;
			} catch(InterruptedException e) {
				m_state = STATE_CANCELLED;
				return;
			}
			
			// Receive the data
			ReadCb readTask = new ReadCb(is);
			for(;;) {
				if(m_abort) {
					m_state = STATE_CANCELLED;
					return;
				}
				
				int numBytes;
				try {
					numBytes = callWithAbortCheckOnSocket(executor, readTask);
				} catch(TimeoutException e) {
					m_state = STATE_TIMEDOUT;
					return;
				} catch(InterruptedException e) {
					m_state = STATE_CANCELLED;
					return;
				}
				
				// read returns -1 only at end of stream.
				if(numBytes==-1) {
					break;
				}
				
				// Consume the new data
				cbActive = true;
				// readTask.buffer is reused for every read. The subclass must copy the first
				// numBytes bytes before returning.
				onDataReceived(readTask.buffer, numBytes);
				cbActive = false;
			}
			m_state = STATE_DONE;
		} catch(Exception e) {
			// Exceptions thrown while onDataReceived runs give STATE_IOERROR. All others,
			// including a task's ExecutionException, give STATE_SOCKETERROR.
			m_state = cbActive ? STATE_IOERROR : STATE_SOCKETERROR;
		} finally {
			// Do a callback to signal completion
			try {
				// Runs on success, failure and cancel alike. Its exceptions are swallowed so that
				// cleanup still happens.
				onCompletion();
			} catch(Exception e2) {
				// Ignore
			}

			/* Close the InputStream and disconnect the connection.
			 * If the download completed, clean up here on this thread.
			 * Otherwise the cleanup runs on a thread of its own: a task still
			 * blocked on the socket holds the executor's only thread.
			 */
			CleanupCb cleanupTask = new CleanupCb(connection, is, executor);
			// After a timeout or cancel, a task may still block the executor's single thread.
			// Cleanup then runs on a separate thread so this one can end.
			if(m_state==STATE_DONE) {
				// Cleanup right here
				cleanupTask.run();
			} else {
				// Kill the input stream and disconnect
				new Thread(cleanupTask).start();
			}
		}
	}

	// Run a possibly blocking task with a timeout and abort check
	private final <T> T callWithAbortCheck(ExecutorService executor, Callable<T> task) throws
	TimeoutException, InterruptedException, ExecutionException {
		T ret = null;
		// With m_timeout 0 the wait is unlimited, but m_abort is still checked every 50 ms.
		boolean hasTimeout = (m_timeout!=0);
		
		// Setup the timeout check of the call
		long nsWaitForComplete = (long)m_timeout*1000000;
		long startWaitForComplete = (hasTimeout ? System.nanoTime() : 0);
		Future<T> future = executor.submit(task);
		for(;;) {
			// Check the remaining time to wait
			long nsRemain;
			if(hasTimeout) {
				long nsElapsed = System.nanoTime()-startWaitForComplete;
				nsRemain = nsWaitForComplete-nsElapsed;
				if(nsRemain<=0) {
					// cancel(true) interrupts the task thread. A blocking socket call may not
					// return on interrupt.
					future.cancel(true);
					throw(new TimeoutException());
				}
				// limit to how often the abort is checked
				nsRemain = Math.min(nsRemain, ABORT_CHECK_DELAY);
			} else {
				nsRemain = ABORT_CHECK_DELAY;
			}

			// Wait for the operation to complete
			boolean complete = false;
			try {
				// An exception thrown by the task surfaces here as ExecutionException and
				// propagates unchanged.
				ret = future.get(nsRemain, TimeUnit.NANOSECONDS);
				complete = true;
			} catch(TimeoutException e) {
				complete = false;
			}
			if(complete) {
				break;
			} else {
				if(m_abort) {
					future.cancel(true);
					throw(new InterruptedException());
				}
			}
		}
		return(ret);
	}

	private final <T> T callWithAbortCheckOnSocket(ExecutorService executor, Callable<T> task) throws
	TimeoutException, InterruptedException, ExecutionException {
		T ret = null;
		
		try {
			ret = callWithAbortCheck(executor, task);
		} catch(ExecutionException e) {
			// A SocketTimeoutException thrown by the task is promoted to a TimeoutException
			Throwable rootCause = e.getCause();
			// Connect and read timeouts become TimeoutException, so threadProc reports
			// STATE_TIMEDOUT rather than STATE_SOCKETERROR.
			if(rootCause!=null && rootCause instanceof SocketTimeoutException) {
				TimeoutException exp = new TimeoutException();
				exp.initCause(rootCause);
				throw(exp);
			}
			throw(e);
		}
		return(ret);
	} 
	
	// Subclass gets called for each data received
	protected abstract void onDataReceived(byte[] data, int numBytes) throws Exception;
	
	// Subclass gets this notification when the data completion has finished
	protected abstract void onCompletion() throws Exception;
	
	// Accessors
	public abstract byte[] getData();
	public abstract int getDataSize();

	// For the purpose of interrupting a blocking network read, a task is used to read the input stream
	private static class ReadCb implements Callable<Integer> {

		// Member variables
		public final byte[] buffer;
		private final InputStream stream;
		
		public ReadCb(InputStream inputStream) {
			// Each onDataReceived call receives at most 65536 bytes.
			buffer = new byte[65536];
			stream = inputStream;
		}

		@Override
		public Integer call() throws Exception {
			return(stream.read(buffer));
		}
	}

	// For the purpose of interrupting a blocking stream opening, a task is used to open the input stream
	private static class OpenStreamCb implements Callable<InputStream> {

		// Member variables
		private final URLConnection m_connection;
		
		public OpenStreamCb(URLConnection connection) {
			m_connection = connection;
		}

		@Override
		public InputStream call() throws Exception {
			return(m_connection.getInputStream());
		}
	}

	// For the purpose of interrupting a blocking network connect, a task is used to connect to the server,
	// send the post data and wait for the response code (-1 when not HTTP)
	private static class ConnectCb implements Callable<Integer> {

		// Member variables
		private final URLConnection m_connection;
		private final byte[] m_postData;
		
		public ConnectCb(URLConnection connection, byte[] postData) {
			m_connection = connection;
			m_postData = postData;
		}

		@Override
		public Integer call() throws Exception {
			m_connection.connect();
			// For non-HTTP connections the post data is never sent and the response code is -1.
			if(!(m_connection instanceof HttpURLConnection)) {
				return(-1);
			}
			HttpURLConnection httpConnection = (HttpURLConnection)m_connection;
			
			// Send the post data if present
			if(m_postData!=null) {
				// The body must be written before getResponseCode, which completes the request.
				OutputStream os = httpConnection.getOutputStream();
				os.write(m_postData);
				os.flush();
				os.close();
			}

			// Get the response code
			return(httpConnection.getResponseCode());
		}
	}

	// For the purpose of clean up, this class can be passed to an executor
	private static class CleanupCb implements Runnable {

		// Member variables
		private final URLConnection m_cleanupConnection;
		private final InputStream m_cleanupStream;
		private ExecutorService m_cleanupExecutor;
		
		public CleanupCb(URLConnection connection, InputStream inputStream, ExecutorService executor) {
			m_cleanupConnection = connection;
			m_cleanupStream = inputStream;
			m_cleanupExecutor = executor;
		}
		
		@Override
		public void run() {
			if(m_cleanupStream!=null) {
				try {
					m_cleanupStream.close();
				} catch (IOException e) {
				}
			}
			if(m_cleanupConnection!=null) {
				if(m_cleanupConnection instanceof HttpURLConnection) {
					((HttpURLConnection)m_cleanupConnection).disconnect();
				}
			}
			if(m_cleanupExecutor!=null) {
				// shutdown does not interrupt a running task. The executor thread ends once its
				// current task returns.
				m_cleanupExecutor.shutdown();
			}
		}
		
	}
}
