/*
 * Checks the rules the purchase tests rest on, outside any activity: signature verification
 * against a freshly made key pair, reading the profile id from a payload, and the 2xx success
 * range.
 */
package com.alreren.kogamaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alreren.kogamaplugin.paymentutil.IabKogamaResult;
import com.alreren.kogamaplugin.paymentutil.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

/** The rules that the purchase jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    @Test
    public void verifyPurchaseAcceptsOnlyAValidSignatureUnderTheKey() throws Exception {
        // A new key pair on each run, signed with the same algorithm and the same getBytes call as
        // Security.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"orderId\":\"GPA.1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Turns "GPA.1" into "GPA.2", so the same signature must no longer match.
        assertFalse(Security.verifyPurchase(key, data.replace('1', '2'), signature));
        assertFalse(Security.verifyPurchase("", data, signature));
    }

    @Test
    public void payloadGivesItsProfileIdAndWithoutOneThrows() {
        assertEquals(Integer.valueOf(42), Utils.getProfileIdFromPayLoad("{\"profileID\": 42}"));
        // RuntimeException also covers the IllegalArgumentException that Utils throws.
        assertThrows(RuntimeException.class, () -> Utils.getProfileIdFromPayLoad("{}"));
    }

    @Test
    public void onlyA2xxStatusIsSuccess() {
        // 199, 299 and 300 sit on either side of the edges of [200, 300).
        assertFalse(new IabKogamaResult(199, "").isSuccess());
        assertTrue(new IabKogamaResult(299, "").isSuccess());
        assertFalse(new IabKogamaResult(300, "").isSuccess());
    }
}
