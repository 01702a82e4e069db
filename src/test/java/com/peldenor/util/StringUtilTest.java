/*
 * Asserts what StringUtil's whitespace, e-mail and special-character checks return for sample
 * inputs, as a JUnit test built on AppTest.
 */
package com.peldenor.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import com.peldenor.dongnaemon.android.AppTest;

public class StringUtilTest extends AppTest {

    // The checks that the sign-up form runs on e-mail, password and nickname.
    @Test
    public void signUpChecks() {
        assertTrue(StringUtil.hasSpace("a b"));
        // A tab must count as whitespace too, not only the space character.
        assertTrue(StringUtil.hasSpace("pass\tword"));
        assertFalse(StringUtil.hasSpace("password1"));

        assertTrue(StringUtil.isEmailAddress("user.name@example.com"));
        assertFalse(StringUtil.isEmailAddress("user@"));
        assertFalse(StringUtil.isEmailAddress("user.example.com"));

        // Hangul, letters and digits pass; punctuation, even an underscore, counts as special.
        assertFalse(StringUtil.hasSpecialChar("동네몬123"));
        assertFalse(StringUtil.hasSpecialChar("Nick2"));
        assertTrue(StringUtil.hasSpecialChar("동네!"));
        assertTrue(StringUtil.hasSpecialChar("nick_name"));
    }
}
