/*
 * Reads key=value pairs byte by byte from a DataInputStream into fixed buffers; readLine pulls a
 * key token up to '=' and then a value token, and callers read keyLength, valueLength and the two
 * buffers directly. Keywords given to setKeywords are matched against the key lazily by getMatch,
 * and the parse methods turn the value bytes into numbers. An IOException is stored and rethrown
 * by each later readLine until setInput installs a new stream. The static helpers print name=value
 * attributes, with hex values in a 0x form that parseDecimal reads back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/** Streaming reader for key=value pairs. Values may be quoted with " or ', and '/' escapes the next character. */
public final class TokenReader
{
	public static final byte[] quoteChars = {'\"', '\''};

	private DataInputStream input;
	private boolean endOfInput, newline;
	private IOException error;
	private int matchIndex; // -2 = keyword match not computed yet, -1 = none
	private String[] keywords;

	/**
	 * Bytes beyond a buffer's length are read and dropped, so keys longer than 10 bytes and values
	 * longer than 200 are truncated.
	 */
	public byte[] keyBuffer = new byte[10]; // key token
	public byte[] wordBuffer = new byte[200]; // value token
	public int keyLength, valueLength;

	public TokenReader() { setInput(null); }
	public final void setInput(DataInputStream io) {
		input = io;
		keyLength = 0;
		valueLength = 0;
		// A null stream counts as already ended, so readLine returns false at once.
		endOfInput = (io == null);
		newline = endOfInput;
		error = null;
		matchIndex = -1;
	}

	public final void setKeywords(String[] names) {
		keywords = names;
		matchIndex = -2;
	}

	/**
	 * With equals set it skips leading blanks (stopping at a newline unless multiline) and reads
	 * up to '='; otherwise it reads a quoted run or a run of bytes above space. Once a newline has
	 * been seen, further reads return 0 except a key read in multiline mode, so readLine(false)
	 * yields only the pairs of one line.
	 */
	private int readToken(byte[] buff, final boolean equals, boolean multiline) throws IOException
	{
		int length = 0;
		byte quoteChar = 0;
		int max = buff.length;
		if (!endOfInput && (!newline || equals && multiline)) {
			int c = input.read();
			if (equals) {
				for (; c <= ' ' && (multiline || c != '\n') && c >= 0; c = input.read()) {}
			}
			// If the blank skip stopped at a newline, the else branch produces an empty token and
			// sets newline, which ends the pairs for that line.
			if (equals && c != '\n') {
				// a key runs up to the '='
				quoteChar = '=';
				newline = endOfInput;
			} else {
				for (int q = quoteChars.length; --q >= 0;) {
					if (c == quoteChars[q]) {
						quoteChar = quoteChars[q];
						c = input.read();
					}
				}
			}
			// Unquoted tokens stop at any byte at or below space; quoted or '='-terminated tokens
			// stop only at their closing byte or end of stream. The terminator is consumed and not
			// stored.
			while ((quoteChar == 0) ? c > ' ' : c != quoteChar && c >= 0) {
				// After '/' the next byte is stored as is, even a quote or '='; a '/' right before
				// end of stream stores nothing and ends the token.
				if (c == '/') c = input.read();
				if (c >= 0) {
					if (length < max) buff[length++] = (byte)c;
					c = input.read();
				}
			}
			if (c < 0) {
				newline = true;
				endOfInput = true;
			}
			else if (c == '\n') {
				newline = true;
			}
			return length;
		}
		return 0;
	}

	/** Reads the next key/value pair; returns false at the end of input. */
	public final boolean readLine(boolean multiline) throws IOException {
		if (error != null) throw error;
		try {
			// A pair with an empty value is skipped and the next key read; an empty key means no
			// more pairs.
			do {
				keyLength = readToken(keyBuffer, true, multiline);
				if (keyLength == 0) {valueLength = 0; matchIndex = -1; return false;}
				valueLength = readToken(wordBuffer, false, false);
			} while (valueLength == 0);
			matchIndex = -2;
			return true;
		} catch (IOException e) {
			keyLength = 0;
			valueLength = 0;
			newline = true;
			endOfInput = true;
			error = e;
			matchIndex = -1;
			throw e;
		}
	}

	/**
	 * Computed once per pair and cached; yields -1 when no keywords are set or the key is empty.
	 */
	public final int getMatch() { if (matchIndex == -2) {
		matchIndex = matchWord(keyBuffer, 0, keyLength, keywords);
		} return matchIndex; }
	public final int matchWord(String[] entries) { return matchWord(wordBuffer, 0, valueLength, entries); }

	/** Look up a name case-insensitively and return its index (-1 if not found). */
	public static final int matchWord(byte[] ext, int p, int len, String[] names) {
		int i = -1;
		if (len > 0 && names != null) {
			i = names.length;
			while (--i >= 0) {
				String name;
				if ((name = names[i]).length() == len) {
					int p2 = len;
					int at = p + len;
					while (--p2 >= 0) {
						char got = name.charAt(p2);
						at--;
						byte q = ext[at];
						if (got != q && (got < 'A' || got > 'Z' || got != q + 'A' - 'a')
								&& (got < 'a' || got > 'z' || got != q + 'a' - 'A')) {
							break;
						}
					}
					if (p2 < 0) {
						return i;
					}
				}
			}
			return i;
		}
		return i;
	}

	/** Parse the value as a decimal number, or as hex if it starts with "0x"; -1 if invalid. */
	public final int parseDecimal() {
		if (valueLength == 0) return -1;
		int n = 0;
		int i = 0;
		while (i < valueLength) {
			byte c;
			if ((c = wordBuffer[i]) >= '0' && c <= '9') {
				n = 10 * n + wordBuffer[i] - '0';
				i++;
				continue;
			}
			if (i == 1 && wordBuffer[0] == '0' && wordBuffer[1] == 'x') return parseHex();
			return -1;
		}
		return n;
	}
	/** Parse the value as a hex number with an optional "0x" prefix; -1 if invalid. */
	public final int parseHex() {
		if (valueLength == 0) return -1;
		int n = 0;
		for (int i = 0; i < valueLength; i++) {
			byte c = wordBuffer[i];
			int shifted = n << 4;
			if (c >= '0' && c <= '9') n = shifted + (c - '0');
			else if (c >= 'a' && c <= 'f') n = shifted + (c + 10 - 'a');
			else if (c >= 'A' && c <= 'F') n = shifted + (c + 10 - 'A');
			else {
				// A non-hex byte is allowed only as the 'x' of "0x", and n restarts from zero
				// after it. "0xff" and "ff" both give 255.
				if (i != 1 || wordBuffer[0] != '0' || wordBuffer[1] != 'x') return -1;
				n = 0;
			}
		}
		return n;
	}

	/**
	 * Writes name, '=', the first len bytes in double quotes, and a trailing space.
	 */
	public static final void printByteAttr(PrintStream out, String name, byte[] data, int len) {
		out.print(name); out.write('='); out.write('"'); out.write(data, 0, len); out.write('"'); out.write(' ');
	}

	/**
	 * Counts significant nibbles, then writes them high to low in uppercase after a fixed "0x0"
	 * prefix: 255 prints "=0x0FF", and 0 prints just "=0x0". A negative value prints all eight
	 * nibbles because the count uses an unsigned shift.
	 */
	public static final void printHexAttr(PrintStream out, String name, int i)
	{
		out.print(name); out.print("=0x0");
		int n = 0;
		for (int n2 = i; n2 != 0; n2 >>>= 4) n++;
		while (n > 0) {
			n--;
			int n2 = (i >> (n << 2)) & 0xF;
			if (n2 >= 10) {
				out.write('A' + (n2 - 10));
				continue;
			}
			out.write('0' + n2);
		}
		out.write(' ');
	}
}
