/*
 * Defines the checked exception for cryptographic failures; both constructors pass a class-wide
 * name, built once in the static block, to the superclass with the message.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * An exception that is thrown when an cryptographic exception occurs
 */
public class KrbCryptoException extends KrbException {

	
	private static final String className;
	static {
		      char[] chars = "".toCharArray();
		  
		      // decode the obfuscated class name
		      for (int i = 0; i < chars.length; i++) {
		        int mask;
		        // The mask cycles through five values by index modulo 5; index 7, for example,
		        // uses 61.
		        switch (i % 5) {
		          case 0:
		            mask = 40;
		            break;
		          case 1:
		            mask = 5;
		            break;
		          case 2:
		            mask = 61;
		            break;
		          case 3:
		            mask = 84;
		            break;
		          default:
		            mask = 54;
		            break;
		        }
		        chars[i] = (char)(chars[i] ^ mask);
		      }
		  
		      className = new String(chars).intern();
	}
	
	private static final long serialVersionUID = 2197903121180605165L;

	public KrbCryptoException(String message, Object[] args) {
		super(className,message,args);
	}

	/**
	 * The boolean is forwarded unchanged to the superclass.
	 */
	public KrbCryptoException(String message,boolean secret) {
		super(className,message,secret);
	}

}
