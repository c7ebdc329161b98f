/*
 * Checks that CtsService, CtsSshService and CtsTelnetService all reject a bad mobile number, date
 * or session with IllegalArgumentException and the same exact message. Each test breaks one of the
 * three arguments and keeps the other two at values that pass.
 */
package com.obmemex.cts.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

// every getTicket checks its input before it connects, so none of these calls reaches a host
class InputCheckTest {

    /**
     * Gives the three services' getTicket one shape, so method references to unrelated classes fit
     * in one list.
     */
    interface TicketCall {
        String getTicket(String accountNumber, String accountPassword, String dn, String date, String session);
    }

    private static final List<TicketCall> SERVICES = List.of(
            new CtsService()::getTicket, new CtsSshService()::getTicket, new CtsTelnetService()::getTicket);

    /**
     * The account and password are fixed at "12345678" and "pw", and the message must match
     * exactly for every service.
     */
    private static void assertRejected(String message, String dn, String date, String session) {
        for (TicketCall service : SERVICES) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> service.getTicket("12345678", "pw", dn, date, session));
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    void rejectsMobileNumberThatIsNotEightDigitsStartingWith569() {
        assertRejected("Error: Invalid mobile number", null, "0327", "1");
        assertRejected("Error: Invalid mobile number", "1234567", "0327", "1");
        assertRejected("Error: Invalid mobile number", "19999999", "0327", "1");
        // Nine digits fail even though the number starts with 9.
        assertRejected("Error: Invalid mobile number", "999999999", "0327", "1");
    }

    @Test
    void rejectsDateThatIsNotMmdd() {
        assertRejected("Error: Invalid date", "99999999", null, "1");
        assertRejected("Error: Invalid date", "99999999", "1327", "1");
        assertRejected("Error: Invalid date", "99999999", "0345", "1");
        // Three digits fail, so the month needs its leading zero.
        assertRejected("Error: Invalid date", "99999999", "327", "1");
    }

    @Test
    void rejectsSessionOtherThanZeroOrOne() {
        assertRejected("Error: Invalid session", "59999999", "1231", null);
        assertRejected("Error: Invalid session", "69999999", "0101", "2");
    }
}
