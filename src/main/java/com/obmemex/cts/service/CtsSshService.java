/*
 * Fetches a ticket by typing a command into an interactive SSH shell and reading the answer with
 * ExpectIt. getTicket validates the inputs, logs in with the configured credentials, sends the
 * script wrapped between two marker echoes built from a per-call tag, and returns the trimmed text
 * between them. Output starting with Error becomes a failure; failures after validation are
 * rethrown as RuntimeException once the expect session, channel and SSH session are closed.
 */
package com.obmemex.cts.service;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.sf.expectit.Expect;
import net.sf.expectit.ExpectBuilder;
import net.sf.expectit.Result;
import net.sf.expectit.matcher.Matchers;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CtsSshService {

    protected final Log logger = LogFactory.getLog(getClass());

    private String script = System.getProperty("cts.script", "/home/mnp/mob/mnp_ticket_mock.exp");
    private String hostname = System.getProperty("cts.hostname", "10.2.1.36");
    private String username = System.getProperty("cts.username", "");
    private String password = System.getProperty("cts.password", "");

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

        JSch jsch = new JSch();
        Session sshSession = null;
        ChannelShell channel = null;
        Expect expect = null;
        try {
            jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
            sshSession = jsch.getSession(username, hostname);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "yes");
            sshSession.setConfig(config);
            sshSession.setPassword(password);
            sshSession.connect();

            channel = (ChannelShell) sshSession.openChannel("shell");
            channel.setPtyType("vt102");
            // Expect is bound to the channel streams before the channel connects, and each expect
            // call waits at most 60 seconds for its match.
            expect = new ExpectBuilder()
                    .withInputs(channel.getInputStream())
                    .withOutput(channel.getOutputStream())
                    .withTimeout(60, TimeUnit.SECONDS)
                    .build();
            channel.connect();

            // For example, a tag of 123 makes the shell print start_123 before the script output
            // and end_123 after it.
            String tag = "" + System.currentTimeMillis();
            String scriptCmd = String.format(script + " %s %s %s %s %s", shellQuote(accountNumber), shellQuote(accountPassword), dn, date, session);
            // The typed line holds start_$x rather than the expanded tag, so the shell's echo of
            // the command cannot match the pattern; only the printed markers can. echo -n keeps
            // the script output on the start marker's line.
            String cmd = String.format("(x=%s; echo -n start_$x ; %s ; echo end_$x)", tag, scriptCmd);

            expect.sendLine(cmd);
            // (?s) lets the dot match newlines, so multi-line script output is captured whole in
            // group 1.
            String pattern = String.format("(?s)start_%s(.*)end_%s", tag, tag);
            Result res = expect.expect(Matchers.regexp(pattern));
            String output = res.group(1).trim();

            // The finally block closes it quietly again, which covers the paths that never reach
            // this line.
            expect.close();
            if (output.startsWith("Error")) {
                throw new IOException(output);
            } else {
                return output;
            }

        } catch (Exception e) {
            logger.error("Error while getting mnp ticket", e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(expect);
            if (channel != null) {
                channel.disconnect();
            }
            if (sshSession != null) {
                sshSession.disconnect();
            }
        }
    }

    /**
     * Runs one lookup with sample values that pass the checks; the credentials stay empty unless
     * cts.username and cts.password are set.
     */
    public static void main(String[] args) {
        try {
            String ticket = new CtsSshService().getTicket("12345678", "ACCOUNT_PASSWORD", "99999999", "0327", "1");
            System.out.println("ticket = " + ticket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
