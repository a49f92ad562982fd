/*
 * Copies every byte written, and every flush, to a changing set of output streams. add and remove
 * replace the recipient array under the object lock, while writes read the current array once and
 * loop over that snapshot without locking. A recipient that throws an IOException is dropped and
 * sent the stack trace, so one failing stream never stops the others or the caller.
 */
package com.lanlaria.solution.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Forks the output of a source stream to multiple recipients.
 */
public class ForkedOutputStream extends OutputStream {
	//Copy on write: the array is replaced whenever streams are added or removed
	private volatile OutputStream[] outputs;
	

	/**
	 * Creates a new <code>ForkedOutputStream</code> with no output streams 
	 * initially
	 *  
	 */
	public ForkedOutputStream() {
		this(null);
	}

	/**
	 * Creates a new <code>ForkedOutputStream</code> with an initial group
	 * of output streams
	 *  
	 */
	public ForkedOutputStream(OutputStream[] outputStreams) {
		if (outputStreams == null) {
			outputs = new OutputStream[0];
		} else {
			outputs = new OutputStream[outputStreams.length];
			// Copied so that later changes to the caller's array do not alter the recipients.
			System.arraycopy(outputStreams, 0, outputs, 0, outputStreams.length);
		}
	}

	public synchronized void addOutputStream(OutputStream output) {
		if (output == null) {
			throw new NullPointerException("ForkedOutputStream.addOutputStream() - OutputStream is null");
		}
		// The read, copy and replace happen under the lock, so two concurrent adds cannot both
		// build from the same old array and lose a stream; a stream already present by equals is
		// ignored.
		OutputStream[] safeOutputs = outputs;
		if (!Arrays.asList(safeOutputs).contains(output)) {
			OutputStream[] newOutputs = new OutputStream[safeOutputs.length + 1];
			System.arraycopy(safeOutputs, 0, newOutputs, 0, safeOutputs.length);
			newOutputs[safeOutputs.length] = output;
			outputs = newOutputs;
		}
	}

	public synchronized void removeOutputStream(OutputStream output) {
		OutputStream[] safeOutputs = outputs;
		int index = Arrays.asList(safeOutputs).indexOf(output);
		if (index >= 0) {
			OutputStream[] newOutputs = new OutputStream[safeOutputs.length - 1];
			System.arraycopy(safeOutputs, 0, newOutputs, 0, index);
			// Skips the removed slot: for [a, b, c], removing b copies a, then copies c into index
			// 1.
			System.arraycopy(safeOutputs, index + 1, newOutputs, index, newOutputs.length - index);
			outputs = newOutputs;
		}
	}
	
	public int getOutputStreamCount() {
		return outputs.length;
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) throws IOException {
		// A single volatile read gives a fixed snapshot, so streams that handleException removes
		// mid-loop do not disturb the iteration.
		OutputStream[] safeOutputs = outputs;
		int arrLen = safeOutputs.length;
		for (int i = 0; i < arrLen; i++) {
			try {
				safeOutputs[i].write(b);
			} catch (IOException ex) {
				handleException(ex, safeOutputs[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] b) throws IOException {
		OutputStream[] safeOutputs = outputs;
		int arrLen = safeOutputs.length;
		for (int i = 0; i < arrLen; i++) {
			try {
				safeOutputs[i].write(b);
			} catch (IOException ex) {
				handleException(ex, safeOutputs[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		OutputStream[] safeOutputs = outputs;
		int arrLen = safeOutputs.length;
		for (int i = 0; i < arrLen; i++) {
			try {
				safeOutputs[i].write(b, off, len);
			} catch (IOException ex) {
				handleException(ex, safeOutputs[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException {
		OutputStream[] safeOutputs = outputs;
		int arrLen = safeOutputs.length;
		for (int i = 0; i < arrLen; i++) {
			try {
				safeOutputs[i].flush();
			} catch (IOException ex) {
				handleException(ex, safeOutputs[i]);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException {
		//do nothing intentionally
	}

	private void handleException(IOException ex, OutputStream output) {
		// The stream is removed first, so later writes skip it even if printing the trace also
		// fails; any such failure is swallowed.
		removeOutputStream(output);
		try {
			PrintWriter pw = new PrintWriter(output);
			ex.printStackTrace(pw);
			pw.flush();
		} catch (Exception ignored) {}
	}
}
