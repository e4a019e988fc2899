/*
 * Module stand-in (package standin): a blocking byte pipe, one direction of the wire between a stand-in serial
 * port and the stand-in module behind it.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteQueue {

	private final byte[] buffer = new byte[65536];
	private int head;
	private int size;
	private boolean closed;

	private final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			synchronized (ByteQueue.this) {
				while (size == 0 && !closed) {
					try {
						ByteQueue.this.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted.", e);
					}
				}
				if (size == 0)
					return -1;
				int b = buffer[head] & 0xFF;
				head = (head + 1) % buffer.length;
				size--;
				ByteQueue.this.notifyAll();
				return b;
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			int first = read();
			if (first < 0)
				return -1;
			b[off] = (byte) first;
			int n = 1;
			synchronized (ByteQueue.this) {
				while (n < len && size > 0) {
					b[off + n++] = buffer[head];
					head = (head + 1) % buffer.length;
					size--;
				}
				ByteQueue.this.notifyAll();
			}
			return n;
		}

		@Override
		public int available() {
			synchronized (ByteQueue.this) {
				return size;
			}
		}
	};

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			synchronized (ByteQueue.this) {
				while (size == buffer.length && !closed) {
					try {
						ByteQueue.this.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted.", e);
					}
				}
				if (closed)
					throw new IOException("The line is closed.");
				buffer[(head + size) % buffer.length] = (byte) b;
				size++;
				ByteQueue.this.notifyAll();
			}
		}
	};

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Ends the pipe: readers get the end of the stream once the bytes left are read, writers fail.
	 */
	public synchronized void close() {
		closed = true;
		notifyAll();
	}
}
