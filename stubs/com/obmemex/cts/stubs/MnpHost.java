/*
 * Stand-in for the remote MNP host, for tests and tries on this machine only: SSH (Apache MINA SSHD)
 * on 127.0.0.1 port 22 and Telnet on 127.0.0.1 port 23. Both log in one user with a password and run
 * a real /bin/sh, where the ticket script's stand-in, stubs/mnp_ticket_mock.sh, finds the account it
 * accepts in MNP_ACCOUNT and MNP_ACCOUNT_PASSWORD.
 */
package com.obmemex.cts.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;

public class MnpHost implements Closeable {

    private static final int IAC = 255, SB = 250, SE = 240, WILL = 251;

    private final String username;
    private final String password;
    private final String account;
    private final String accountPassword;
    private final SimpleGeneratorHostKeyProvider hostKey;
    private final SshServer sshd = SshServer.setUpDefaultServer();
    private final ServerSocket telnet;

    public MnpHost(String username, String password, String account, String accountPassword, Path hostKeyFile) throws IOException {
        this.username = username;
        this.password = password;
        this.account = account;
        this.accountPassword = accountPassword;
        hostKey = new SimpleGeneratorHostKeyProvider(hostKeyFile);
        sshd.setHost("127.0.0.1");
        sshd.setPort(22);
        sshd.setKeyPairProvider(hostKey);
        sshd.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        sshd.setCommandFactory((channel, command) -> new InvertedShellWrapper(new ProcessShell(shell("-c", command))));
        sshd.setShellFactory(channel -> new InvertedShellWrapper(new ProcessShell(shell())));
        sshd.start();

        telnet = new ServerSocket(23, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!telnet.isClosed()) {
                Socket socket = telnet.accept();
                daemon(() -> serveTelnet(socket));
            }
        });
    }

    /** The line for known_hosts that makes a client trust this host as localhost and 127.0.0.1. */
    public String knownHostsLine() {
        return "localhost,127.0.0.1 " + PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic());
    }

    // /bin/sh with the ticket script's account in its environment
    private List<String> shell(String... args) {
        List<String> cmd = new ArrayList<>(List.of("env", "MNP_ACCOUNT=" + account, "MNP_ACCOUNT_PASSWORD=" + accountPassword, "/bin/sh"));
        cmd.addAll(List.of(args));
        return cmd;
    }

    private void serveTelnet(Socket socket) throws IOException {
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            out.write("login: ".getBytes());
            String user = readLine(in);
            out.write("Password: ".getBytes());
            String pass = readLine(in);
            if (!username.equals(user) || !password.equals(pass)) {
                out.write("\r\nLogin incorrect\r\n".getBytes());
                return;
            }
            Process sh = new ProcessBuilder(shell()).redirectErrorStream(true).start();
            daemon(() -> {
                InputStream shOut = sh.getInputStream();
                for (int c; (c = shOut.read()) != -1; ) {
                    if (c == '\n') {
                        out.write('\r');
                    }
                    out.write(c);
                }
            });
            OutputStream shIn = sh.getOutputStream();
            for (int c; (c = read(in)) != -1; ) {
                shIn.write(c);
                if (c == '\n') {
                    shIn.flush();
                }
            }
            sh.destroy();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = read(in)) != -1 && c != '\n'; ) {
            line.append((char) c);
        }
        return line.toString();
    }

    // the next byte the client typed, leaving out CRs and telnet commands (IAC ...)
    private static int read(InputStream in) throws IOException {
        int c;
        // Telnet commands from the client are read and dropped without any reply: a WILL, WONT, DO
        // or DONT loses its option byte, and a subnegotiation is skipped up to SE. The client
        // therefore keeps its default settings, such as local echo, which also shows the typed
        // password. A server that follows the Telnet standard answers such requests instead.
        while ((c = in.read()) == '\r' || c == IAC) {
            if (c == IAC) {
                int command = in.read();
                if (command == SB) {
                    for (int b = 0; b != SE && b != -1; b = in.read()) {
                    }
                } else if (command >= WILL) {
                    in.read();
                }
            }
        }
        return c;
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // the peer went away
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        telnet.close();
        sshd.stop(true);
    }

    /** Args: login user, its password, then the account and account password that the ticket script accepts. */
    public static void main(String[] args) throws Exception {
        MnpHost host = new MnpHost(args[0], args[1], args[2], args[3], Paths.get("target", "mnp_host_key"));
        System.out.println("MNP stand-in host on 127.0.0.1, SSH port 22, Telnet port 23; known_hosts: " + host.knownHostsLine());
        Thread.currentThread().join();
    }
}
