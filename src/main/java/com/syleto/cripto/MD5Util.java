package com.syleto.cripto;

import java.security.MessageDigest;

public abstract class MD5Util {

	private MD5Util(){
		
	};
	
	//Si se le pasa la misma semilla siempre pasarà a cadena exactamente la misma
	public static final String getMD5HashString(final byte[] rawContent) throws Exception{
		String md5Hash = HEXUtil.encode(getMD5HashRaw(rawContent));
		return md5Hash;
		
	}
	
	public static final byte[] getMD5HashRaw(final byte[] rawContent) throws Exception{
		MessageDigest md = MessageDigest.getInstance("MD5");
	    byte[] hash = md.digest(rawContent);
	    return hash;
		
	}
	
}
