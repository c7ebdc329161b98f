package com.obmemex.cts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmemex.cts.stubs.MnpHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// runs each service against the stand-in host in stubs/, on 127.0.0.1 ports 22 and 23
class StubHostTest {

    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs/.
     */
    private static final String SCRIPT = Paths.get("stubs", "mnp_ticket_mock.sh").toAbsolutePath().toString();
    /**
     * The space and the single quote are characters /bin/sh treats specially, so the ticket tests
     * also cover how each service hands the account to the script's shell.
     */
    private static final String ACCOUNT = "12 '345";
    private static final String ACCOUNT_ERROR = "Error: Invalid account or password";

    /**
     * Static, so JUnit makes one directory for the class before startHost runs and removes it
     * after all tests.
     */
    @TempDir
    static Path home;
    static MnpHost host;
    static String userHome;

    @BeforeAll
    static void startHost() throws Exception {
        host = new MnpHost("mnp", "secret", ACCOUNT, "pw", home.resolve("host_key"));
        Files.createDirectories(home.resolve(".ssh"));
        Files.writeString(home.resolve(".ssh/known_hosts"), host.knownHostsLine() + "\n");
        // setProperty returns the previous user.home, which is kept here for stopHost to restore.
        userHome = System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void stopHost() throws Exception {
        System.setProperty("user.home", userHome);
        host.close();
    }

    private static CtsService exec(String password) {
        CtsService service = new CtsService();
        service.setHostname("127.0.0.1");
        service.setUsername("mnp");
        service.setPassword(password);
        service.setScript(SCRIPT);
        return service;
    }

    private static CtsSshService shell() {
        CtsSshService service = new CtsSshService();
        service.setHostname("127.0.0.1");
        service.setUsername("mnp");
        service.setPassword("secret");
        service.setScript(SCRIPT);
        return service;
    }

    private static CtsTelnetService telnet(String password) {
        CtsTelnetService service = new CtsTelnetService();
        service.setHostname("127.0.0.1");
        service.setUsername("mnp");
        service.setPassword(password);
        service.setScript(SCRIPT);
        return service;
    }

    @Test
    void execChannelReturnsTicket() {
        // The ticket is MNP followed by the date, the session and the mobile number: MNP + 0327 +
        // 1 + 99999999. The other two ticket tests follow the same layout.
        assertEquals("MNP0327199999999", exec("secret").getTicket(ACCOUNT, "pw", "99999999", "0327", "1"));
    }

    @Test
    void shellChannelReturnsTicket() {
        assertEquals("MNP1231051234567", shell().getTicket(ACCOUNT, "pw", "51234567", "1231", "0"));
    }

    @Test
    void telnetReturnsTicket() {
        assertEquals("MNP0101160000000", telnet("secret").getTicket(ACCOUNT, "pw", "60000000", "0101", "1"));
    }

    @Test
    void scriptErrorLineComesBackAsRuntimeException() {
        assertEquals(ACCOUNT_ERROR, assertThrows(RuntimeException.class,
                () -> exec("secret").getTicket(ACCOUNT, "wrong", "99999999", "0327", "1")).getMessage());
        // Here the account differs from ACCOUNT, so the script rejects it even though the password
        // is right.
        assertEquals(ACCOUNT_ERROR, assertThrows(RuntimeException.class,
                () -> shell().getTicket("12345678", "pw", "99999999", "0327", "1")).getMessage());
        assertEquals(ACCOUNT_ERROR, assertThrows(RuntimeException.class,
                () -> telnet("secret").getTicket(ACCOUNT, "wrong", "99999999", "0327", "1")).getMessage());
    }

    @Test
    void nonZeroExitStatusRaises() {
        CtsService service = exec("secret");
        // The script path does not exist, so the shell on the host fails and the message must
        // carry its "not found" text.
        service.setScript(SCRIPT + ".missing");
        String message = assertThrows(RuntimeException.class,
                () -> service.getTicket(ACCOUNT, "pw", "99999999", "0327", "1")).getMessage();
        assertTrue(message.contains("not found"), message);
    }

    @Test
    void wrongLoginPasswordFails() {
        String message = assertThrows(RuntimeException.class,
                () -> exec("wrong").getTicket(ACCOUNT, "pw", "99999999", "0327", "1")).getMessage();
        // MnpHost's password check refuses a wrong login password. Over Telnet only the exception
        // type is checked.
        assertTrue(message.startsWith("Connection problem - Auth fail"), message);
        assertThrows(RuntimeException.class, () -> telnet("wrong").getTicket(ACCOUNT, "pw", "99999999", "0327", "1"));
    }
}
