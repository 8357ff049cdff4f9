/*
 * Checks that TwoFactorAuthentication reports each portal answer to the matching callback method.
 * The callback is a dynamic proxy that records every call as the method name followed by its
 * argument list, so a test compares the whole sequence of calls as strings.
 */
package nl.melranex.apps.base.communications;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.melranex.apps.AppTest;

import org.junit.Test;

import standin.Portal;

public class TwoFactorAuthenticationTest extends AppTest {
    private final List<String> answers = new ArrayList<>();
    /**
     * Each callback call is appended as its name plus its arguments, for example needsSetup[id]
     * for a call with one argument, or as the bare name when there are no arguments.
     */
    private final TwoFactorAuthentication tfa = new TwoFactorAuthentication((TwoFactorAuthentication.TwoFactorAuthenticationCallback)
            Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TwoFactorAuthentication.TwoFactorAuthenticationCallback.class},
                    (proxy, method, arguments) -> {
                        answers.add(method.getName() + (arguments == null ? "" : Arrays.asList(arguments)));
                        return null;
                    }));

    /**
     * Clears earlier answers, sets the credentials and starts the check, then returns the same
     * list; the assertions read it at once, so initiate has already answered by the time it
     * returns.
     */
    private List<String> initiate(String username, String password) {
        answers.clear();
        tfa.setAuthHeader(username, password);
        tfa.initiate();
        return answers;
    }

    @Test
    public void anAccountWithoutTwoFactorNeedsNone() throws Exception {
        Portal.reset();
        assertEquals(Arrays.asList("notNeeded"), initiate("sanne.bakker", "Grachten88"));
    }

    @Test
    public void eachAnswerOfTheSetupReachesItsCallback() throws Exception {
        Portal.reset();
        // The first answer is needsSetup[userId]; the regex strips the name and brackets to leave
        // the user id for the later steps.
        String userId = initiate("pieter.jansen", "Molenwiek7").get(0).replaceAll("needsSetup\\[(.*)]", "$1");
        answers.clear();
        // A step 2 before any step 1 is answered with needsSetup again, which is the first entry
        // expected below.
        tfa.setupStep2(userId, "000000");
        tfa.setPhoneNumber("12");
        // A two-digit number gives invalidPhoneNumber.
        tfa.setupStep1(userId);
        tfa.setPhoneNumber("+31687654321");
        tfa.setupStep1(userId);
        // A wrong code after a completed step 1 gives invalidCode.
        tfa.setupStep2(userId, "000000");
        tfa.setPhoneNumber("+31600000000");
        // The code Portal.sms gives for the number from step 1, sent along with a different phone
        // number, gives nonMatchingPhoneNumber.
        tfa.setupStep2(userId, Portal.sms("+31687654321"));
        tfa.setPhoneNumber("+31687654321");
        tfa.setupStep2(userId, Portal.sms("+31687654321"));
        // A step 1 after step 2 has completed gives setupAlreadyDone.
        tfa.setupStep1(userId);
        assertEquals(Arrays.asList("needsSetup[" + userId + "]", "invalidPhoneNumber", "setupStep1Completed[" + userId + "]",
                "invalidCode", "nonMatchingPhoneNumber", "setupStep2Completed", "setupAlreadyDone"), answers);
    }
}
