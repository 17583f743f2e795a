/*
 * Creates, looks up, refreshes and deletes web sessions stored in base__web_session, each holding
 * a user id, a random session code, a unix timestamp and an expiry in seconds. A client token is
 * the session id and code joined by a dot, which readSession splits and matches against both
 * columns.
 */
package itx.erp.base.service;

import itx.erp.base.model.User;
import itx.erp.base.model.WebSession;

import java.io.IOException;
import java.sql.SQLException;

import belnorix.exception.JTBException;
import belnorix.util.CryptUtil;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

public class WebSessionService extends ErpServiceBase {

    public WebSession readSession(String code) throws SQLException, JTBException {
        if (code == null) {
            return null;
        }

        // code has the form "<webSessionId>.<sessionCode>"
        String[] tokens = code.split("\\.");
        // "42.abc" gives two tokens and is looked up, while "42" or "1.2.3" return null.
        if (tokens.length != 2) {
            return null;
        }

        Integer webSessionId = NumberUtil.tryParseInt(tokens[0]);
        String webSessionCode = tokens[1];

        return queryToObject(WebSession.class, "select * from base__web_session where web_session_id = ? and session_code = ?", webSessionId, webSessionCode);
    }

    public void cleanupSessions(User user, Integer expiry) throws IOException, SQLException {

        // cleanup sessions 30 days old
        int t = DateUtil.unixTimestamp() - (86400 * 30);
        connection.query("delete from base__web_session where timestamp < ?", t);

        // cleanup sessions with expiry
        int now = DateUtil.unixTimestamp();
        // A row with timestamp 1000 and expiry 43200 is removed once now exceeds 44200; an expiry
        // of -1 leaves the row to the 30-day rule alone.
        connection.query("delete from base__web_session where timestamp+expiry < ? and expiry <> -1", now);
    }

    public WebSession createSession(User user, Integer expiry) throws IOException, SQLException {
        if (expiry == null) {
            // Default lifetime of 43200 seconds, twelve hours.
            expiry = 43200;
        }
        WebSession s = new WebSession();
        s.setUserId(user.getUserId());
        s.setExpiry(expiry);
        s.setSessionCode(CryptUtil.randomHash());
        s.setTimestamp(DateUtil.unixTimestamp());

        connection.save("base__web_session", "web_session_id", s.getBaseStringMap());
        return s;
    }

    public void updateTimestamp(WebSession ws) throws IOException, SQLException {
        if (ws == null || ws.getWebSessionId() == null) {
            return;
        }

        // update session timestamp
        int now = DateUtil.unixTimestamp();
        connection.query("update base__web_session set timestamp = ? where web_session_id = ?", now, ws
                .getWebSessionId());
    }

    public void destroySession(WebSession s) throws SQLException {
        if (s == null) {
            return;
        }

        connection.query("delete from base__web_session where web_session_id = ?", s.getWebSessionId());
    }

    public void destroySessionsForUser(Integer userId) throws SQLException {

        if (userId == null) {
            return;
        }

        connection.query("delete from base__web_session where user_id = ?", userId);
    }
}
