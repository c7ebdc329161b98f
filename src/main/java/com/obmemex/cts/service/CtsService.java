/*
 * Fetches a ticket by running a remote script over an SSH exec channel. getTicket validates the
 * number, date and session, builds a command line with the account values quoted, runs it on the
 * configured host and returns the trimmed standard output. Connection settings come from system
 * properties when an instance is created and can be replaced through the setters before the call.
 * A nonzero exit status or output starting with Error counts as a failure, and the channel and
 * session are closed on every path.
 */
package com.obmemex.cts.service;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtsService {

    protected final Log logger = LogFactory.getLog(getClass());

    private String script = System.getProperty("cts.script", "/home/mnp/mob/mnp_ticket_mock.exp");
    private String hostname = System.getProperty("cts.hostname", "10.2.1.36");
    private String username = System.getProperty("cts.username", "mnp");
    private String password = System.getProperty("cts.password", "PASSWORD_PLACEHOLDER");

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    // wraps a value in single quotes so the remote shell passes it as one literal argument
    private static String shellQuote(String value) {
        // Each embedded quote becomes '\'' (close, escaped quote, reopen), so a'b turns into
        // 'a'\''b'; a null value becomes the quoted text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public String getTicket(String accountNumber, String accountPassword, String dn, String date, String session) {
        logger.debug(String.format("Getting mnp ticket : account=%s, dn=%s, date=%s, session=%s", accountNumber, dn, date, session));

        // check dn
        if (dn == null || !dn.matches("^[569][0-9]{7}$")) {
            throw new IllegalArgumentException("Error: Invalid mobile number");
        }

        // check date
        if (date == null || !date.matches("^((0[0-9])|(1[012]))[0-3][0-9]$")) {
            throw new IllegalArgumentException("Error: Invalid date");
        }

        // check session
        if (!"0".equals(session) && !"1".equals(session)) {
            throw new IllegalArgumentException("Error: Invalid session");
        }

        String scriptCmd = String.format("%s %s %s %s %s %s", script, shellQuote(accountNumber), shellQuote(accountPassword), dn, date, session);

        JSch jsch = new JSch();
        Session sshSession = null;
        ChannelExec channel = null;
        try {
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            sshSession = jsch.getSession(username, hostname);
            Properties config = new Properties();
            // With StrictHostKeyChecking set to yes, the host key must already be in the
            // known_hosts file set above or connect fails.
            config.put("StrictHostKeyChecking", "yes");
            sshSession.setConfig(config);
            sshSession.setPassword(password);
            sshSession.connect(5000);

            channel = (ChannelExec) sshSession.openChannel("exec");
            channel.setCommand(scriptCmd);
            InputStream is = channel.getInputStream();
            InputStream es = channel.getErrStream();
            channel.connect(1000);

            String result = IOUtils.toString(is).trim();
            String err = IOUtils.toString(es).trim();
            // Read after standard output reaches its end; JSch reports -1 while no exit status has
            // arrived, which also counts as a failure here.
            int status = channel.getExitStatus();

            if (status != 0) {
                logger.error("Unexpected exit status : " + status);
                // Standard output and error are joined without a separator; the general catch
                // below wraps this IOException.
                throw new IOException(result + err);
            } else if (result.startsWith("Error")) {
                throw new IOException(result);
            } else {
                return result;
            }
        } catch (JSchException e) {
            logger.error("Error while getting mnp ticket", e);
            throw new RuntimeException("Connection problem - " + e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Error while getting mnp ticket", e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (channel != null && channel.isConnected()) {
                channel.disconnect();
            }
            if (sshSession != null) {
                sshSession.disconnect();
            }
        }
    }

    /**
     * Runs one lookup with sample values that pass all three checks and prints the ticket or the
     * error.
     */
    public static void main(String[] args) {
        try {
            String ticket = new CtsService().getTicket("12345678", "ACCOUNT_PASSWORD", "99999999", "0327", "1");
            System.out.println("ticket = " + ticket);
        } catch (Exception e) {
            System.out.println("Error = " + e.getMessage());
            e.printStackTrace();
        }
    }
}
