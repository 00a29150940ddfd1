/*
 * Requests a status reply from a URL built from application properties and classifies it by its
 * leading colon-terminated tokens. The constructor reads the properties and encodes the two
 * identifiers into the query string. fetch then blocks while reading the reply one character at a
 * time, choosing state from a SUCCESS: or FAILURE:<reason>: prefix and keeping the whole text for
 * getResult. An exception raised before any state is chosen becomes STATE_IOERROR.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class StatusFetcher {
	// Initializing.
	static final byte STATE_INITIALIZING = 1;

	// Cancelled.
	static final byte STATE_CANCELLED = 2;

	// Failures.
	static final byte STATE_IOERROR = 3;
	static final byte STATE_DBERROR = 4;
	static final byte STATE_EXPIRED = 5;

	static final byte STATE_INVALID_OWNERIDENTIFIER = 6;
	static final byte STATE_INVALID_INSTANCEIDENTIFIER = 7;
	static final byte STATE_NO_ID = 8;
	static final byte STATE_NO_OWNERIDENTIFIER = 9;
	static final byte STATE_NO_INSTANCEIDENTIFIER = 10;
	static final byte STATE_FAILURE_UNKNOWN = 11;

	static final byte STATE_SUCCEEDED = 12;


	// Current state.
	public byte state;

	// Full response text.
	private String result;

	private String url;

	// Flags for async cancel.
	private boolean cancelled;

	public StatusFetcher(MIDlet midlet) {
		state = STATE_INITIALIZING;
		cancelled = false;

		String urlString = midlet.getAppProperty("sony.motricity.url");
		// Hosts that read the JAD as a manifest take no dots in a key; they carry it with dashes.
		if (urlString == null) urlString = midlet.getAppProperty("sony-motricity-url");
		String ownerIdentifier = midlet.getAppProperty("CarrierDeviceId");
		String instanceIdentifier = midlet.getAppProperty("sony.motricity.instanceIdentifier");

		// URL with query string.
		url = urlString + "?instanceIdentifier=" + urlEncode(instanceIdentifier) +
		   "&ownerIdentifier=" + urlEncode(ownerIdentifier);
	}

   public final boolean isSuccess() {return state == STATE_SUCCEEDED;}
   /**
    * Returns an empty string until a fetch reads a reply through to its end, including after an
    * exception.
    */
   public final String getResult() {return result == null? "": result;}

	// Fetch the status from the server.
	public final void fetch() {
		// Reset state.
		result = null;
		state = STATE_INITIALIZING;
		cancelled = false;

		HttpConnection conn = null;
		InputStream in = null;
		StringBuffer rxBuff = new StringBuffer();

		try {
			// Get a connection.
			conn = (HttpConnection)(Connector.open(url));

			// Open stream.
			in = conn.openInputStream();

			int c;
			// n is the index of the last appended character. t marks the colon ending FAILURE:,
			// and m the colon where the state was finally chosen, which stops further checks; both
			// stay -1 until found.
			int n = -1, m = -1, t = -1;

			do {
				c = in.read();
				if (c == -1) break;

				if (cancelled) {
					state = STATE_CANCELLED;
					break;
				}

				// Build buffer while maintaining state.
				rxBuff.append((char)c);
				++n;

				// Upgrade state. FAILURE: is a prefix to others.
				if (m == -1 && rxBuff.charAt(n) == ':') {
					String s;
					if (t == -1) {
						s = rxBuff.toString();

						// Only the text up to the first colon can match here, so a reply that
						// starts any other way leaves state at STATE_INITIALIZING.
						if (s.equals("FAILURE:")) {
							t = n;
							continue;
						}

						if (s.equals("SUCCESS:")) {
							m = n;
							state = STATE_SUCCEEDED;
						}
					}
					else {
						// For FAILURE:EXPIRED:..., the colon at index 7 set t, and this colon at
						// index 15 tests FAILURE:EXPIRED:, sets STATE_EXPIRED and fixes m.
						m = n;
						s = rxBuff.toString();

						if (s.equals("FAILURE:EXPIRED:")) state = STATE_EXPIRED;
						else if (s.equals("FAILURE:DB_ERROR:")) state = STATE_DBERROR;
						else if (s.equals("FAILURE:INVALID_OWNERIDENTIFIER:"))
							state = STATE_INVALID_OWNERIDENTIFIER;
						else if (s.equals("FAILURE:INVALID_INSTANCEIDENTIFIER:"))
							state = STATE_INVALID_INSTANCEIDENTIFIER;
						else if (s.equals("FAILURE:NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER:"))
							state = STATE_NO_ID;
						else if (s.equals("FAILURE:NO_OWNERIDENTIFIER:"))
							state = STATE_NO_OWNERIDENTIFIER;
						else if (s.equals("FAILURE:NO_INSTANCEIDENTIFIER:"))
							state = STATE_NO_INSTANCEIDENTIFIER;
						else state = STATE_FAILURE_UNKNOWN;
					}
				}
			}
			while (true);

			// Kept for failure replies too, so callers see any text after the prefix.
			result = rxBuff.toString();
		}
		catch (Exception e) {
			// Reply either timed out or went wrong, silently ignore.
			if (state == STATE_INITIALIZING) state = STATE_IOERROR;
		}
		finally {
			// Errors while closing are swallowed, so they never change the state already chosen.
			try {
				// Clean up.
				if (in != null) in.close();
				if (conn != null) conn.close();
			}
			catch (Exception closeEx) {}
		}
	}

   /**
    * Keeps letters, digits, '-', '_' and '.', turns spaces into '+', and writes other characters
    * as % plus the last two lowercase hex digits of their code, so '/' becomes %2f. A null input
    * gives null, which the query then holds as the text null.
    */
   private static String urlEncode(String str) {
      if (str == null)
         return null;

      StringBuffer u = new StringBuffer();
      int i = 0;

      while (i < str.length()) {
         char c = str.charAt(i);

         if (c == '-' || c == '_' || c == '.' ||
            'a' <= c && c <= 'z' ||
            'A' <= c && c <= 'Z' ||
            '0' <= c && c <= '9') {
            u.append(c);
         }
         else if (c == ' ') {
            u.append('+');
         }
         else {
            String hex = Integer.toHexString((int)c);

            if (hex != null && hex.length() > 0) {
               u.append('%');
               // A single hex digit is padded with 0, so a tab, code 9, becomes %09.
               if (hex.length() > 1)
                  u.append(hex.charAt(hex.length() - 2));
               else
                  u.append('0');
               u.append(hex.charAt(hex.length() - 1));
            }
         }

         i += 1;
      }

      return u.toString();
   }
}
