/*
 * Builds and checks a stored password record of two strings: a random salt encrypted with the
 * password through OTHERStringUtils, and the value getEncryptedString returns for password plus
 * salt. Checking decrypts the salt with the candidate password, recomputes that value and compares
 * it.
 */
package org.fennolor.other.core.utils;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public final class OTHERPasswordUtils {
	
	public static String initSalty() {
		// 32 characters drawn with SecureRandom; letters only, since the numbers flag is false.
		return RandomStringUtils.random(32, 0, 0, true, false, null, new SecureRandom());
	}
	
	public static String getSalty(String password,String salty) throws Exception{
		return OTHERStringUtils.encryptHexString(salty, password);
	}
	
	public static String getPassword(String password,String salty) throws Exception{
		return OTHERStringUtils.getEncryptedString(password + salty);
	}
	
	public static String decryptSalty(String saltyc,String password) throws Exception{
		return OTHERStringUtils.decryptHexString(saltyc, password);
	}
	
	public static String[] initPassword(String password) {
		try {
			String salty = initSalty();
			String saltyc = getSalty(password, salty);
			String passwordnew = getPassword(password, salty);
			// Index 0 is the encrypted salt and index 1 the password value; any exception gives
			// null instead of an array.
			return new String[] { saltyc, passwordnew };
		} catch (Exception e) {
			return null;
		}
	}

	
	public static boolean isVaild(String testpassword,String saltyc,String passwordc) {
		try {
			// Any exception from decrypting the salt or recomputing the value makes the check
			// return false.
			String salty = decryptSalty(saltyc, testpassword);
			String password = getPassword(testpassword, salty);
			return password.equals(passwordc);
		} catch (Exception e) {
			return false;
		}
	}

}
