/*
 * Client for a pipe-delimited HTTP game service. Each send method builds an "f|opcode|..."
 * payload, which sendRequest packs into a 6-bit text form and hands to the HttpFetcher. The
 * matching read method is called once getStatus is no longer busy; it validates the reply with
 * checkResponse and pulls fields out with splitField. saveConfig fills playerUrl and phpVersion,
 * which the later requests use, and readGameLogin sets the static userName that the score and
 * game-data requests send. Parsed results stay in instance fields that the getters read.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameClient {

    // HTTP transport handler
    private HttpFetcher net;

    // Server configuration values
    private String configUrl;
    /**
     * Filled by saveConfig from the XplayerURL key; while it is null, sendRequest returns before
     * fetching for login, score and game-data requests.
     */
    private String playerUrl;
    private String downloadUrl;
    /**
     * When set, sendRequest puts v=<this> ahead of the b parameter in the query.
     */
    private String phpVersion;
    private String serverType;

    // Session
    private static String userName;

    // Status
    private int status;
    /**
     * Set only when an error reply carries code 48; otherwise it keeps its previous value.
     */
    private String lastMessage;

    public static boolean debugEnabled = false;

    // Entry list data
    private int entryCount;
    /**
     * Parallel arrays indexed by entry and sized entryCount by readGameData; entryTitles is filled
     * only in extended format, entryParams only when paramCount > 0.
     */
    private String[] entryNames;
    private String[] entryTitles;
    private int[] entryIds;
    private int[] entryValues;
    private int[][] entryParams;
    /**
     * Number of extra integer columns in each entry and in the "y" header; sendStartGame resets it
     * to 0.
     */
    private int paramCount;
    private int responseCode;
    private int timeLimit;
    private int[] paramValues;
    private boolean extendedFormat; // entries carry an extra text field

    // Status constants
    private static final byte STATUS_IDLE = 0;
    private static final byte STATUS_ERROR = 40;
    private static final byte STATUS_ERR_SESSION = 48;
    /**
     * Every send sets this first and only a read method changes it, so a send skipped for null or
     * invalid input leaves the client pending.
     */
    private static final byte STATUS_PENDING = -100;
    private static final byte STATUS_NETWORK = -2;
    private static final int STATUS_BUSY = -1;

    // Opcodes
    private static final int OP_SCORE = 0;
    /**
     * Each opcode goes out as field 1 and must come back in field 1 of the reply for checkResponse
     * to accept it.
     */
    private static final int OP_FILE = 1;
    private static final int OP_LOGIN = 11;
    private static final int OP_GAMEDATA = 12;
    private static final int OP_GAMELOGIN = 15;

    public GameClient(String configUrl) {
        net = new HttpFetcher();
        this.configUrl = configUrl;
    }

    public final int getStatus() {
        // Busy outranks failure, and both outrank the stored status, so callers poll until this is
        // not -1 before calling the read method.
        return net.isBusy() ? STATUS_BUSY : net.failed ? STATUS_NETWORK : status;
    }

    public final void flush() {
        net.reset();
    }

    /**
     * Encodes the payload 6 bits per character, least significant bits first, and fetches url with
     * the result as the b query parameter.
     */
    private void sendRequest(String url, String payload) {
        status = STATUS_PENDING;
        if (url == null || payload == null) return;

        // Base64-style encoding
        byte[] raw = payload.getBytes();
        int pos = 0, bits = 8, byteIdx = 0;
        // One character per 6 bits, plus slack: 3 bytes give 24/6 + 1 = 5 slots (4 used), and 1
        // byte gives 8/6 + 2 = 3 slots (2 used).
        int encLen = (raw.length << 3) / 6;
        encLen += ((raw.length << 3) % 6 != 0) ? 2 : 1;
        byte[] encoded = new byte[encLen];

        for (int k = 0; k < encLen; k++) encoded[k] = 0;
        while (pos < raw.length) {
            int val = raw[pos] & 0xFF;
            // bits is how many bits of raw[pos] are still unread; shifting by 8 - bits drops the
            // ones already emitted.
            val >>= (8 - bits);
            if (bits < 6) {
                pos++;
                // Fewer than 6 bits remain, so the low bits of the next byte fill the top of the
                // group; sign-extended high bits are removed by the 0x3F mask.
                if (pos < raw.length) { val |= raw[pos] << bits; bits += 2; }
            } else {
                bits -= 6;
                // When a byte is used up exactly (the fourth group of every 3 bytes), move on to a
                // fresh byte.
                if (bits == 0) { bits = 8; pos++; }
            }
            val &= 0x3F;
            // Maps 0-25 to 'a'-'z', 26-51 to 'A'-'Z', 52-61 to '0'-'9', 62 to '_' and 63 to '-'.
            encoded[byteIdx++] = (byte) (val < 26 ? val + 97 : val < 52 ? val + 39 : val < 62 ? val - 4 : val == 62 ? 95 : 45);
        }

        // Only byteIdx characters were written, so the spare slot at the end is left out.
        String body = new String(encoded, 0, byteIdx);
        String query;
        if (phpVersion != null)
            query = new StringBuffer().append("?v=").append(phpVersion).append("&b=").append(body).toString();
        else
            query = new StringBuffer().append("?b=").append(body).toString();

        net.fetch(url, query);
    }

    /**
     * Accepts a reply only if field 0 is "f", field 1 equals opcode and field 3 is "s". A field-3
     * "e" stores the error code from field 4, and returns false as while still busy or with no
     * body.
     */
    private boolean checkResponse(int opcode) {
        if (net.isBusy()) return false;
        if (net.isFailed()) { status = STATUS_NETWORK; return false; }
        if (net.body == null) return false;

        String opStr = splitField(net.body, 0, '|');
        if (opStr.compareTo("f") != 0) return false;

        int opByte = Integer.parseInt(splitField(net.body, 1, '|'));
        if (opByte != opcode) return false;

        String result = splitField(net.body, 3, '|');
        if (result.compareTo("e") == 0) {
            status = Integer.parseInt(splitField(net.body, 4, '|'));
            if (status == STATUS_ERR_SESSION)
                lastMessage = splitField(net.body, 6, '|');
            return false;
        }
        if (result.compareTo("s") == 0) {
            status = STATUS_IDLE;
            return true;
        }
        return false;
    }

    public final void sendHeartbeat() {
        // Asks the configuration URL for server settings; the reply is read by saveConfig under
        // opcode 1.
        String payload = new StringBuffer().append("f|").append(OP_FILE).append("|i|").append((String) null).append("|v|").append((String) null).append("|").toString();
        sendRequest(configUrl, payload);
    }

    public final void saveConfig() {
        if (!checkResponse(OP_FILE)) return;

        // Scans the body as key/value pairs at even field indexes until splitField returns null
        // past the last field; unknown keys are ignored.
        for (int p = 0; ; p += 2) {
            String key = splitField(net.body, p, '|');
            if (key == null) break;
            if (key.equals("XplayerURL")) playerUrl = splitField(net.body, p + 1, '|');
            else if (key.equals("XplayDWURL")) downloadUrl = splitField(net.body, p + 1, '|');
            else if (key.equals("XPPHPVerNo")) phpVersion = splitField(net.body, p + 1, '|');
            else if (key.equals("type")) serverType = splitField(net.body, p + 1, '|');
        }

        RecordStore store = null;
        try {
            // The store is deleted and recreated so it holds only this write; a missing store is
            // not an error.
            try { RecordStore.deleteRecordStore("server.cfg"); } catch (RecordStoreNotFoundException e) { }

            store = RecordStore.openRecordStore("server.cfg", true);

            String val = new StringBuffer().append("GameVer:").append((String) null).toString();
            store.addRecord(val.getBytes(), 0, val.length());
            val = new StringBuffer().append("GGI:").append((String) null).toString();
            store.addRecord(val.getBytes(), 0, val.length());
            {
                long t = System.currentTimeMillis();
                // Uses 365-day years, so t = 0 gives "Date:1970-0". The day is the count of whole
                // days left after those years.
                int yr = (int)(t / 1000L / 31536000L) + 1970;
                int dy = (int)(t / 1000L / 86400L) - (yr - 1970) * 365;
                val = new StringBuffer().append("Date:").append(yr).append("-").append(dy).toString();
            }
            store.addRecord(val.getBytes(), 0, val.length());
            if (playerUrl != null) {
                val = new StringBuffer().append("XplayerURL:").append(playerUrl).toString();
                store.addRecord(val.getBytes(), 0, val.length());
            }
            if (downloadUrl != null) {
                val = new StringBuffer().append("XplayDWURL:").append(downloadUrl).toString();
                store.addRecord(val.getBytes(), 0, val.length());
            }
            if (phpVersion != null) {
                val = new StringBuffer().append("XPPHPVerNo:").append(phpVersion).toString();
                store.addRecord(val.getBytes(), 0, val.length());
            }
            if (serverType != null) {
                val = new StringBuffer().append("type:").append(serverType).toString();
                store.addRecord(val.getBytes(), 0, val.length());
            }
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try { store.closeRecordStore(); } catch (Exception e) { }
            }
        }
    }

    public final void sendLogin(String username, String userToken, String passToken, String timeout, boolean autologin) {
        status = STATUS_PENDING;
        if (username != null && userToken != null && passToken != null && timeout != null) {
            // The username and userToken must each be 1 to 15 characters long; passToken and
            // timeout are only null-checked. Failing input sends nothing but still leaves status
            // pending.
            if (username.length() > 0 && username.length() <= 15 && userToken.length() > 0 && userToken.length() <= 15) {
                String payload = new StringBuffer().append("f|").append(OP_LOGIN).append("|i|").append((String) null).append("|u|").append(username).append("|p|").append(userToken).toString();
                payload = new StringBuffer().append(payload).append("|e|").append(passToken).append("|c|").append(timeout).toString();
                // The ef field carries the autologin flag as 1 or 0.
                payload = autologin
                    ? new StringBuffer().append(payload).append("|ef|1|").toString()
                    : new StringBuffer().append(payload).append("|ef|0|").toString();
                sendRequest(playerUrl, payload);
            }
        }
    }

    public final void readLogin() {
        // Reads the reply to sendLogin and updates status.
        checkResponse(OP_LOGIN);
    }

    public final String getLastMessage() {
        return lastMessage;
    }

    public final void sendGameLogin(String username, String gameCode, String gameData) {
        status = STATUS_PENDING;
        if (username != null && gameCode != null) {
            String payload = new StringBuffer().append("f|").append(OP_GAMELOGIN).append("|i|").append((String) null).append("|u|").append(username).append("|p|").append(gameCode).append("|").toString();
            // Fixed o, gllive, un and n pairs follow the credentials; l|gameData| is appended only
            // when gameData is non-null.
            payload = new StringBuffer().append(payload).append("o|1|").toString();
            payload = new StringBuffer().append(payload).append("gllive|0|").toString();
            payload = new StringBuffer().append(payload).append("un|1|").toString();
            payload = new StringBuffer().append(payload).append("n|1|").toString();
            if (gameData != null)
                payload = new StringBuffer().append(payload).append("l|").append(gameData).append("|").toString();
            sendRequest(playerUrl, payload);
        }
    }

    public final void readGameLogin() {
        if (!checkResponse(OP_GAMELOGIN)) return;

        // A success reply must carry u, t, un and n pairs in that order from field 4. Any other
        // key sets STATUS_ERROR, and userName is stored only when "u" leads.
        int p = 4;
        String key = splitField(net.body, p, '|');
        if (key.compareTo("u") != 0) { status = STATUS_ERROR; return; }
        userName = splitField(net.body, ++p, '|');
        key = splitField(net.body, ++p, '|');
        if (key.compareTo("t") != 0) { status = STATUS_ERROR; return; }
        // The t and un values must parse as integers or NumberFormatException leaves this method.
        Integer.parseInt(splitField(net.body, ++p, '|'));
        key = splitField(net.body, ++p, '|');
        if (key.compareTo("un") != 0) { status = STATUS_ERROR; return; }
        Integer.parseInt(splitField(net.body, ++p, '|'));
        key = splitField(net.body, ++p, '|');
        if (key.compareTo("n") != 0) { status = STATUS_ERROR; return; }
        splitField(net.body, ++p, '|');
    }

    public final void sendScore(int score, int rank, int slot) {
        String payload = new StringBuffer().append("f|").append(OP_SCORE).append("|i|").append((String) null).append("|u|").append(userName).toString();
        // A negative rank leaves out the l pair, so the reply may or may not echo it.
        if (rank >= 0) payload = new StringBuffer().append(payload).append("|l|").append(rank).toString();
        payload = new StringBuffer().append(payload).append("|t|").append(1).append("|s|").append(score).append('|').toString();
        sendRequest(playerUrl, payload);
    }

    public final void readResult() {
        if (!checkResponse(OP_SCORE)) return;

        int p = 4;
        // If field 4 is "l", its value is skipped and the label after it is checked for "r".
        String label = splitField(net.body, p++, '|');
        if (label.compareTo("l") == 0) {
            p++;
            label = splitField(net.body, p++, '|');
        }
        if (label.compareTo("r") == 0) {
            Integer.parseInt(splitField(net.body, p, '|'));
        }
    }

    public final void sendStartGame(int gameId, int mode, int slot, int level, boolean request, int param) {
        String payload = new StringBuffer().append("f|").append(OP_GAMEDATA).append("|i|").append((String) null).append("|u|").append(userName).append("|p|").append(15).toString();
        payload = new StringBuffer().append(payload).append("|t|").append(1).append("|x|").append(0).append("|").toString();
        if (gameId >= 0)
            payload = new StringBuffer().append(payload).append("l|").append(gameId).append("|").toString();
        payload = new StringBuffer().append(payload).append("c|").append(0).append("|").toString();
        // Clearing here and resetting extendedFormat and paramCount makes readGameData expect
        // plain id/name/value rows with no extra columns.
        clearData();
        extendedFormat = false;
        paramCount = 0;
        sendRequest(playerUrl, payload);
    }

    public final void readGameData() {
        if (!checkResponse(OP_GAMEDATA)) return;

        clearData();
        try {
            int p = 4;
            String key = splitField(net.body, p++, '|');
            int rowCount = 0;

            // "y" carries a header with a response code, a skipped field, a time limit and
            // paramCount values; "n" has no header; any other key leaves the data cleared.
            if (key.compareTo("y") == 0) {
                responseCode = Integer.parseInt(splitField(net.body, p++, '|'));
                if (responseCode < 0) {
                    // A negative code is replaced by the sentinel so the header subtraction below
                    // is skipped; the header width is taken off rowCount here instead.
                    responseCode = -666666;
                    timeLimit = -666666;
                    paramValues = null;
                    p += 2 + paramCount;
                    rowCount -= 3 + paramCount;
                } else {
                    p++;
                    if (extendedFormat) p++;
                    timeLimit = Integer.parseInt(splitField(net.body, p++, '|'));
                    if (paramCount > 0) paramValues = new int[paramCount];
                    for (int i = 0; i < paramCount; i++)
                        paramValues[i] = Integer.parseInt(splitField(net.body, p++, '|'));
                }
            } else if (key.compareTo("n") != 0) {
                return;
            }

            // Counts separators after index 0. Less the 4 header fields and the "y" block, this
            // leaves the fields that belong to entries.
            int pos = net.body.indexOf('|', 1);
            while (pos != -1) {
                rowCount++;
                pos = net.body.indexOf('|', pos + 1);
            }
            rowCount -= 4;
            if (responseCode >= 0)
                rowCount -= extendedFormat ? 4 + paramCount : 3 + paramCount;

            // Example with paramCount 0: "f|12|a|s|y|5|z|30|7|bob|100|" has 11 separators. 11 - 4
            // - 3 = 4, and 4/3 = 1 entry: id 7, name bob, value 100, with timeLimit 30.
            entryCount = extendedFormat ? rowCount / (4 + paramCount) : rowCount / (3 + paramCount);
            if (entryCount > 0) {
                entryNames = new String[entryCount];
                entryIds = new int[entryCount];
                entryValues = new int[entryCount];
                if (extendedFormat) entryTitles = new String[entryCount];
                if (paramCount > 0) entryParams = new int[entryCount][paramCount];
                for (int i = 0; i < entryCount; i++) {
                    entryIds[i] = Integer.parseInt(splitField(net.body, p++, '|'));
                    entryNames[i] = splitField(net.body, p++, '|');
                    if (extendedFormat) entryTitles[i] = splitField(net.body, p++, '|');
                    entryValues[i] = Integer.parseInt(splitField(net.body, p++, '|'));
                    for (int j = 0; j < paramCount; j++)
                        entryParams[i][j] = Integer.parseInt(splitField(net.body, p++, '|'));
                }
            }
        } catch (Exception e) {
            // A parse failure keeps any arrays already allocated and partly filled; only status
            // signals the error.
            status = STATUS_ERROR;
        }
    }

    public final int getResponseCode() { return responseCode; }

    public final int getTimeLimit() { return timeLimit; }

    /**
     * Returns -1 when no entry list has been parsed since the last clear, which tells that apart
     * from a real count of 0.
     */
    public final int getEntryCount() { return entryNames == null ? -1 : entryCount; }

    /**
     * Out-of-range or missing data gives null here, -1 from getEntryId and the -666666 sentinel
     * from getEntryValue.
     */
    public final String getEntryName(int idx) {
        return (idx < entryCount && entryNames != null) ? entryNames[idx] : null;
    }

    public final int getEntryId(int idx) {
        return (idx < entryCount && entryIds != null) ? entryIds[idx] : -1;
    }

    public final int getEntryValue(int idx) {
        return (idx < entryCount && entryValues != null) ? entryValues[idx] : -666666;
    }

    /**
     * -666666 marks an unset number; readGameData relies on responseCode being negative after this
     * so the "n" path skips the header subtraction.
     */
    private void clearData() {
        entryNames = null;
        entryIds = null;
        entryValues = null;
        entryParams = null;
        responseCode = -666666;
        timeLimit = -666666;
        paramValues = null;
        entryCount = -666666;
        System.gc();
    }

    /**
     * Returns field idx of s split on '|', "" for an empty field, or null when idx is past the
     * last field. Example: for "f|1|x|s", idx 3 gives "s" and idx 4 gives null.
     */
    private static String splitField(String s, int idx, char delim) {
        int start = 0;
        // The search starts at index 1, so a '|' at index 0 belongs to field 0 rather than ending
        // it.
        int end = s.indexOf('|', 1);
        for (int j = idx; j > 0; j--) {
            if (start == -1) return null;
            start = end;
            end = s.indexOf('|', start + 1);
        }
        if (start == -1) return null;
        if (end == -1) end = s.length();
        // Every field after the first starts one past its separator.
        if (idx > 0) start++;
        if (start == end) return "";
        if (start > end) return null;
        try {
            char[] buf = new char[end - start];
            s.getChars(start, end, buf, 0);
            return new String(buf);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }
}
