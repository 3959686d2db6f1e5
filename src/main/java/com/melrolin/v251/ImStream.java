package com.melrolin.v251;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A buffered InputStream over a URL that can seek to an absolute byte offset by opening the URL
 * again and skipping.
 */
class ImStream extends InputStream {
	URL url;
	InputStream input;

	final void open(URL url) throws IOException {
		close();
		this.url = url;
		input = new BufferedInputStream(url.openStream());
	}

	public final int read() throws IOException {
		return input.read();
	}

	public final int read(byte [] buffer, int offset, int length) throws IOException {
		return input.read(buffer, offset, length);
	}

	final void seek(int offset) throws IOException {
		open(url);
		while (offset > 0) {
			long skipped = input.skip(offset);
			if (skipped <= 0) {
				throw new IOException("eof");
			}
			offset -= skipped;
		}
	}

	public final void close() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
			input = null;
		}
	}
}
